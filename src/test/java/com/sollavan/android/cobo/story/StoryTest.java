/*
 * Tests the story (dossier) screens reached from the home screen: the paged and sorted story list,
 * the category filter, the story page with its links, comments, red dot, sharing and reporting,
 * and the tutorials that show once. giveStories signs a user in, marks the dossier tutorial as
 * seen, and has a second user publish twelve stories spread over two categories. The helpers open
 * the home screen, a side menu entry, the list or its top story, and read the list's titles. Most
 * steps wait with await, because the screens fill from the server asynchronously.
 */
package com.sollavan.android.cobo.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.AnnotationActivity;
import com.sollavan.android.cobo.activity.CameraActivity;
import com.sollavan.android.cobo.activity.CollectableEditActivity;
import com.sollavan.android.cobo.activity.DossiersFilterActivity;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.activity.InAppBrowserActivity;
import com.sollavan.android.cobo.activity.SearchActivity;
import com.sollavan.android.cobo.activity.SettingActivity;
import com.sollavan.android.cobo.activity.StoryListActivity;
import com.sollavan.android.cobo.activity.StoryViewActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.fragment.StoryListFragment;
import com.sollavan.android.cobo.model.Feed;
import com.sollavan.android.cobo.model.Story;
import com.sollavan.android.cobo.tutorial.AnnotationTutorialActivity;
import com.sollavan.android.cobo.tutorial.CreateCollectibleTutorialActivity;
import com.sollavan.android.cobo.tutorial.DossierTutorialActivity;
import com.sollavan.android.cobo.util.CurrentUserHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import it.sephiroth.android.library.widget.HListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The story (dossier) jobs, from the side menu of the home screen. */
public class StoryTest extends AppTest {
    /**
     * Base64 image data saved on the server as the cover and picture files of a story.
     */
    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * Server ids: the signed-in user, the author of the stories, and the two categories.
     */
    private String me, bob, news, craft;
    /**
     * Ids of Story 1 to Story 12 in creation order, so index i holds Story i+1; for example
     * stories.get(11) is Story 12.
     */
    private final List<String> stories = new ArrayList<>();

    @Before
    public void giveStories() throws Exception {
        // Clearing the current user makes home() wait until the app has loaded the signed-in user
        // again.
        CurrentUserHelper.getInstance().setCurrentUser(null);
        me = signIn("ann@example.com", "Ann");
        // Marking the dossier tutorial as seen keeps it from covering the list; the tutorial test
        // removes this flag.
        CoboApp.getInstance().getCoboPrefs().edit().putBoolean("DossierTutorial", true).commit();
        bob = server.addUser("bob@example.com", "secret1", "Bob", "Writer");
        news = server.stories.addCategory("News");
        craft = server.stories.addCategory("Craft");
        for (int i = 1; i <= 12; i++) {
            // Story i gets tag i%3, is featured when i%5 is 0 (Stories 5 and 10), and is in News
            // when i is even (2, 4, up to 12) or Craft when odd. The filter and featured checks
            // rely on these counts.
            stories.add(server.stories.addStory(bob, "Story " + i, "<p>Text " + i + "</p>", "",
                    Arrays.asList("tag" + i % 3), i % 5 == 0, i % 2 == 0 ? news : craft));
        }
    }

    /** The app started signed in: its home screen, once it knows the collector. */
    private static HomeTabbedActivity home(Intent intent) {
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, intent);
        await(() -> CurrentUserHelper.getInstance().getCurrentUser() != null);
        // Takes away every screen the home screen started, such as the beacon prompt, so later
        // checks see only new intents.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the beacon switch page and the like
        }
        return home;
    }

    /** A side menu entry of the home screen, and the screen it starts. */
    private static <T extends Activity> ActivityController<T> menu(HomeTabbedActivity home, int list, int item,
                                                                    Class<T> type) {
        ListView menu = home.findViewById(list);
        // Clicking with the index as both position and id matches how the adapter numbers its
        // items.
        menu.performItemClick(null, item, item);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** The home screen's side menu opens the story list, whose first page comes in. */
    private static ActivityController<StoryListActivity> openStoryList(HomeTabbedActivity home) {
        ActivityController<StoryListActivity> list = menu(home, R.id.left_drawer_upper_list_view, 1,
                StoryListActivity.class);
        // Waits for the first page of titles so callers can read rows right away.
        await(() -> rows(list.get()).size() > 0);
        return list;
    }

    private ActivityController<StoryListActivity> openStoryList() {
        return openStoryList(home(null));
    }

    /** The list's top story (the latest), opened from its row, with its content in. */
    private ActivityController<StoryViewActivity> openTopStory() {
        StoryListActivity list = openStoryList().get();
        ListView rows = list.findViewById(R.id.newsfeed_listview);
        // Child 0 is the top row, the most recent story.
        rows.getChildAt(0).findViewById(R.id.main_view).performClick();
        ActivityController<StoryViewActivity> story = Robolectric.buildActivity(StoryViewActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        TextView title = story.get().findViewById(R.id.story_title);
        // The story's content arrives from the server after the screen opens; an empty title means
        // it is not in yet.
        await(() -> title.getText().length() > 0);
        return story;
    }

    /** The titles the list shows. */
    private static List<String> rows(StoryListActivity list) {
        ListView view = list.findViewById(R.id.newsfeed_listview);
        List<String> titles = new ArrayList<>();
        // The list view or its adapter may not exist yet while waiting, and then no titles are
        // returned.
        ListAdapter adapter = view == null ? null : view.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each list item is a Feed whose targetObject is the Story.
            titles.add(((Story) ((Feed) adapter.getItem(i)).targetObject).title);
        }
        return titles;
    }

    @Test
    public void theStoryListPagesRefreshesAndSorts() throws Exception {
        StoryListActivity list = openStoryList().get();
        // The first page holds 10 of the 12 stories, newest first.
        assertEquals(10, rows(list).size());
        assertEquals("Story 12", rows(list).get(0));
        server.stories.addStory(bob, "Story 13", "<p>new</p>", "", Arrays.asList(), false, news);
        ((StoryListFragment) list.getFragmentManager().findFragmentById(R.id.main_container)).onRefresh();
        await(() -> rows(list).indexOf("Story 13") == 0);

        ((ListView) list.findViewById(R.id.newsfeed_listview)).setSelection(9);
        await(() -> rows(list).size() == 13);
        assertEquals("Story 1", rows(list).get(12));

        // Index 2 is Story 3 (7 views) and index 6 is Story 7 (3 views), so Popular must list
        // Story 3 and then Story 7.
        server.get(stories.get(2)).put("view_count", 7);
        server.get(stories.get(6)).put("view_count", 3);
        list.findViewById(R.id.tv_tab_bar_popular).performClick();
        await(() -> rows(list).indexOf("Story 3") == 0);
        assertEquals("Story 7", rows(list).get(1));

        // Only Stories 5 and 10 are featured, listed newest first.
        list.findViewById(R.id.tv_tab_bar_featured).performClick();
        await(() -> rows(list).size() == 2);
        assertEquals(Arrays.asList("Story 10", "Story 5"), rows(list));
    }

    @Test
    public void theFilterKeepsTheChosenCategories() throws Exception {
        ActivityController<StoryListActivity> list = openStoryList();
        list.get().findViewById(R.id.iv_dossiers_filter).performClick();
        await(() -> shadowOf(list.get()).peekNextStartedActivity() != null);
        // The list pauses while the filter opens over it and resumes once the filter has finished.
        list.pause();
        DossiersFilterActivity filter = Robolectric.buildActivity(DossiersFilterActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        assertTrue(filter.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        ListView categories = filter.findViewById(R.id.lv_dossier_filter_list);
        await(() -> categories.getAdapter() != null);
        TextView title = filter.findViewById(R.id.tv_dossiers_filter);
        TextView selectAll = filter.findViewById(R.id.tv_dossiers_select_all);
        assertEquals("Filter (All)", title.getText().toString());
        // Choosing one category makes the title count 1. The first select-all picks every
        // category, and the second clears them all, so Done is disabled.
        categories.performItemClick(null, 1, 1);
        assertEquals("Filter (1)", title.getText().toString());
        selectAll.performClick();
        assertEquals("Filter (All)", title.getText().toString());
        selectAll.performClick();
        assertFalse(filter.findViewById(R.id.tv_dossiers_done).isEnabled());
        // Row 0 must be News, since the list then holds only the even-numbered stories.
        categories.performItemClick(null, 0, 0);
        filter.findViewById(R.id.tv_dossiers_done).performClick();
        assertTrue(filter.isFinishing());

        list.resume();
        // News holds Stories 2, 4, 6, 8, 10 and 12, shown newest first, and the badge counts one
        // chosen category.
        await(() -> rows(list.get()).size() == 6);
        assertEquals(Arrays.asList("Story 12", "Story 10", "Story 8", "Story 6", "Story 4", "Story 2"), rows(list.get()));
        TextView badge = list.get().findViewById(R.id.tv_dossiers_filter_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void aStoryShowsItsContentCountsTheViewAndLinksOn() throws Exception {
        String cover = server.saveFile(PNG, "png"), picture = server.saveFile(PNG, "png");
        // Added last, so this story is the top of the list and openTopStory opens it. Its HTML
        // holds a link and the picture, and its tags are tag1 and maps.
        String id = server.stories.addStory(bob, "Old maps", "<p>Maps of the coast.</p><a href=\"https://example.org/more\">more</a>"
                + "<img src=\"" + picture + "\">", cover, Arrays.asList("tag1", "maps"), false, news);
        ActivityController<StoryViewActivity> controller = openTopStory();
        StoryViewActivity story = controller.get();
        assertEquals("Old maps", ((TextView) story.findViewById(R.id.story_title)).getText().toString());
        ImageView coverView = story.findViewById(R.id.storyImage);
        await(() -> coverView.getDrawable() != null);
        WebView web = (WebView) ((ViewGroup) story.findViewById(R.id.story_web_view)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>Maps of the coast.</p>"));
        // Opening the story must raise its view count on the server from 0 to 1.
        await(() -> server.get(id).optInt("view_count") == 1);
        HListView related = story.findViewById(R.id.related_story_list);
        await(() -> related.getAdapter().getCount() > 0);
        assertEquals("Story 10", ((Story) related.getAdapter().getItem(0)).title);

        TextView tags = story.findViewById(R.id.tagsLabel);
        ((Spanned) tags.getText()).getSpans(0, tags.length(), ClickableSpan.class)[1].onClick(tags);
        Intent search = shadowOf(story).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("maps", search.getStringExtra("key"));

        Object images = shadowOf(web).getJavascriptInterface("OnImageClickListener");
        // The page's JavaScript bridge is called by reflection, as the WebView would on a tap.
        // setAccessible lets the call work even when the bridge's class is not public.
        Method open = images.getClass().getMethod("openImage", String.class);
        open.setAccessible(true);
        open.invoke(images, picture);
        // The story pauses while the in-app browser opens over it and resumes afterwards.
        controller.pause();
        assertEquals(picture, follow(story, InAppBrowserActivity.class).getIntent().getStringExtra("opened_url"));
        controller.resume();
        // A link in the story's HTML is taken over and opened in the in-app browser.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/more"));
        assertEquals("https://example.org/more", shadowOf(story).getNextStartedActivity().getStringExtra("opened_url"));
    }

    @Test
    public void commentsRedDotsShareAndReportReachTheServer() throws Exception {
        // Index 11 is Story 12, the top story that openTopStory opens.
        String id = stories.get(11);
        ActivityController<StoryViewActivity> controller = openTopStory();
        StoryViewActivity story = controller.get();
        EditText text = story.findViewById(R.id.view_story_write_comment_edit_text);
        View post = story.findViewById(R.id.view_story_post_comment_button);
        // Posting with an empty field adds nothing, so a single comment remains after the second
        // click.
        post.performClick();
        text.setText("Lovely maps");
        post.performClick();
        LinearLayout comments = story.findViewById(R.id.lo_view_story_comment_list);
        await(() -> comments.getChildCount() == 1);
        JSONArray stored = server.get(id).getJSONArray("comments");
        assertEquals(1, stored.length());
        assertEquals("Lovely maps", server.get(stored.getString(0)).getString("text"));
        assertEquals(me, server.get(stored.getString(0)).getString("user_id"));

        View redDot = story.findViewById(R.id.story_red_dot);
        redDot.performClick();
        // The red dot is disabled while its request runs. Waiting until it is enabled and the
        // server agrees makes the second click a real toggle off.
        await(() -> redDot.isEnabled() && server.reddots.getOrDefault(id, Set.of()).contains(me));
        redDot.performClick();
        await(() -> redDot.isEnabled() && !server.reddots.get(id).contains(me));

        story.findViewById(R.id.share_icon).performClick();
        Intent share = shadowOf(story).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the title, a newline, and the story's URL from the server.
        assertEquals("Story 12\n" + server.get(id).getString("url"), share.getStringExtra(Intent.EXTRA_TEXT));

        story.findViewById(R.id.more_icon).performClick();
        // Item 0 of the more menu reports the story; the thanks dialog shows only after the server
        // has stored the report.
        pick(0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Thanks"));
        assertTrue(server.stories.reports.get(id).contains(me));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button posts to the main looper, so idling lets the story finish before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(story.isFinishing());
    }

    @Test
    public void aReportThatDoesNotReachTheServerIsNotThanked() throws Exception {
        StoryViewActivity story = openTopStory().get();
        // Without the story on the server the report fails, so a connection error appears and the
        // story stays open.
        server.remove(stories.get(11));
        story.findViewById(R.id.more_icon).performClick();
        pick(0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(story.getString(R.string.connection_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(!story.isFinishing());
    }

    /** Lets a tutorial's half second wait pass. */
    private static void aMomentLater() {
        // One second covers the tutorial's half second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Picks an item of the pop-up menu shown last. */
    private static void pick(int item) {
        // The menu is the app's most recent popup window; each row of its table has the clickable
        // view as its first child.
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup rows = menu.findViewById(R.id.cobo_confirm_menu_table);
        ((ViewGroup) rows.getChildAt(item)).getChildAt(0).performClick();
    }

    /** The camera screen the editor opened gives back a photo. */
    private static void takePhoto(CollectableEditActivity edit) throws Exception {
        Intent camera = shadowOf(edit).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // A name built from System.nanoTime gives each photo its own file in the camera's output
        // folder.
        File photo = new File(CameraActivity.getOutputPath(edit), "IMG_" + System.nanoTime() + ".jpg");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40x30 JPEG at quality 90 gives the editor a real image to decode.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(photo.toPath(), jpeg.toByteArray());
        // The editor reads the photo's path and the changed flag from these extras.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent()
                .putExtra("SELECTED_IMAGE_PATH", photo.getPath()).putExtra("bitmap-changed", true));
        aMomentLater();
    }

    /** Opens the tutorial an activity asked for: blurred behind, in that layout, closed by a tap. */
    private static void tutorial(Activity from, Class<? extends Activity> type, int image, int drawable, int layout) {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Activity tutorial = follow(from, type);
        assertTrue(tutorial.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        // The resource id of the image shows the tutorial uses the drawable for the chosen
        // language.
        assertEquals(drawable, shadowOf(((ImageView) tutorial.findViewById(image)).getDrawable()).getCreatedFromResId());
        tutorial.findViewById(layout).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void eachTutorialShowsOnceInTheChosenLanguage() throws Exception {
        // Removing the flag lets the dossier tutorial show in this test.
        CoboApp.getInstance().getCoboPrefs().edit().remove("DossierTutorial").commit();
        SettingActivity settings = menu(home(null), R.id.left_drawer_lower_list_view, 0, SettingActivity.class).get();
        RadioButton chinese = settings.findViewById(R.id.menu_setting_language_zh);
        await(() -> ((RadioButton) settings.findViewById(R.id.menu_setting_language_eng)).isChecked());
        // Choosing Chinese relaunches the home screen, and all later screens follow that language.
        chinese.performClick();
        await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        HomeTabbedActivity home = home(shadowOf(settings).getNextStartedActivity());

        StoryListActivity list = openStoryList(home).get();
        aMomentLater();
        tutorial(list, DossierTutorialActivity.class, R.id.dossier_list_tutorial_reddot, R.drawable.txt_t01_reddot_tc,
                R.id.lo_dossier_tutorial);
        // The second open shows no tutorial, because each one shows only once.
        StoryListActivity again = openStoryList(home).get();
        aMomentLater();
        assertNull(shadowOf(again).getNextStartedActivity());

        home.findViewById(R.id.button3).performClick();
        CollectableEditActivity edit = follow(home, CollectableEditActivity.class);
        takePhoto(edit);
        tutorial(edit, CreateCollectibleTutorialActivity.class, R.id.create_collectible_story,
                R.drawable.txt_t07_story_tc, R.id.lo_create_collectible_tutorial);
        // Back from the editor brings up a menu; item 0 is picked and a second photo is taken,
        // after which no tutorial starts again.
        edit.onBackPressed();
        pick(0);
        takePhoto(edit);
        assertNull(shadowOf(edit).getNextStartedActivity());

        edit.findViewById(R.id.addAnnotationBtn).performClick();
        AnnotationActivity annotation = follow(edit, AnnotationActivity.class);
        // The first annotation starts its tutorial after the delay; the second starts none.
        annotation.addAnnotation(null);
        aMomentLater();
        tutorial(annotation, AnnotationTutorialActivity.class, R.id.annotation_add, R.drawable.txt_t08_add_tc,
                R.id.lo_annotation_tutorial);
        annotation.addAnnotation(null);
        aMomentLater();
        assertNull(shadowOf(annotation).getNextStartedActivity());
    }
}
