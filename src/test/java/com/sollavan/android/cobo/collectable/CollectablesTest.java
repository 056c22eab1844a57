/*
 * Exercises the collectable screens against the in-memory CoboServer. The tests cover creating a
 * collectable with photo, tags, collection, audio story and annotation, then viewing, editing,
 * deleting, reporting, commenting, red-dotting, paging collections and passing through the photo
 * editor. Each test starts signed in as Ann, with both tutorial flags stored and
 * MediaStoreProvider registered; takePicture writes its picture into the file that provider
 * recorded for the content address the camera intent carries. Results are read back as the
 * server's JSONObjects, and collectable() seeds a fully annotated item whose url open() launches
 * as a shared link.
 */
package com.sollavan.android.cobo.collectable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.aviary.android.feather.sdk.PhotoEditActivity;
import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.AddTagActivity;
import com.sollavan.android.cobo.activity.AnnotationActivity;
import com.sollavan.android.cobo.activity.CameraActivity;
import com.sollavan.android.cobo.activity.CollectableEditActivity;
import com.sollavan.android.cobo.activity.CollectableViewActivity;
import com.sollavan.android.cobo.activity.CollectionViewActivity;
import com.sollavan.android.cobo.activity.CommentViewActivity;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.activity.ReddotterListActivity;
import com.sollavan.android.cobo.activity.SearchActivity;
import com.sollavan.android.cobo.activity.ViewPhotoFullScreenActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.util.UploadManager;
import com.sollavan.android.cobo.util.UploadUnit;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.ReddotButton;

import it.sephiroth.android.library.widget.HListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.cobo.Collectables;
import stub.cobo.CoboServer;

public class CollectablesTest extends AppTest {

    /**
     * Id of the signed-in user, set before each test. It is used for ownership counts, the report
     * list and the red-dot list.
     */
    private String me;

    @Before
    public void signedIn() throws Exception {
        me = signIn("ann@example.com", "Ann");
        // Registers MediaStoreProvider under the media store authority, so calls the app makes
        // there reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // the device's player can play any recording or download: here each lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Both tutorial flags are stored as already seen, which keeps the tutorials out of the way
        // of the taps below.
        CoboApp.getInstance().getCoboPrefs().edit().putBoolean("CollectableEditTutorial", true)
                .putBoolean("AnnotationTutorial", true).commit();
    }

    @Test
    public void createPublishesTheCollectableWithAllItsParts() throws Exception {
        // A second user's collectable tagged ceramics is seeded, so typing "cer" gets exactly one
        // suggestion. Being created first, it is index 0 of all Collectables, which is why the new
        // one is read at index 1.
        server.collectables.create(server.addUser("bo@example.com", "secret1", "Bo", "Tester"),
                new JSONObject().put("title", "Jar").put("tags", new JSONArray().put("ceramics")));
        HomeTabbedActivity home = home();
        ListView feed = home.findViewById(R.id.newsfeed_listview);
        CollectableEditActivity edit = newCollectable(home);

        text(edit, R.id.collectableName, "Blue Vase");
        text(edit, R.id.collectableArtist, "Delft");
        text(edit, R.id.collectableYear, "1700");
        text(edit, R.id.collectable_story_text, "Found at a fair.");

        // a collection created on the spot, then chosen
        ListView collections = edit.findViewById(R.id.collection_edit_list);
        // One collection exists before any is created. After Ceramics is submitted, the count of
        // two confirms it was added.
        await(() -> collections.getAdapter().getCount() == 1);
        edit.findViewById(R.id.choose_collection_button).performClick();
        edit.findViewById(R.id.collectable_edit_pre_add_create_collection_text_view).performClick();
        text(edit, R.id.collectable_edit_create_collection_name_edit_text, "Ceramics");
        edit.findViewById(R.id.collectable_edit_create_collection_name_submit_button).performClick();
        await(() -> collections.getAdapter().getCount() == 2);
        // The chooser is opened again and the looper idled, so the list rows exist before row 0 is
        // clicked. The later assertions expect that row to be Ceramics.
        edit.findViewById(R.id.choose_collection_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        collections.performItemClick(collections.getChildAt(0), 0, 0);

        // tags: one from the suggestions, one typed
        edit.findViewById(R.id.collectable_input_tag).performClick();
        AddTagActivity tags = follow(edit, AddTagActivity.class);
        EditText tagText = tags.findViewById(R.id.add_tag_edit_text);
        // "cer" matches the seeded ceramics tag. The one suggestion is picked, then "vase" is
        // appended, giving the tag order ceramics then vase asserted below.
        tagText.setText("cer");
        ListView suggestions = tags.findViewById(R.id.suggest_tag_list);
        await(() -> suggestions.getAdapter().getCount() == 1);
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        tagText.append("vase");
        tags.findViewById(R.id.continue_add_tag).performClick();
        answer(tags, edit);

        // the audio story, held to record
        edit.findViewById(R.id.story_av_button).performClick();
        hold(edit.findViewById(R.id.cobo_audio_recorder).findViewById(R.id.play_audio_button));
        edit.findViewById(R.id.av_panel_save_button).performClick();

        // a text annotation
        edit.findViewById(R.id.addAnnotationBtn).performClick();
        AnnotationActivity annotations = follow(edit, AnnotationActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        tap(annotations, "+");
        shadowOf(Looper.getMainLooper()).idle();
        EditText note = annotations.findViewById(R.id.annotation_content_edittext);
        note.setText("A chip on the rim");
        annotations.findViewById(R.id.doneEditingButton).performClick();
        tap(annotations, "Done");
        answer(annotations, edit);

        tap(edit, "Publish");
        // the upload row is on top of the newsfeed; the editor brings the home screen to the front
        assertTrue(feed.getAdapter().getItem(feed.getHeaderViewsCount()) instanceof UploadUnit);
        follow(edit, HomeTabbedActivity.class);
        // The upload runs after the editor closes, so the server-side checks below are only
        // meaningful once the queue is empty.
        await(() -> UploadManager.getInstance().uploadQueue.isEmpty());

        // Index 1 because the seeded jar took index 0.
        JSONObject c = server.all("Collectable").get(1);
        // Joining the fields with | lets one assertion report every mismatch at once. The hashtags
        // array prints as JSON text.
        assertEquals("Blue Vase|Delft|1700|Found at a fair.|[\"ceramics\",\"vase\"]", c.getString("title") + "|"
                + c.getString("creator") + "|" + c.getString("year") + "|" + c.getString("description") + "|" + c.get("hashtags"));
        JSONObject collection = server.get(c.getJSONArray("collections").getString(0));
        assertEquals("Ceramics", collection.getString("title"));
        assertEquals(c.getString("id"), collection.getJSONArray("collectables").getString(0));
        JSONObject photo = server.get(c.getJSONArray("photo_ids").getString(0));
        // 64 is the width picture() draws, so the stored photo keeps the camera picture's size.
        assertEquals(64, photo.getInt("width"));
        assertTrue(file(photo.getString("url")).length > 0);
        JSONObject annotation = server.get(photo.getJSONArray("annotations").getString(0));
        assertEquals("Text:A chip on the rim", annotation.getString("annotation_type") + ":" + annotation.getString("content"));
        byte[] audio = file(server.get(c.getString("audio_story_id")).getString("url"));
        // Masking with 0xff turns the signed byte -1 into 255 so it compares equal to 0xff.
        assertEquals(0xff, audio[0] & 0xff); // an MP3 frame
        assertEquals(1, server.get(me).getInt("num_of_Collectables"));
        // The newest event is the last in the list, and it is expected to be the publish of this
        // collectable.
        JSONObject event = server.events.get(server.events.size() - 1);
        assertEquals("publish_action " + c.getString("id"), event.getString("action") + " " + event.getString("target_id"));
    }

    /**
     * Server file keys are the last path segment of a URL: "a/b/c.jpg" gives "c.jpg". With no
     * slash, lastIndexOf gives -1, so the whole string is the key.
     */
    private byte[] file(String url) {
        return server.files.get(url.substring(url.lastIndexOf('/') + 1));
    }

    @Test
    public void viewShowsTheCollectableItsAnnotationsAndRelatedOnes() throws Exception {
        String bo = server.addUser("bo@example.com", "secret1", "Bo", "Tester");
        // Jar shares the ceramics tag with the vase, so it is the one related collectable
        // expected.
        collectable(bo, "Jar", "ceramics");
        JSONObject vase = collectable(bo, "Blue Vase", "ceramics", "vase");
        CollectableViewActivity view = open(vase);
        // shown() joins the texts with |; apart from the poster line, the title, creator, year,
        // tags and story come from collectable().
        assertEquals("Blue Vase|Delft|1700|ceramics,vase|Found at a fair.|Posted by Bo Tester|1|1",
                shown(view, R.id.collectableName, R.id.collectableArtist, R.id.collectableYear, R.id.tagsLabel,
                        R.id.storyLabel, R.id.post_by_text, R.id.collectable_txt_anno_num, R.id.collectable_txt_audio_num));
        ImageView image = view.findViewById(R.id.collectableImage);
        await(() -> image.getDrawable() != null);
        HListView related = view.findViewById(R.id.related_collectable_list);
        await(() -> related.getAdapter().getCount() == 1);
        assertEquals("Jar", ((Collectable) related.getAdapter().getItem(0)).title);
        TextView tags = view.findViewById(R.id.tagsLabel);
        ((Spanned) tags.getText()).getSpans(0, tags.length(), ClickableSpan.class)[1].onClick(tags);
        Intent search = shadowOf(view).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("vase", search.getStringExtra("key"));

        view.findViewById(R.id.collectableImage).performClick();
        ViewPhotoFullScreenActivity photo = follow(view, ViewPhotoFullScreenActivity.class);
        ViewGroup zoomable = photo.findViewById(R.id.annotationZoomableViewGroup);
        await(() -> zoomable.getChildCount() == 3); // the photo and two bubbles
        // Child 2 is the second bubble, the text note added after the audio note. Touching it is
        // expected to turn the pager to page 1, where that note's text shows.
        touch(zoomable.getChildAt(2), MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) photo.findViewById(R.id.annotation_content_pager)).getCurrentItem());
        assertTrue(find(photo.getWindow().getDecorView(), "A chip on the rim") != null);
    }

    @Test
    public void aPhotoTheServerCannotGiveLeavesNoOverlayOnTheViewOrTheEdit() throws Exception {
        JSONObject vase = collectable(me, "Blue Vase");
        String photo = server.get(vase.getJSONArray("photo_ids").getString(0)).getString("url");
        // Removing the photo's stored file makes its download fail. The test then passes only if
        // the loading overlay is detached, with no parent, on both the view and the edit screen.
        server.files.remove(photo.substring(photo.lastIndexOf('/') + 1));
        CollectableViewActivity view = open(vase);
        await(() -> LoadingScreen.getInstance(null).getParent() == null);
        view.findViewById(R.id.editBtn).performClick();
        choose("Edit");
        follow(view, CollectableEditActivity.class);
        await(() -> LoadingScreen.getInstance(null).getParent() == null);
    }

    @Test
    public void theOwnerEditsThenDeletes() throws Exception {
        JSONObject vase = collectable(me, "Blue Vase", "vase");
        JSONObject photo = server.get(vase.getJSONArray("photo_ids").getString(0));
        // The annotation ids are in the order collectable() created them: the audio note first,
        // the text note second.
        String audioNote = photo.getJSONArray("annotations").getString(0), textNote = photo.getJSONArray("annotations").getString(1);
        CollectableViewActivity view = open(vase);
        view.findViewById(R.id.editBtn).performClick();
        choose("Edit");
        CollectableEditActivity edit = follow(view, CollectableEditActivity.class);
        File pictures = new File(CameraActivity.getOutputPath(edit));
        await(() -> pictures.listFiles().length == 1 && pictures.listFiles()[0].length() > 0); // the photo, downloaded to edit
        text(edit, R.id.collectableName, "Delft Vase");
        edit.findViewById(R.id.story_audio_delete).performClick();
        // Confirms removal of the audio story, which is checked by the missing audio_story_id
        // below.
        choose("OK");

        edit.findViewById(R.id.addAnnotationBtn).performClick();
        AnnotationActivity annotations = follow(edit, AnnotationActivity.class);
        ViewGroup zoomable = annotations.findViewById(R.id.annotationZoomableViewGroup);
        await(() -> zoomable.getChildCount() == 3);
        touch(zoomable.getChildAt(2), MotionEvent.ACTION_DOWN); // the text note: changed
        annotations.findViewById(R.id.editEditingButton).performClick();
        ViewPager pager = annotations.findViewById(R.id.annotation_content_pager);
        // The pager's adapter is asked for page 1, the text note, to reach the EditText that the
        // edit button opened.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        ((EditText) page.getView().findViewById(R.id.annotation_content_edittext)).setText("A deep chip");
        annotations.findViewById(R.id.doneEditingButton).performClick();
        // Child 1 is the audio bubble. Selecting it and pressing cancel is expected to delete that
        // note, as the assertions check.
        touch(zoomable.getChildAt(1), MotionEvent.ACTION_DOWN); // the audio note: deleted
        annotations.findViewById(R.id.cancelEditingButton).performClick();
        tap(annotations, "Done");
        answer(annotations, edit);
        tap(edit, "Publish");
        await(edit::isFinishing);

        // vase and photo are read directly, which relies on them being the very records the server
        // updates in place.
        assertEquals("Delft Vase", vase.getString("title"));
        assertTrue(!vase.has("audio_story_id"));
        assertEquals("[\"" + textNote + "\"]", photo.getJSONArray("annotations").toString());
        assertEquals("A deep chip", server.get(textNote).getString("content"));
        assertTrue(server.get(audioNote) == null);

        answer(edit, view);
        // Idling after the result returns lets the view settle before its menu is used again.
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.editBtn).performClick();
        choose("Delete");
        choose("OK");
        await(view::isFinishing);
        assertTrue(server.get(vase.getString("id")) == null);
        assertEquals(0, server.get(me).getInt("num_of_Collectables"));
        // The collectable must also be gone from the owner's default collection, and the owner's
        // count must be back to 0.
        assertEquals(0, server.collectables.defaultCollection(me).getJSONArray("collectables").length());
    }

    @Test
    public void aSecondReportGetsTheAlreadyReportedAnswer() throws Exception {
        JSONObject vase = collectable(server.addUser("bo@example.com", "secret1", "Bo", "Tester"), "Blue Vase");
        // Reporting twice checks that the second report, which the server already holds, gets the
        // same thanks and also closes the screen.
        for (int i = 0; i < 2; i++) {
            CollectableViewActivity view = open(vase);
            view.findViewById(R.id.editBtn).performClick();
            choose("Report");
            // the already-reported answer thanks the user as well, and the screen closes
            alert("Thanks for your feedback, we will review the content soon.").dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(view.isFinishing());
        }
        // Two reports by the same user leave a single entry in the server's report list.
        assertEquals("[" + me + "]", server.collectables.reports.get(vase.getString("id")).toString());

        // a report that fails is not thanked for
        CollectableViewActivity view = open(vase);
        // Removing the collectable after the screen opened makes the report request fail. The test
        // expects an error message and a screen that stays open.
        server.remove(vase.getString("id"));
        view.findViewById(R.id.editBtn).performClick();
        choose("Report");
        alert("Nothing to report.");
        assertTrue(!view.isFinishing());
    }

    @Test
    public void commentsArePostedInlineAndOnTheCommentScreen() throws Exception {
        JSONObject vase = collectable(server.addUser("bo@example.com", "secret1", "Bo", "Tester"), "Blue Vase");
        CollectableViewActivity view = open(vase);
        view.findViewById(R.id.view_collectable_post_comment_button).performClick(); // empty: not sent
        text(view, R.id.view_collectable_write_comment_edit_text, "Lovely glaze");
        view.findViewById(R.id.view_collectable_post_comment_button).performClick();
        LinearLayout list = view.findViewById(R.id.lo_view_collectable_comment_list);
        await(() -> list.getChildCount() == 1);
        assertTrue(find(list, "Lovely glaze") != null);

        view.findViewById(R.id.view_collectable_comments_see_all).performClick();
        CommentViewActivity comments = follow(view, CommentViewActivity.class);
        text(comments, R.id.comment_view_comment_edit_text, "   ");
        comments.findViewById(R.id.comment_view_post_comment_button).performClick(); // blank: not sent
        text(comments, R.id.comment_view_comment_edit_text, "Which kiln?");
        comments.findViewById(R.id.comment_view_post_comment_button).performClick();
        ListView all = comments.findViewById(R.id.comment_view_comments_list_view);
        // One comment posted inline plus one from this screen makes two.
        await(() -> all.getAdapter().getCount() == 2);
        assertEquals(2, vase.getJSONArray("comments").length());
        assertEquals("Lovely glaze|Which kiln?", server.get(vase.getJSONArray("comments").getString(0)).getString("text")
                + "|" + server.get(vase.getJSONArray("comments").getString(1)).getString("text"));
    }

    @Test
    public void reddotsMarkAndUnmarkAndAreListed() throws Exception {
        String bo = server.addUser("bo@example.com", "secret1", "Bo", "Tester");
        JSONObject vase = collectable(bo, "Blue Vase");
        // Ten other users red-dot the vase first, so Ann's click takes the count from 10 to 11,
        // then 10, then 11.
        for (int i = 0; i < 10; i++) {
            server.reddot(server.addUser("fan" + i + "@example.com", "secret1", "Fan" + i, "Tester"), vase.getString("id"), true);
        }
        // An exhibition that Ann also red-dots, running from now to 86400 seconds later, puts a
        // second kind of item in her red-dot list. The collectables filter is therefore expected
        // to cut the list from 2 to 1.
        JSONObject show = server.add("Exhibition", "e_", new JSONObject().put("object_type", "Exhibition").put("title", "Delftware")
                .put("owner_id", bo).put("start_timestamp", CoboServer.now()).put("end_timestamp", CoboServer.now() + 86400));
        server.reddot(me, show.getString("id"), true);
        CollectableViewActivity view = open(vase);
        ReddotButton button = view.findViewById(R.id.collectable_red_dot);
        button.performClick();
        // Waiting for isEnabled as well as the count keeps the next click from landing before the
        // button takes input again.
        await(() -> vase.optInt("reddot_count") == 11 && button.isEnabled());
        assertEquals("11", button.getText().toString());
        button.performClick();
        await(() -> vase.optInt("reddot_count") == 10 && button.isEnabled());
        assertTrue(!button.isChecked());
        button.performClick();
        await(() -> vase.optInt("reddot_count") == 11 && button.isEnabled());

        view.findViewById(R.id.view_collectable_reddotters_see_all).performClick();
        ReddotterListActivity reddotters = follow(view, ReddotterListActivity.class);
        ListView users = reddotters.findViewById(R.id.user_listView);
        // The check needs only eight rows with Ann first, so the list is not required to hold all
        // eleven reddotters.
        await(() -> users.getAdapter() != null && users.getAdapter().getCount() >= 8);
        assertEquals("Ann Tester", ((User) users.getAdapter().getItem(0)).displayName);

        HomeTabbedActivity home = home();
        home.findViewById(R.id.button5).performClick();
        View reddots = home.findViewById(R.id.profile_red_dots_layout);
        // Waiting for a click listener avoids clicking the layout before one is attached.
        await(() -> reddots.hasOnClickListeners());
        reddots.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = home.findViewById(R.id.my_red_dot_list);
        await(() -> list.getAdapter().getCount() == 2);
        home.findViewById(R.id.my_reddot_radio_collectables).performClick();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(vase.getString("id"), ((Collectable) list.getAdapter().getItem(0)).id);
    }

    @Test
    public void aRedDotTheServerRefusesIsTakenBack() throws Exception {
        JSONObject vase = collectable(server.addUser("bo@example.com", "secret1", "Bo", "Tester"), "Blue Vase");
        CollectableViewActivity view = open(vase);
        ReddotButton button = view.findViewById(R.id.collectable_red_dot);
        // Removing the collectable before the click makes the server refuse the red dot. The count
        // is then expected back at 0, unchecked.
        server.remove(vase.getString("id"));
        button.performClick();
        await(button::isEnabled);
        assertEquals("0", button.getText().toString());
        assertTrue(!button.isChecked());
    }

    @Test
    public void collectionsArePagedAndSeeAllListsOne() throws Exception {
        // Seventeen collectables go to Ann's default collection, and COLLECTIONS_PAGE shelves are
        // added. That makes one more collection than a page holds, so the first page fills and
        // scrolling to the end loads the single remaining collection.
        for (int i = 0; i < 17; i++) collectable(me, "Piece " + i);
        for (int i = 0; i < Collectables.COLLECTIONS_PAGE; i++) server.collectables.collection(me, "Shelf " + i, null, 0);
        HomeTabbedActivity home = home();
        home.findViewById(R.id.button5).performClick();
        View collectables = home.findViewById(R.id.profile_collectable_layout);
        await(() -> collectables.hasOnClickListeners());
        collectables.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = home.findViewById(R.id.list_collection_listView);
        await(() -> list.getAdapter().getCount() == Collectables.COLLECTIONS_PAGE);
        list.setSelection(list.getAdapter().getCount() - 1);
        await(() -> list.getAdapter().getCount() == Collectables.COLLECTIONS_PAGE + 1); // the next page
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is the collection holding the 17 pieces, and its see-all button is expected to be
        // visible and to open all 17.
        View seeAll = list.getChildAt(0).findViewById(R.id.list_collectables_collection_see_all_button);
        assertEquals(View.VISIBLE, seeAll.getVisibility());
        seeAll.performClick();
        CollectionViewActivity collection = follow(home, CollectionViewActivity.class);
        ListView all = collection.findViewById(R.id.see_all_base_listview);
        await(() -> all.getAdapter() != null);
        assertEquals(17, all.getAdapter().getCount());
    }

    @Test
    public void thePhotoEditorStandInReturnsThePhotoUnchanged() throws Exception {
        HomeTabbedActivity home = home();
        CollectableEditActivity edit = newCollectable(home);
        // The photo editor is entered and left with no changes. The stored photo must then keep
        // the 64 by 48 size picture() draws.
        tap(edit, "Edit");
        answer(follow(edit, PhotoEditActivity.class), edit);
        text(edit, R.id.collectableName, "Blue Vase");
        tap(edit, "Publish");
        follow(edit, HomeTabbedActivity.class);
        await(() -> UploadManager.getInstance().uploadQueue.isEmpty());
        JSONObject photo = server.get(server.all("Collectable").get(0).getJSONArray("photo_ids").getString(0));
        assertEquals(64 + "x" + 48, photo.getInt("width") + "x" + photo.getInt("height"));
    }

    /** A collectable of this owner on the server, with a photo, an audio and a text note, and an audio story. */
    private JSONObject collectable(String owner, String title, String... tags) throws Exception {
        // The two notes get distinct positions so their bubbles are separate views. The audio note
        // carries the same encoded bytes as the story.
        JSONObject audioNote = new JSONObject().put("annotation_type", "Audio").put("content", "")
                .put("positionx", 0.25).put("positiony", 0.25).put("audio", SOUND);
        JSONObject textNote = new JSONObject().put("annotation_type", "Text").put("content", "A chip on the rim")
                .put("positionx", 0.75).put("positiony", 0.5);
        // photodata and audiodata carry base64 bytes, so the server has a photo file and an audio
        // file to serve.
        return server.collectables.create(owner, new JSONObject().put("title", title).put("creator", "Delft")
                .put("year", "1700").put("description", "Found at a fair.").put("privacy", 0)
                .put("tags", new JSONArray(Arrays.asList(tags))).put("photodata", jpeg()).put("audiodata", SOUND)
                .put("annotations", new JSONArray().put(audioNote).put(textNote)));
    }

    /**
     * Four bytes starting 0xff 0xfb, encoded as base64. The first byte is what the create test
     * checks in the uploaded audio.
     */
    private static final String SOUND = Base64.encodeToString(new byte[]{(byte) 0xff, (byte) 0xfb, 0, 0}, Base64.DEFAULT);

    private static Bitmap picture() {
        // A solid 64 by 48 bitmap. Both the JPEG seed and the camera capture use it, so the size
        // checks expect 64 by 48.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        return picture;
    }

    private static String jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** Opens the collectable's shared link: the app starts on it. */
    private CollectableViewActivity open(JSONObject collectable) throws Exception {
        HomeTabbedActivity home = launch(HomeTabbedActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(collectable.getString("url"))));
        CollectableViewActivity view = follow(home, CollectableViewActivity.class);
        // contentEquals compares the collectable's title with the TextView's CharSequence, so the
        // wait ends once the screen shows this collectable.
        await(() -> collectable.optString("title").contentEquals(((TextView) view.findViewById(R.id.collectableName)).getText()));
        return view;
    }

    private static String shown(Activity activity, int... ids) {
        StringBuilder text = new StringBuilder();
        // The separator is added only once the builder already holds text, so no leading |
        // appears.
        for (int id : ids) text.append(text.length() > 0 ? "|" : "").append(((TextView) activity.findViewById(id)).getText());
        return text.toString();
    }

    /** The alert with this message, once it is up. */
    private static AlertDialog alert(String message) {
        AlertDialog[] found = new AlertDialog[1];
        await(() -> {
            // The shown list can hold dismissed dialogs too, so isShowing filters them out; if
            // several match, the last one wins.
            for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && message.contentEquals(shadowOf((AlertDialog) dialog).getMessage())) found[0] = (AlertDialog) dialog;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Starts the app signed in, on the newsfeed. */
    private HomeTabbedActivity home() {
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        ListView feed = home.findViewById(R.id.newsfeed_listview);
        // A non-null adapter is the sign that the newsfeed is set up.
        await(() -> feed.getAdapter() != null);
        return home;
    }

    /** The system's media store, as far as the camera intent uses it: scanned files get a content address. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so takePicture can read it. A file's index in the list is the number at the end
         * of its content URI, and the list is never cleared here.
         */
        static final List<File> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Only path is used: it is recorded as a file, and the returned URI ends in its index, so
         * the first call gives .../file/0.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            files.add(new File(path));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
            return out;
        }
        /**
         * The app's use of the media store is served by call alone, so every other operation
         * returns null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The "+" tab opens the editor, in front of the home screen, and the camera. */
    private CollectableEditActivity newCollectable(HomeTabbedActivity home) throws Exception {
        home.findViewById(R.id.button3).performClick();
        CollectableEditActivity edit = follow(home, CollectableEditActivity.class);
        // Home is paused and stopped so it sits behind the editor in the same state it would reach
        // on a device.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(home);
        takePicture(edit);
        return edit;
    }

    /** The camera screen asks the system camera for a picture; the camera writes one and returns. */
    private void takePicture(Activity edit) throws Exception {
        CameraActivity camera = follow(edit, CameraActivity.class);
        // The camera screen's request is read from its shadow, so no real camera app is started.
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = picture();
        // the camera app writes the picture to the media store's file of that item
        try (OutputStream out = new FileOutputStream(MediaStoreProvider.files.get(Integer.parseInt(output.getLastPathSegment())))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK is returned with no data intent, because the picture is already in the file.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        answer(camera, edit);
    }

    /**
     * The text is set directly, with no key events, so text watchers still run but no keyboard
     * input is simulated.
     */
    private static void text(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the view that shows this text (for buttons the layout gives no id). */
    private static void tap(Activity activity, String text) {
        // The message names the missing text, so a failure shows which label could not be found.
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, view != null);
        clickable(view).performClick();
    }

}
