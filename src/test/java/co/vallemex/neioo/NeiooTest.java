/*
 * Robolectric tests of the SDK's public calls, driven through NeiooHost. Each test gets a new host
 * and stops it afterwards. The tests put beacons on the host's radio and take them off, then wait
 * for the events the host's callback records. They check enabling and the service's lifecycle,
 * entering and leaving spaces, a campaign that triggers once and posts a notification, and
 * shake-range offers.
 */
package co.vallemex.neioo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.vallemex.neioo.exception.NeiooException;
import co.vallemex.neioo.internal.NeiooCore;
import co.vallemex.neioo.model.NeiooCampaign;
import co.vallemex.neioo.model.NeiooSpace;

import com.sensoro.beacon.kit.Beacon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class NeiooTest {
    private NeiooHost host;

    @Before
    public void setUp() throws Exception {
        // A new host per test also clears the SDK's singletons, so no state carries over from one
        // test to the next.
        host = new NeiooHost();
    }

    @After
    public void tearDown() {
        // Disables the SDK, destroys the service and stops the back office; as an @After it runs
        // even when the test has failed.
        host.stop();
    }

    @Test
    public void enableStartsServiceAndScanningOnlyWithBluetoothOnAndDisableStopsIt() throws Exception {
        try {
            // An empty app key is refused at set up. The message is compared with that of an
            // exception built with the invalid-key code.
            Neioo.setUp(host.app, "");
            fail("set up with an empty key");
        } catch (NeiooException e) {
            assertEquals(new NeiooException(NeiooException.ERROR_CODE_INVALID_APPKEY).getMessage(), e.getMessage());
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, enable answers false and no service start is requested.
        assertFalse(Neioo.setUp(host.app, NeiooHost.APP_KEY).enable());
        assertNull(shadowOf(host.app).getNextStartedService());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // host.start has readied the service, so the bind that enable triggers creates and starts
        // it.
        Neioo neioo = host.start();
        NeiooCore scanner = host.service.get().getScanner();
        assertTrue(neioo.isEnabled());
        assertTrue(scanner.isEnabled());
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

        // Disabling stops the service and unbinds. The scanner reports itself disabled only after
        // the host destroys the service, the way the system would.
        neioo.disable();
        assertEquals(new ComponentName(host.app, NeiooService.class),
                shadowOf(host.app).getNextStoppedService().getComponent());
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        host.destroyService();
        assertFalse(scanner.isEnabled());
        assertFalse(neioo.isEnabled());
    }

    @Test
    public void beaconsOfKnownSpacesEnterTheirSpacesAndLeaveThem() throws Exception {
        Neioo neioo = host.start();
        host.radio.putBeacon(new Beacon("SN-1", Beacon.Proximity.PROXIMITY_NEAR, Beacon.MovingState.STILL));
        // waitFor idles the main looper and polls for up to 15 s until the callback has recorded
        // the event.
        host.waitFor("enter s1");
        host.radio.putBeacon(new Beacon("SN-2", Beacon.Proximity.PROXIMITY_FAR, Beacon.MovingState.STILL));
        host.waitFor("enter s2");
        assertEquals(ids("s1", "s2"), spaceIds(neioo.getCurrentSpaces()));

        host.radio.takeBeacon("SN-1");
        host.waitFor("exit s1");
        assertEquals(ids("s2"), spaceIds(neioo.getCurrentSpaces()));
        // Keeps only enter and exit events, so that any trigger or shake events these beacons
        // cause don't upset the order check.
        host.events.removeIf(event -> !event.startsWith("enter") && !event.startsWith("exit"));
        assertEquals(Arrays.asList("enter s1", "enter s2", "exit s1"), host.events);
    }

    @Test
    public void aMatchingCampaignTriggersOnceAndItsNotificationOpensIt() throws Exception {
        ComponentName home = new ComponentName(host.app, Activity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(home, launcher);
        // Registers and starts a launcher activity, then pauses and stops it before any beacon
        // appears, so the trigger arrives while no screen of the app is visible.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        Neioo neioo = host.start();
        // The test expects welcome to trigger once age is 30, and kids never to trigger.
        neioo.addCriteriaData("age", "30");
        screen.pause().stop();

        Beacon near = new Beacon("SN-1", Beacon.Proximity.PROXIMITY_NEAR, Beacon.MovingState.STILL);
        host.radio.putBeacon(near);
        host.waitFor("triggered welcome by SN-1");
        host.radio.takeBeacon("SN-1");
        host.waitFor("exit s1");
        // After SN-1 leaves and comes back, the test waits 2.5 s to show that welcome does not
        // trigger again; await answers false on timeout.
        host.events.clear();
        host.radio.putBeacon(near);
        host.waitFor("enter s1");
        assertFalse(host.await(() -> host.events.contains("triggered welcome by SN-1"), 2500));
        assertFalse(host.events.toString(), host.events.toString().contains("triggered kids"));

        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Exactly one notification is posted. Its content intent, handed back to the SDK, resolves
        // to the welcome campaign.
        assertEquals(1, posted.size());
        assertEquals("Welcome to the gallery", shadowOf(posted.get(0)).getContentText());
        Intent opened = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("welcome", neioo.getNotificationCampaign(opened).getId());
    }

    @Test
    public void aShakeCampaignIsOfferedWhileItsBeaconIsInRange() throws Exception {
        Neioo neioo = host.start();
        host.radio.putBeacon(new Beacon("SN-2", Beacon.Proximity.PROXIMITY_FAR, Beacon.MovingState.STILL));
        // SN-2 at far range is enough for garden-shake to be offered.
        host.waitFor("in shake range garden-shake");
        assertEquals(ids("garden-shake"), campaignIds(neioo.getShakeCampaigns()));

        host.radio.takeBeacon("SN-2");
        host.waitFor("out of shake range garden-shake");
        assertTrue(neioo.getShakeCampaigns().isEmpty());
    }

    /**
     * The ids go into TreeSets so the comparisons ignore order and duplicates.
     */
    private static Set<String> ids(String... ids) {
        return new TreeSet<String>(Arrays.asList(ids));
    }

    private static Set<String> spaceIds(Set<NeiooSpace> spaces) {
        Set<String> ids = new TreeSet<String>();
        spaces.forEach(space -> ids.add(space.getId()));
        return ids;
    }

    private static Set<String> campaignIds(Set<NeiooCampaign> campaigns) {
        Set<String> ids = new TreeSet<String>();
        campaigns.forEach(campaign -> ids.add(campaign.getId()));
        return ids;
    }
}
