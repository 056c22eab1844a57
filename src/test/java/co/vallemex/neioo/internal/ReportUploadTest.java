/*
 * Checks that what the SDK records during a visit reaches the back office as one report bucket.
 * The recorded events are welcome triggering on SN-1, the app engaging it, and an intent opening
 * it; a flush is then forced.
 */
package co.vallemex.neioo.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import co.vallemex.neioo.Neioo;
import co.vallemex.neioo.NeiooHost;

import com.sensoro.beacon.kit.Beacon;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportUploadTest {
    private NeiooHost host;

    @Before
    public void setUp() throws Exception {
        host = new NeiooHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void recordedEventsReachTheBackOfficeAsAReportBucket() throws Exception {
        Neioo neioo = host.start();
        neioo.addCriteriaData("age", "30");
        host.radio.putBeacon(new Beacon("SN-1", Beacon.Proximity.PROXIMITY_NEAR, Beacon.MovingState.STILL));
        host.waitFor("triggered welcome by SN-1");
        neioo.setCampaignEngaged(host.lastTriggered);
        // The test expects an intent carrying campaign_id to count as opening that campaign, as
        // the opened_campaign check below shows.
        neioo.getNotificationCampaign(new Intent().putExtra("campaign_id", "welcome"));

        // the bucket's 120 s flush timer fires
        new ReportFlushTask(ReportManager.getInstance(host.app, NeiooHost.APP_KEY)).run();
        // The upload does not finish inside run, so await idles the main looper and polls for up
        // to 15 s until a bucket arrives.
        assertTrue(host.await(() -> !host.backOffice.getReports().isEmpty(), 15000));
        JSONObject bucket = host.backOffice.getReports().get(0);
        assertTrue(bucket.getJSONObject("beacon").has("b1"));
        assertEquals("{\"welcome\":\"1\"}", bucket.getJSONObject("match_campaign").toString());
        // kids never triggered, yet it is counted once as unmatched.
        assertEquals("{\"kids\":\"1\"}", bucket.getJSONObject("unmatch_campaign").toString());
        assertEquals("{\"welcome\":\"1\"}", bucket.getJSONObject("engaged_campaign").toString());
        assertEquals("{\"welcome\":\"1\"}", bucket.getJSONObject("opened_campaign").toString());
    }
}
