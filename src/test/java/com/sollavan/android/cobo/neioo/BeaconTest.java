/*
 * Runs the home screen's beacon features under Robolectric, one scenario per test. Before each
 * test, a NeiooHost serving the campaigns is offered as the Neioo service, a user is signed in and
 * location is switched on. Each test then brings beacons in range through host.radio, or changes
 * the Bluetooth or location state, and follows the activities the home screen starts. The home and
 * sheet fields hold the live activity controllers. startHome, sheetFor and backHome move them
 * through the lifecycle in Android's order, so the sheet helpers only work after startHome.
 */
package com.sollavan.android.cobo.neioo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.vallemex.neioo.NeiooHost;
import co.vallemex.neioo.NeiooService;
import co.vallemex.neioo.internal.NeiooCore;

import com.sensoro.beacon.kit.Beacon;
import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.CollectableViewActivity;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.activity.InAppBrowserActivity;
import com.sollavan.android.cobo.application.CoboApp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Beacon jobs from the home screen: the back office stand-in knows the campaigns of
 * campaigns.json under the app's key, and the Sensoro stand-in brings their beacons in range.
 */
public class BeaconTest extends AppTest {
    /**
     * The application singleton; its preferences carry the prompt and language state these tests
     * read and write.
     */
    private final CoboApp app = CoboApp.getInstance();
    /**
     * Built fresh in startBeacons and stopped in stopBeacons. Tests reach its radio to place
     * beacons and its service to check the scanner.
     */
    private NeiooHost host;
    /**
     * Set by startHome, and replaced on every call so the helpers always act on the newest home
     * screen.
     */
    private ActivityController<HomeTabbedActivity> home;
    /**
     * Set by sheetFor. assertShowMore, assertDismissedBy and backHome act on it, so one of them
     * must follow a sheetFor call.
     */
    private ActivityController<IBeaconSheetActivity> sheet;

    @Before
    public void startBeacons() throws Exception {
        // The host answers for the app's own Neioo key with the spaces read from the
        // campaigns.json resource beside this class, so campaign data stays next to the test.
        host = new NeiooHost(app.getString(R.string.neioo_app_key), NeiooHost.spaces(BeaconTest.class, "campaigns.json"));
        host.offerService();
        signIn("ada@example.com", "Ada");
        // Location starts on for every test, so a test that needs the prompt must switch it off
        // itself.
        location(true);
    }

    @After
    public void stopBeacons() {
        host.stop();
    }

    @Test
    public void withBluetoothOrLocationOffThePromptOpensAndBluetoothOnSetsTheSdkUp() {
        // A forced value of false means the on/off prompt may show only once per launch.
        app.getCoboPrefs().edit().putBoolean("ibeaconOnOffForce", false).commit();
        // With location off, the first home start opens the prompt.
        location(false);
        IBeaconOnOffActivity prompt = follow(startHome().get(), IBeaconOnOffActivity.class);
        TextView gotIt = (TextView) prompt.findViewById(R.id.tv_ibeacon_on_off_enable);
        assertEquals(app.getString(R.string.ibeacon_got_it), gotIt.getText().toString());
        assertEquals(View.GONE, prompt.findViewById(R.id.tv_ibeacon_on_off_no_thanks).getVisibility());
        // The "got it" button closes the prompt without starting anything else.
        gotIt.performClick();
        assertTrue(prompt.isFinishing());

        // not forced: once per launch
        location(true);
        // Bluetooth off would be a reason to prompt again, yet the second start opens nothing
        // because the prompt already showed and the preference is not forced.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertNull(shadowOf(startHome().get()).getNextStartedActivity());
        // forced: every time
        app.getCoboPrefs().edit().putBoolean("ibeaconOnOffForce", true).commit();
        // With the preference forced, the third start opens the prompt even though it already
        // showed.
        assertEquals(IBeaconOnOffActivity.class.getName(),
                shadowOf(startHome().get()).getNextStartedActivity().getComponent().getClassName());

        // The broadcast reaches the app, which must enable the scanner of the running service.
        switchBluetooth(true);
        assertTrue(host.service.get().getScanner().isEnabled());
    }

    @Test
    public void aCampaignInRangeOpensItsSheetWhoseButtonsOpenItsTargetOrDismissIt() {
        startHome();
        // Each serial number belongs to one campaign, and the title view id decides which sheet
        // layout is expected. SN-1 and SN-2 open their targets with the given extra; SN-3 and SN-4
        // only close.
        assertShowMore(sheetFor("SN-1", R.id.tv_ibeacon_sheet_nearby_art_title, "Nearby art"),
                R.id.iv_ibeacon_sheet_nearby_art_showmore, CollectableViewActivity.class, "id", "c1");
        assertShowMore(sheetFor("SN-2", R.id.tv_ibeacon_sheet_website_title, "Our website"),
                R.id.iv_ibeacon_sheet_website_showmore, InAppBrowserActivity.class, "opened_url", "http://localhost/visit");
        assertDismissedBy(sheetFor("SN-3", R.id.tv_ibeacon_sheet_no_landing_title, "Hello"), R.id.iv_ibeacon_sheet_no_landing_close);
        assertDismissedBy(sheetFor("SN-4", R.id.tv_ibeacon_sheet_nearby_exhibition_title, "Art fair"), R.id.iv_ibeacon_sheet_nearby_exhibition_skip);

        IBeaconSheetActivity open = sheetFor("SN-5", R.id.tv_ibeacon_sheet_no_landing_title, "News");
        // A second beacon arrives while the sheet is open.
        host.radio.putBeacon(new Beacon("SN-6", Beacon.Proximity.PROXIMITY_NEAR, Beacon.MovingState.STILL));
        await(() -> open.findViewById(R.id.tv_ibeacon_sheet_nearby_exhibition_title) != null);
        // The open sheet is reused and swaps to the new campaign's layout, instead of the home
        // screen starting another sheet.
        assertSame(open, sheet.get());
        assertEquals("Portraits upstairs", text(open, R.id.tv_ibeacon_sheet_nearby_exhibition_description));
        assertShowMore(open, R.id.iv_ibeacon_sheet_nearby_exhibition_showmore, ExhibitionViewActivity.class, "id", "e2");
    }

    @Test
    public void aCampaignInBackgroundPostsANotificationThatOpensItsSheet() {
        // Pausing and stopping home puts the app in the background, where a campaign becomes a
        // notification rather than a sheet.
        startHome().pause().stop();
        host.radio.putBeacon(new Beacon("SN-7", Beacon.Proximity.PROXIMITY_NEAR, Beacon.MovingState.STILL));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("A tour starts here", shadowOf(posted).getContentText());

        // The notification's pending intent leads back to the home screen, not straight to the
        // sheet.
        Intent opened = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(HomeTabbedActivity.class.getName(), opened.getComponent().getClassName());
        // newIntent hands the notification intent to the existing home screen. sheetFor then gets
        // a null serial, so it only waits for the sheet without bringing another beacon in range.
        home.restart().newIntent(opened).resume();
        sheetFor(null, R.id.tv_ibeacon_sheet_no_landing_title, "Tour");
    }

    @Test
    public void afterTheProfileLanguageLoadsACampaignForAnotherLanguageIsNotShown() throws Exception {
        // The profile language is set to "tc" on the server before the app starts, using the
        // signed-in user's token as the Authorization header.
        HttpURLConnection put = (HttpURLConnection) new URL(server.url() + "/api/me/setting").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Authorization", "Token " + app.getCoboPrefs().getString("token", ""));
        put.getOutputStream().write("{\"language\": \"tc\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, put.getResponseCode());

        startHome();
        // Waits until the home screen has loaded the profile and stored its language locally;
        // campaigns must not be matched before that.
        await(() -> "tc".equals(app.getCoboPrefs().getString("language", "")));
        // The campaign in the profile's language still opens its sheet.
        sheetFor("SN-8", R.id.tv_ibeacon_sheet_no_landing_title, "In Chinese");
        // The condition never holds, so this call only lets time pass before checking that the
        // home screen started no further sheet.
        host.await(() -> false, 1000);
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void bluetoothSwitchedOffDisablesTheSdkAndScanningStops() {
        startHome();
        // Kept before Bluetooth goes off so its state can still be read after the service is gone.
        NeiooCore scanner = host.service.get().getScanner();
        assertTrue(scanner.isEnabled());
        switchBluetooth(false);
        // Turning Bluetooth off makes the app stop NeiooService.
        assertEquals(new ComponentName(app, NeiooService.class), shadowOf(app).getNextStoppedService().getComponent());
        // Robolectric only records the stop request, so the service is destroyed here to run its
        // teardown, which must disable the scanner.
        host.destroyService();
        assertFalse(scanner.isEnabled());
    }

    /** The app starts on the home screen; one started before is left. */
    private ActivityController<HomeTabbedActivity> startHome() {
        if (home != null) {
            // the user leaves once the feed is in (its answers come on)
            await(() -> home.get().newsFragment.newsFeedListView.getAdapter() != null);
            home.pause().stop().destroy();
        }
        // setup() takes the new home screen through create, start and resume.
        return home = Robolectric.buildActivity(HomeTabbedActivity.class).setup();
    }

    private void location(boolean on) {
        // Robolectric's location manager reports this as the system location switch.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    /** The user switches Bluetooth, and the system tells the app. */
    private void switchBluetooth(boolean on) {
        // The adapter's state is set before the broadcast so a receiver that rereads the adapter
        // sees the same state as the extra.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        // Runs the queued broadcast on the main looper so the receiver has acted before the test
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The beacon (if any) comes in range and the home screen opens the sheet of its campaign over
     * itself, with the campaign's title in the given view and the home screen blurred behind.
     */
    private IBeaconSheetActivity sheetFor(String sn, int titleId, String title) {
        if (sn != null) {
            host.radio.putBeacon(new Beacon(sn, Beacon.Proximity.PROXIMITY_NEAR, Beacon.MovingState.STILL));
        }
        // peek leaves the intent in the queue, so getNextStartedActivity on the following lines
        // takes that same intent.
        await(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        // The home screen pauses before the sheet is created and stops after it resumes, the order
        // Android uses when one activity opens over another.
        home.pause();
        sheet = Robolectric.buildActivity(IBeaconSheetActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        home.stop();
        assertEquals(title, text(sheet.get(), titleId));
        // A non-null bitmapDrawable shows the sheet captured the blurred home screen behind it.
        assertNotNull(sheet.get().bitmapDrawable);
        return sheet.get();
    }

    private void assertShowMore(IBeaconSheetActivity open, int buttonId, Class<?> target, String extra, String value) {
        open.findViewById(buttonId).performClick();
        // The target is read from the sheet's own started intents, because the button is on the
        // sheet.
        Intent next = shadowOf(open).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        assertEquals(value, next.getStringExtra(extra));
        backHome();
    }

    private void assertDismissedBy(IBeaconSheetActivity open, int buttonId) {
        open.findViewById(buttonId).performClick();
        backHome();
    }

    /** The finished sheet leaves the home screen in front. */
    private void backHome() {
        // Each button under test must have finished the sheet.
        assertTrue(sheet.get().isFinishing());
        // The sheet pauses, home restarts and resumes, and only then does the sheet stop and go
        // away, matching Android's order when returning to the activity below.
        sheet.pause();
        home.restart().resume();
        sheet.stop().destroy();
    }
}
