/*
 * Android Service that runs beacon scanning in the background and relays the scanner's events.
 * onStartCommand builds a NeiooCore scanner from the cached app key the first time it runs,
 * registers activity lifecycle callbacks, and then picks foreground or background mode through
 * ServiceLifecycleListener. In background mode, a one-thread scheduled executor fires
 * ScanScheduleTask every 30 seconds. That task posts a scan start to the main thread and, 5
 * seconds later, a stop that is skipped while any space is current. Scanner events go to an
 * optional external callback, and triggered or in-range campaigns have their actions run by a
 * LocalPushNotifier on the main thread.
 */
package co.vallemex.neioo;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import co.vallemex.neioo.callback.NeiooCallback;
import co.vallemex.neioo.internal.LocalPushNotifier;
import co.vallemex.neioo.internal.NeiooCore;
import co.vallemex.neioo.internal.cache.CacheManager;
import co.vallemex.neioo.internal.utils.AppLifecycleCallbacks;
import co.vallemex.neioo.model.NeiooBeacon;
import co.vallemex.neioo.model.NeiooCampaign;
import co.vallemex.neioo.model.NeiooSpace;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NeiooService extends Service implements NeiooCallback {
	private static NeiooService instance;
	NeiooCore scanner;
	boolean startedFromApp = false;
	LocalPushNotifier actionExecutor;
	Handler mainHandler;
	private Future<?> scanFuture;
	private NeiooCallback callback;

	private AppLifecycleCallbacks lifecycleCallbacks = new ServiceLifecycleListener(this);
	private ScheduledExecutorService scanExecutor = Executors
			.newScheduledThreadPool(1); // schedule periodic scans
	private Runnable scanTask = new ScanScheduleTask(this);

	private final IBinder binder = new ServiceBinder(this);

	private void startScanning(Intent intent) {
		// Without a cached non-blank key nothing is created: scanner, mainHandler and
		// actionExecutor stay null, and the lifecycle callbacks are not registered.
		String appKey = CacheManager.getInstance(getBaseContext()).getAppKey(); // get
																				// appKey
																				// from
																				// cache
		if (appKey == null || appKey.trim().length() == 0)
			return;

		// These objects are built once per service instance; later start commands reuse them and
		// only re-evaluate the mode below.
		if (scanner == null) {
			scanner = new NeiooCore(getApplicationContext(), appKey); // init Scanner
			scanner.setCallback(this); // set call back
			mainHandler = new Handler(Looper.getMainLooper());

			actionExecutor = new LocalPushNotifier(getBaseContext());
			getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
		}

		// A null intent, or one without a true start_from_app extra, sets startedFromApp to true
		// and takes the background path. For example, an extra of true gives false and takes the
		// foreground path.
		startedFromApp = intent == null
				|| !intent.getBooleanExtra("start_from_app", false);
		if (startedFromApp) {
			lifecycleCallbacks.onBackground();
		} else {
			lifecycleCallbacks.onForeground();
		}
	}

	final void startScanIfEnabled() {
		// A scan starts only when an adapter exists, Bluetooth is on and the scanner is not
		// already enabled. Exceptions are printed and swallowed.
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled() && !scanner.isEnabled())
			try {
				scanner.startScanning();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	final void stopScan() {
		scanner.disableShake();

	}

	/**
	 * Runs scanTask at once and then every 30000 ms. Each call schedules a new run and overwrites
	 * the stored future that stopPeriodicScan cancels.
	 */
	final void schedulePeriodicScan() {
		scanFuture = scanExecutor.scheduleAtFixedRate(scanTask, 0, 30000,
				TimeUnit.MILLISECONDS);
	}

	final void stopPeriodicScan() {
		if (scanFuture != null)
			scanFuture.cancel(false);
		startScanIfEnabled();
	}

	public void shutdown() {
		// After shutdownNow the executor rejects new tasks, so schedulePeriodicScan cannot be used
		// on this instance again.
		scanExecutor.shutdownNow();
		if (scanner != null) {
			scanner.enableShake();
			scanner.setCallback(null);
		}
		getApplication().unregisterActivityLifecycleCallbacks(
				lifecycleCallbacks);

		instance = null;
	}

	public void setCallback(NeiooCallback callback) {
		this.callback = callback;
	}

	public NeiooCore getScanner() {
		return this.scanner;
	}

	/**
	 * Called when inside the shake range of a campaign
	 * 
	 */
	@Override
	public void inShakeRange(NeiooCampaign campaign) {
		if (callback != null)
			callback.inShakeRange(campaign);
		// The external callback runs first, on the calling thread; the campaign's actions run
		// later on the main looper.
		mainHandler.post(new ShakeCampaignTask(this, campaign));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Triggered on Beacon encountered and campaign happened
	 * 
	 */
	@Override
	public void onCampaignTriggered(NeiooBeacon beacon, NeiooCampaign campaign) {
		if (callback != null)
			callback.onCampaignTriggered(beacon, campaign);
		mainHandler.post(new CampaignTriggerTask(this, campaign));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		shutdown();
		super.onDestroy();
	}

	@Override
	public void onEnterSpace(NeiooSpace space) {
		if (callback != null)
			callback.onEnterSpace(space);
	}

	@Override
	public void onExitSpace(NeiooSpace space) {
		if (callback != null)
			callback.onExitSpace(space);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startScanning(intent);
		// START_STICKY makes the system recreate the service with a null intent, which
		// startScanning treats as startedFromApp.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Called when outside the shake range of a campaign
	 * 
	 */
	@Override
	public void outShakeRange(NeiooCampaign campaign) {
		if (callback != null)
			callback.outShakeRange(campaign);
	}

}
