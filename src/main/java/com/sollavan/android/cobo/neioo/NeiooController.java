/*
 * A process-wide singleton that is also the beacon SDK's callback: each call to neioo() runs
 * Neioo.setUp with this object. setupNeioo enables the SDK and then sends the language criterion.
 * setActivity records the screen in front and clears stopped, and stopNeioo sets stopped again,
 * after which onCampaignTriggered drops campaigns. A campaign that is shown either updates an open
 * IBeaconSheetActivity or opens one from the current screen, and is then marked engaged.
 */
package com.sollavan.android.cobo.neioo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.util.blur.BlurBehind;
import com.sollavan.android.cobo.util.blur.OnBlurCompleteListener;

import co.vallemex.neioo.Neioo;
import co.vallemex.neioo.callback.NeiooCallback;
import co.vallemex.neioo.exception.NeiooException;
import co.vallemex.neioo.model.NeiooBeacon;
import co.vallemex.neioo.model.NeiooCampaign;
import co.vallemex.neioo.model.NeiooSpace;

/**
 * Joins the app to the beacon SDK: sets it up with the app's key, hands it the user's language as
 * criteria data, and shows a triggered campaign as the beacon sheet over the screen in front.
 * While no screen is in front (stopNeioo), the SDK posts its own notification instead.
 */
public class NeiooController implements NeiooCallback {
    private static final String TAG = NeiooController.class.getName();
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static NeiooController sInstance;

    /**
     * stopNeioo does not clear this field, so a tapped notification can still show its campaign
     * from the last recorded screen.
     */
    private Activity activity;
    /**
     * Starts true, so no campaign is shown before the first setActivity.
     */
    private boolean stopped = true;

    /**
     * Synchronized so that two threads calling at once cannot create two controllers.
     */
    public static synchronized NeiooController getInstance() {
        if (sInstance == null) {
            sInstance = new NeiooController();
        }
        return sInstance;
    }

    /**
     * setUp runs on each call with this object as the callback, and whatever it returns is used
     * directly.
     */
    private Neioo neioo() throws NeiooException {
        CoboApp app = CoboApp.getInstance();
        return Neioo.setUp(app, app.getString(R.string.neioo_app_key), this);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        this.stopped = false;
    }

    public void stopNeioo() {
        this.stopped = true;
    }

    public void setupNeioo() {
        try {
            // enable and updateCriteria share one try block, so a failed enable also skips sending
            // the criteria.
            neioo().enable();
            updateCriteria();
        } catch (NeiooException e) {
            Log.e(TAG, "Neioo set up failed", e);
        }
    }

    public void disableNeioo() {
        try {
            neioo().disable();
        } catch (NeiooException e) {
            Log.e(TAG, "Neioo disable failed", e);
        }
    }

    /**
     * Beacons are found only with Bluetooth and location on.
     */
    public boolean checkBluetoothLocation(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider counts as location being on. A missing
        // LocationManager counts as off.
        boolean location = lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        // A device without Bluetooth has a null default adapter and gives false.
        return adapter != null && adapter.isEnabled() && location;
    }

    public void updateCriteria() {
        try {
            // The language comes from the app's preferences, with "en" used when none is stored.
            neioo().addCriteriaData("language", CoboApp.getInstance().getCoboPrefs().getString("language", "en"));
        } catch (NeiooException e) {
            Log.e(TAG, "Neioo criteria failed", e);
        }
    }

    /**
     * Shows the campaign of a tapped campaign notification, if the intent comes from one.
     */
    public void showNotificationCampaignIfNeeded(Intent intent) {
        // A cheap check of the extra, so intents that did not come from a campaign notification
        // never reach the SDK.
        if (intent == null || intent.getStringExtra("campaign_id") == null) {
            return;
        }
        try {
            NeiooCampaign campaign = neioo().getNotificationCampaign(intent);
            if (campaign != null) {
                showCampaign(campaign);
            }
        } catch (NeiooException e) {
            Log.e(TAG, "no campaign in the notification", e);
        }
    }

    private void showCampaign(final NeiooCampaign campaign) {
        // An open sheet swaps its art piece in place instead of opening a second sheet on top of
        // it.
        if (activity instanceof IBeaconSheetActivity) {
            ((IBeaconSheetActivity) activity).changeArtPiece(campaign.getCustomField());
        } else {
            // the sheet shows the screen behind it blurred, as BlurBehind last captured it
            final Activity from = activity;
            BlurBehind.getInstance().execute(from, new OnBlurCompleteListener() {
                @Override
                public void onBlurComplete() {
                    Intent i = new Intent(from, IBeaconSheetActivity.class);
                    i.putExtra("custom_field", campaign.getCustomField());
                    from.startActivity(i);
                }
            });
        }
        // The campaign is marked engaged at once; in the blur branch, this happens before the
        // sheet has opened.
        try {
            neioo().setCampaignEngaged(campaign);
        } catch (NeiooException e) {
            Log.e(TAG, "Neioo engage failed", e);
        }
    }

    @Override
    public void onCampaignTriggered(NeiooBeacon beacon, final NeiooCampaign campaign) {
        // The field is read once, so the check and the post use the same screen. showCampaign
        // starts activities, so it is moved onto that screen's UI thread.
        final Activity current = activity;
        if (stopped || current == null) {
            return;
        }
        current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCampaign(campaign);
            }
        });
    }

    /**
     * Entering or leaving a space and the shake-range events cause no action here; only triggered
     * campaigns are shown.
     */
    @Override
    public void onEnterSpace(NeiooSpace space) {
    }

    @Override
    public void onExitSpace(NeiooSpace space) {
    }

    @Override
    public void inShakeRange(NeiooCampaign campaign) {
    }

    @Override
    public void outShakeRange(NeiooCampaign campaign) {
    }
}
