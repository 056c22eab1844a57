package co.vallemex.neioo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import co.vallemex.neioo.callback.NeiooCallback;
import co.vallemex.neioo.internal.ReportManager;
import co.vallemex.neioo.internal.cache.CacheManager;
import co.vallemex.neioo.internal.utils.ApiClient;
import co.vallemex.neioo.model.NeiooBeacon;
import co.vallemex.neioo.model.NeiooCampaign;
import co.vallemex.neioo.model.NeiooSpace;

import com.sensoro.cloud.SensoroManager;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stub.backoffice.BackOfficeServer;

/**
 * Plays the device's part for the SDK on a Robolectric host: a fresh process (the SDK's
 * singletons cleared), Bluetooth on, the back office stand-in with spaces.json on a free port and
 * the SDK's setting pointing at it, the system creating, starting and binding NeiooService, and a
 * callback that writes down what the SDK tells the app.
 */
public class NeiooHost implements NeiooCallback {
    public static final String APP_KEY = "test-app-key";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BackOfficeServer backOffice;
    public final List<String> events = new CopyOnWriteArrayList<String>();
    public final SensoroManager radio;
    public ServiceController<NeiooService> service;
    public NeiooCampaign lastTriggered;

    public NeiooHost() throws Exception {
        this(APP_KEY, spaces(NeiooHost.class, "spaces.json"));
    }

    /** A host whose back office knows the given app key and spaces. */
    public NeiooHost(String appKey, JSONArray spaces) throws Exception {
        for (Class<?> singleton : new Class<?>[] {Neioo.class, CacheManager.class, ReportManager.class,
                SensoroManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        backOffice = new BackOfficeServer(0, appKey, spaces);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(ApiClient.BACKOFFICE_URL, backOffice.getUrl());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        radio = SensoroManager.getInstance(app);
    }

    /** Sets the SDK up as the app does and enables it; the system then starts and binds the service. */
    public Neioo start() throws Exception {
        Neioo neioo = Neioo.setUp(app, APP_KEY, this);
        offerService();
        assertTrue("enable() answered false with Bluetooth on", neioo.enable());
        shadowOf(Looper.getMainLooper()).idle();
        return neioo;
    }

    /** The spaces in a JSON resource beside the given class. */
    public static JSONArray spaces(Class<?> beside, String resource) throws Exception {
        try (InputStream in = beside.getResourceAsStream(resource)) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Readies the service that the SDK's next bind reaches. As on a device, the service is created
     * and started as the SDK asked before the bind reaches the SDK.
     */
    public void offerService() {
        service = Robolectric.buildService(NeiooService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NeiooService.class),
                new ServiceBinder(service.get()) {
                    @Override
                    public NeiooService getService() {
                        Intent started = shadowOf(app).getNextStartedService();
                        assertNotNull("NeiooService is not in the manifest", app.getPackageManager().resolveService(started, 0));
                        NeiooHost.this.service.withIntent(started).create().startCommand(0, 1);
                        return super.getService();
                    }
                });
    }

    /** The system destroys the service once the SDK has stopped it and unbound. */
    public void destroyService() {
        if (service != null && service.get().getScanner() != null) {
            service.destroy();
            service = null;
        }
    }

    public void stop() {
        if (Neioo.getInstance() != null) {
            Neioo.getInstance().disable();
        }
        destroyService();
        backOffice.stop();
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    /** Waits (at most 15 s) until the SDK has told the app the event. */
    public void waitFor(String event) throws InterruptedException {
        assertTrue("no " + event + " in " + events, await(() -> events.contains(event), 15000));
    }

    @Override
    public void onEnterSpace(NeiooSpace space) {
        events.add("enter " + space.getId());
    }

    @Override
    public void onExitSpace(NeiooSpace space) {
        events.add("exit " + space.getId());
    }

    @Override
    public void onCampaignTriggered(NeiooBeacon beacon, NeiooCampaign campaign) {
        lastTriggered = campaign;
        events.add("triggered " + campaign.getId() + " by " + beacon.getSerialNumber());
    }

    @Override
    public void inShakeRange(NeiooCampaign campaign) {
        events.add("in shake range " + campaign.getId());
    }

    @Override
    public void outShakeRange(NeiooCampaign campaign) {
        events.add("out of shake range " + campaign.getId());
    }
}
