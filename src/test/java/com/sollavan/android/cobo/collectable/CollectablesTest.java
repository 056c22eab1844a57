package com.sollavan.android.cobo.collectable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.AddTagActivity;
import com.sollavan.android.cobo.activity.AnnotationActivity;
import com.sollavan.android.cobo.activity.CameraActivity;
import com.sollavan.android.cobo.activity.CollectableEditActivity;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.util.UploadUnit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.cobo.CoboServer;

public class CollectablesTest extends AppTest {

    private String me;

    @Before
    public void signedIn() throws Exception {
        me = signIn("ann@example.com", "Ann");
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // the device's player can play any recording or download: here each lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        CoboApp.getInstance().getCoboPrefs().edit().putBoolean("CollectableEditTutorial", true)
                .putBoolean("AnnotationTutorial", true).commit();
        // TODO stop-gap until the newsfeed's own endpoints are merged
        server.route("GET", "/wp/category_list/", req -> new CoboServer.Reply().put("ids", new JSONArray())
                .put("supp", new JSONObject()));
        server.route("GET", "/api/collector/newnewsfeed/", req -> new CoboServer.Reply().put("feeds", new JSONArray())
                .put("supp", new JSONObject().put("next_reference", JSONObject.NULL)));
    }

    @Test
    public void createPublishesTheCollectableWithAllItsParts() throws Exception {
        server.collectables.create(server.addUser("bo@example.com", "secret1", "Bo", "Tester"),
                new JSONObject().put("title", "Jar").put("tags", new JSONArray().put("ceramics")));
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        ListView feed = home.findViewById(R.id.newsfeed_listview);
        await(() -> feed.getAdapter() != null);
        home.findViewById(R.id.button3).performClick();
        CollectableEditActivity edit = follow(home, CollectableEditActivity.class);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(home);
        takePicture(edit);

        text(edit, R.id.collectableName, "Blue Vase");
        text(edit, R.id.collectableArtist, "Delft");
        text(edit, R.id.collectableYear, "1700");
        text(edit, R.id.collectable_story_text, "Found at a fair.");

        // a collection created on the spot, then chosen
        ListView collections = edit.findViewById(R.id.collection_edit_list);
        await(() -> collections.getAdapter().getCount() == 1);
        edit.findViewById(R.id.choose_collection_button).performClick();
        edit.findViewById(R.id.collectable_edit_pre_add_create_collection_text_view).performClick();
        text(edit, R.id.collectable_edit_create_collection_name_edit_text, "Ceramics");
        edit.findViewById(R.id.collectable_edit_create_collection_name_submit_button).performClick();
        await(() -> collections.getAdapter().getCount() == 2);
        edit.findViewById(R.id.choose_collection_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        collections.performItemClick(collections.getChildAt(0), 0, 0);

        // tags: one from the suggestions, one typed
        edit.findViewById(R.id.collectable_input_tag).performClick();
        AddTagActivity tags = follow(edit, AddTagActivity.class);
        EditText tagText = tags.findViewById(R.id.add_tag_edit_text);
        tagText.setText("cer");
        ListView suggestions = tags.findViewById(R.id.suggest_tag_list);
        await(() -> suggestions.getAdapter().getCount() == 1);
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        tagText.append("vase");
        tags.findViewById(R.id.continue_add_tag).performClick();
        answer(tags, edit);

        // the audio story, held to record
        edit.findViewById(R.id.story_av_button).performClick();
        View hold = edit.findViewById(R.id.cobo_audio_recorder).findViewById(R.id.play_audio_button);
        touch(hold, MotionEvent.ACTION_DOWN);
        Thread.sleep(200);
        touch(hold, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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
        await(() -> server.all("Collectable").size() == 2);

        JSONObject c = server.all("Collectable").get(1);
        assertEquals("Blue Vase|Delft|1700|Found at a fair.|[\"ceramics\",\"vase\"]", c.getString("title") + "|"
                + c.getString("creator") + "|" + c.getString("year") + "|" + c.getString("description") + "|" + c.get("hashtags"));
        JSONObject collection = server.get(c.getJSONArray("collections").getString(0));
        assertEquals("Ceramics", collection.getString("title"));
        assertEquals(c.getString("id"), collection.getJSONArray("collectables").getString(0));
        JSONObject photo = server.get(c.getJSONArray("photo_ids").getString(0));
        assertEquals(64, photo.getInt("width"));
        assertTrue(file(photo.getString("url")).length > 0);
        JSONObject annotation = server.get(photo.getJSONArray("annotations").getString(0));
        assertEquals("Text:A chip on the rim", annotation.getString("annotation_type") + ":" + annotation.getString("content"));
        byte[] audio = file(server.get(c.getString("audio_story_id")).getString("url"));
        assertEquals(0xff, audio[0] & 0xff); // an MP3 frame
        assertEquals(1, server.get(me).getInt("num_of_Collectables"));
        JSONObject event = server.events.get(server.events.size() - 1);
        assertEquals("publish_action " + c.getString("id"), event.getString("action") + " " + event.getString("target_id"));
    }

    private byte[] file(String url) {
        return server.files.get(url.substring(url.lastIndexOf('/') + 1));
    }

    /** The system's media store, as far as the camera intent uses it: scanned files get a content address. */
    public static class MediaStoreProvider extends ContentProvider {
        static final List<File> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String path, Bundle extras) {
            files.add(new File(path));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
            return out;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The camera screen asks the system camera for a picture; the camera writes one and returns. */
    private void takePicture(Activity edit) throws Exception {
        CameraActivity camera = follow(edit, CameraActivity.class);
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        // the camera app writes the picture to the media store's file of that item
        try (OutputStream out = new FileOutputStream(MediaStoreProvider.files.get(Integer.parseInt(output.getLastPathSegment())))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        answer(camera, edit);
    }

    /** Hands the result of a screen that finished to the screen that started it. */
    private static void answer(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void text(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** Taps the view that shows this text (for buttons the layout gives no id). */
    private static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, view != null);
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
