/*
 * Robolectric tests that drive the exhibition screens against the stub server from AppTest. Before
 * each test, Ann is signed in and Bo is added. The exhibition helper seeds shows straight onto the
 * server, and the app is then entered either through a show's shared link or through the home
 * screen. Each test clicks views, follows the activities that get started, awaits asynchronous
 * loads, and checks both what is shown and the server's records. The rows, titles and shown
 * helpers turn adapters and text views into plain strings for the assertions.
 */
package com.sollavan.android.cobo.exhibition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.ExhibitionCreateActivity;
import com.sollavan.android.cobo.activity.ExhibitionEndingActivity;
import com.sollavan.android.cobo.activity.ExhibitionListActivity;
import com.sollavan.android.cobo.activity.ExhibitionSelectCoverActivity;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.Feed;
import com.sollavan.android.cobo.util.CurrentUserHelper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import it.sephiroth.android.library.widget.HListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.cobo.CoboServer;

/** The exhibition jobs but creating one (ExhibitionCreateTest): lists, view, edit, delete, report, privacy. */
public class ExhibitionTest extends AppTest {
    /**
     * User ids, reset before every test: me is the signed-in viewer and bo owns the shows that
     * others view. They are compared with server fields such as user_id.
     */
    private String me, bo;

    @Before
    public void signedIn() throws Exception {
        me = signIn("ann@example.com", "Ann");
        // Bo is added only on the server and is never signed in, so his shows are seen from Ann's
        // side.
        bo = server.addUser("bo@example.com", "secret1", "Bo", "Tester");
    }

    @Test
    public void theListsShowLatestAndPopularAndACollectorsByTime() throws Exception {
        // 90 * 86400 = 7,776,000 seconds, so this show started 90 days ago. That puts it last in
        // the latest order and past its closing.
        exhibition(bo, "Old show", CoboServer.now() - 90 * 86400);
        // With the old show this makes twelve exhibitions, two more than the first page's ten
        // rows.
        for (int i = 1; i <= 11; i++) exhibition(bo, "Show " + i, CoboServer.now());
        // The second stored exhibition, "Show 1", gets Ann's red dot so that it heads the popular
        // tab later.
        server.reddot(me, server.all("Exhibition").get(1).getString("id"), true);
        HomeTabbedActivity home = home();
        ((ListView) home.findViewById(R.id.left_drawer_upper_list_view)).performItemClick(null, 0, 0);
        ExhibitionListActivity list = follow(home, ExhibitionListActivity.class);
        ListView rows = list.findViewById(R.id.newsfeed_listview);
        await(() -> rows(rows).size() == 10);
        // Shows that share the same start come back latest-created first.
        assertEquals("Show 11", rows(rows).get(0));
        assertTrue(find(rows, "Closing in 29 days") != null); // a month from its start
        // Scrolling to the last row makes the list ask for the next page; 10 + 2 gives the 12
        // awaited.
        rows.setSelection(rows.getAdapter().getCount() - 1);
        await(() -> rows(rows).size() == 12); // the next page
        // The 90-day-old show sorts after all the current ones.
        assertEquals("Old show", rows(rows).get(11));
        // Added after the first load, so it shows up only once onRefresh reloads from the top.
        exhibition(bo, "Show 12", CoboServer.now());
        list.onRefresh();
        // the list, still at its end, asks for the next page too: the tab is tapped once it has settled
        await(() -> rows(rows).get(0).equals("Show 12") && !(boolean) ReflectionHelpers.getField(list, "isLoading"));
        list.findViewById(R.id.tv_tab_bar_popular).performClick();
        // Only "Show 1" has a red dot, so the popular order puts it first.
        await(() -> rows(rows).get(0).equals("Show 1"));

        // a profile's exhibitions, all, now or past
        exhibition(me, "Spring", CoboServer.now() - 90 * 86400);
        // Summer is current and Spring is past, so each of the two filters keeps exactly one.
        exhibition(me, "Summer", CoboServer.now());
        // This tab's page holds profile_exhibition_layout; the listener awaited next appears once
        // it has loaded.
        home.findViewById(R.id.button5).performClick();
        View exhibitions = home.findViewById(R.id.profile_exhibition_layout);
        await(exhibitions::hasOnClickListeners);
        exhibitions.performClick();
        // Runs the pending fragment transaction so that exhibition_list exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView mine = home.findViewById(R.id.exhibition_list);
        // a filter tapped while a page loads is dropped: each is tapped once the list has settled
        Object fragment = home.getFragmentManager().findFragmentById(R.id.base_layout);
        // Reads the fragment's private loading flag by reflection, because nothing visible shows a
        // page still loading.
        BooleanSupplier settled = () -> !(boolean) ReflectionHelpers.getField(fragment, "loading");
        // The unfiltered list is ordered newest start first.
        await(() -> titles(mine).equals(List.of("Summer", "Spring")) && settled.getAsBoolean());
        home.findViewById(R.id.my_exhibition_radio_now).performClick();
        await(() -> titles(mine).equals(List.of("Summer")) && settled.getAsBoolean());
        home.findViewById(R.id.my_exhibition_radio_past).performClick();
        await(() -> titles(mine).equals(List.of("Spring")));
    }

    @Test
    public void aViewerGoesFromTheCoverThroughThePiecesToTheEndingAndIsCounted() throws Exception {
        JSONObject show = exhibition(bo, "Delftware", CoboServer.now());
        ExhibitionViewActivity view = open(show);
        assertEquals("Delftware|Curated by Bo Tester|1 people attended",
                shown(view, R.id.exhibition_title, R.id.curated_by, R.id.num_people_attended));
        // The viewers array holds only Ann's id, added when open loaded the show, so the owner is
        // not counted.
        assertEquals("[\"" + me + "\"]", show.getJSONArray("viewers").toString());

        view.findViewById(R.id.enter_exhibition_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cover's pager, reached through the activity's fields.
        ViewPager pieces = view.eif_main.mPager;
        assertEquals(4, pieces.getAdapter().getCount()); // the statement, two pieces, the question
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the slide to the statement
        assertBelow(view.navigationBar, view.findViewById(R.id.exhibition_cover_text));
        view.barNextButton.performClick(); // to the question
        shadowOf(Looper.getMainLooper()).idle();
        // Index 3 is the question, after the statement at 0 and the pieces at 1 and 2.
        assertEquals(3, pieces.getCurrentItem());
        view.commentsEditText.setText("The jar");
        view.commentsPostButton.performClick();
        ListView comments = view.findViewById(R.id.comments_listview);
        await(() -> comments.getAdapter().getCount() == 1);
        // The show keeps comment ids; the comment record itself is fetched to check its text and
        // author.
        JSONObject comment = server.get(show.getJSONArray("comments").getString(0));
        assertEquals("The jar " + me, comment.getString("text") + " " + comment.getString("user_id"));

        // Next on the question page leaves the pager for the ending screen.
        view.barNextButton.performClick();
        ExhibitionEndingActivity ending = follow(view, ExhibitionEndingActivity.class);
        ending.findViewById(R.id.exhibition_red_dot).performClick();
        String id = show.getString("id");
        // reddots maps an exhibition id to the ids that marked it; the empty default lets polling
        // start before any mark exists.
        await(() -> server.reddots.getOrDefault(id, Set.of()).contains(me));
        ending.findViewById(R.id.share_button).performClick();
        // Sharing starts a chooser, and the real share intent rides inside it as EXTRA_INTENT.
        Intent share = shadowOf(ending).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Delftware\n" + show.getString("url"), share.getStringExtra(Intent.EXTRA_TEXT));
        ending.findViewById(R.id.close_button).performClick();
        // The ending screen's result is handed back by hand; the viewer finishing on it is what
        // closes the flow.
        shadowOf(view).receiveResult(ending.getIntent(), shadowOf(ending).getResultCode(), null);
        assertTrue(view.isFinishing());
    }

    @Test
    public void theCuratorEditsThenDeletesAndAnotherUserReports() throws Exception {
        // Owned by Ann, so the more menu offers Edit and Delete rather than Report.
        JSONObject show = exhibition(me, "Delftware", CoboServer.now());
        ExhibitionViewActivity view = open(show);
        view.findViewById(R.id.exhibition_more_button).performClick();
        choose("Edit");
        ExhibitionCreateActivity edit = follow(view, ExhibitionCreateActivity.class);
        ((TextView) edit.findViewById(R.id.create_exhibition_title)).setText("Delft blue");
        ((TextView) edit.findViewById(R.id.create_exhibition_question_text)).setText("Which is older?");
        edit.findViewById(R.id.update_exhibition_button).performClick();
        await(edit::isFinishing);
        // The question is stored as its own record, found through its id; the item count shows
        // that both pieces survived the edit.
        assertEquals("Delft blue|Which is older?|2", show.getString("title") + "|"
                + server.get(show.getString("question")).getString("text") + "|" + show.getJSONArray("items").length());

        view = open(show);
        view.findViewById(R.id.exhibition_more_button).performClick();
        choose("Delete");
        // Delete asks for confirmation first.
        choose("OK");
        await(view::isFinishing);
        // A deleted record is no longer found, so get returns null.
        assertEquals(null, server.get(show.getString("id")));
        assertEquals(0, server.get(me).getInt("num_of_exhibitions"));
        // optString is used so that events without a target_id compare as empty instead of
        // throwing.
        assertTrue(server.events.stream().noneMatch(e -> show.optString("id").equals(e.optString("target_id"))));

        JSONObject theirs = exhibition(bo, "Pewter", CoboServer.now());
        view = open(theirs);
        view.findViewById(R.id.exhibition_more_button).performClick();
        choose("Report");
        await(() -> server.collectables.reports.containsKey(theirs.optString("id")));
        // The report set names only Ann, the one reporter.
        assertEquals(Set.of(me), server.collectables.reports.get(theirs.getString("id")));
    }

    @Test
    public void aNewCoverIsSentOnEditAndOneThatCannotBeHadIsTold() throws Exception {
        ExhibitionCreateTest.frescoOnTheHeap();
        JSONObject show = exhibition(me, "Delftware", CoboServer.now());
        // Kept so that the resent cover can be shown to have a new id.
        String oldCover = show.getString("cover_photo_id");
        // the server can't give the photos
        Map<String, byte[]> photos = new HashMap<>(server.files);
        server.files.clear();
        ExhibitionViewActivity view = open(show);
        view.findViewById(R.id.exhibition_more_button).performClick();
        choose("Edit");
        ExhibitionCreateActivity edit = follow(view, ExhibitionCreateActivity.class);
        // the second piece's photo for the cover
        edit.findViewById(R.id.create_exhibition_edit_cover).performClick();
        ExhibitionSelectCoverActivity cover = follow(edit, ExhibitionSelectCoverActivity.class);
        ((HListView) cover.findViewById(R.id.collectables_listview)).performItemClick(null, 1, 1);
        cover.findViewById(R.id.done_select_cover).performClick();
        // Hands the cover screen's result back to the edit screen, which takes the chosen piece's
        // photo as its cover.
        answer(cover, edit);
        edit.findViewById(R.id.update_exhibition_button).performClick();
        // With the files gone, the cover can't be fetched, so the update shows an error dialog
        // instead of finishing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Exhibition Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // it can be had again: sent, and the app's own copy of the image stays whole
        server.files.putAll(photos);
        // The same edit screen retries after the dialog, now with the files back.
        edit.findViewById(R.id.update_exhibition_button).performClick();
        await(edit::isFinishing);
        assertNotEquals(oldCover, show.getString("cover_photo_id"));
        // Looks up the cover by the edit screen's private mCoverUrl in Fresco's bitmap cache.
        CloseableReference<CloseableImage> image = Fresco.getImagePipeline()
                .fetchImageFromBitmapCache(ImageRequest.fromUri(ReflectionHelpers.<String>getField(edit, "mCoverUrl")), null).getResult();
        assertFalse(((CloseableBitmap) image.get()).getUnderlyingBitmap().isRecycled());
    }

    @Test
    public void aPrivateCollectorsExhibitionShowsItsMessageAndTheViewerCloses() throws Exception {
        JSONObject show = exhibition(bo, "Pewter", CoboServer.now());
        // Privacy is set on Bo's record after the show is made, so only the viewing is affected.
        server.get(bo).put("privacy", "private");
        HomeTabbedActivity home = launch(HomeTabbedActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(show.getString("url"))));
        ExhibitionViewActivity view = follow(home, ExhibitionViewActivity.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This exhibition is private.", shadowOf(alert).getMessage().toString());
        // The positive button closes the viewer once the looper runs.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isFinishing());
        // A private show that was refused records no viewer.
        assertEquals(0, show.getJSONArray("viewers").length());
    }

    /** Titles of a profile's exhibitions. */
    private static List<String> titles(ListView list) {
        // Profile adapters hold Exhibition items directly, with no headers or footers to skip.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((Exhibition) list.getAdapter().getItem(i)).title);
        return titles;
    }

    /** Titles of the exhibition list's rows. */
    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        // Skips header and footer views. For example, one header, ten rows and one footer give a
        // count of 12, and i runs from 1 to 10. A null adapter gives an empty list, so awaits can
        // poll before the first load.
        for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            titles.add(((Exhibition) ((Feed) list.getAdapter().getItem(i)).targetObject).title);
        }
        return titles;
    }

    /** Opens the exhibition's shared link: the app starts on it. */
    private ExhibitionViewActivity open(JSONObject exhibition) throws Exception {
        // The app starts from the show's link, as though it were opened from outside.
        HomeTabbedActivity home = launch(HomeTabbedActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(exhibition.getString("url"))));
        await(() -> CurrentUserHelper.getInstance().getCurrentUser() != null); // the viewer's menu is the current user's
        ExhibitionViewActivity view = follow(home, ExhibitionViewActivity.class);
        // Waits for the exhibition to load, since the tests read its fields and menu right away.
        await(() -> view.mExhibition != null);
        return view;
    }

    private static String shown(Activity activity, int... ids) {
        StringBuilder text = new StringBuilder();
        // A separator goes before every text but the first, giving for example "Delftware|Curated
        // by Bo Tester". An empty first text also drops the next separator, because the builder's
        // length is what is checked.
        for (int id : ids) text.append(text.length() > 0 ? "|" : "").append(((TextView) activity.findViewById(id)).getText());
        return text.toString();
    }

    /** Starts the app signed in, on the home screen. */
    private static HomeTabbedActivity home() {
        // A launch with no intent opens the plain home screen.
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        await(() -> CurrentUserHelper.getInstance().getCurrentUser() != null);
        // Drains the activities started at launch, so that a later follow sees only the one a
        // click asked for.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the beacon switch page and the like
        }
        return home;
    }

    /** An exhibition of that owner on the server, with two pieces, a statement and a question, from that start. */
    private JSONObject exhibition(String owner, String title, long start) throws Exception {
        // Each piece is a new collectable of the owner, and only its id goes into the exhibition.
        JSONArray pieces = new JSONArray();
        for (String piece : new String[]{"Jar", "Bowl"}) {
            pieces.put(server.social.addCollectable(owner, piece).getString("id"));
        }
        // start_at is in the same seconds as CoboServer.now(), and the cover photo is sent as
        // Base64 text.
        return server.exhibitions.create(owner, new JSONObject().put("title", title).put("collectables", pieces)
                .put("cover_photo", jpeg()).put("cover_text", "Blue and white").put("question", "Which one?")
                .put("start_at", start));
    }

    private static String jpeg() {
        // A 64 by 48 image of one solid color is enough for the server to store a decodable cover.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Base64.DEFAULT breaks long output into lines, which the server is expected to accept.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
