/*
 * Drives the exhibition-creation screens end to end under Robolectric against a stub server,
 * clicking real views and checking what the server holds afterwards. Before each test a user is
 * signed in and 21 pieces are made, each with a photo in its own colour. The helpers are chained
 * in a fixed order: home opens the app, exhibitions opens the list, add starts creation, and
 * follow takes each next screen. Dialogs are answered through alert, choose and answer, and picks
 * idle the main looper so the screens settle between taps. Fresco's image memory is moved onto the
 * Java heap first, before any screen loads an image.
 */
package com.sollavan.android.cobo.exhibition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.memory.PooledByteBuffer;
import com.facebook.imagepipeline.memory.PooledByteBufferFactory;
import com.facebook.imagepipeline.memory.PooledByteBufferOutputStream;
import com.mobeta.android.dslv.DragSortListView;
import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.CollectableChooserActivity;
import com.sollavan.android.cobo.activity.ExhibitionCreateActivity;
import com.sollavan.android.cobo.activity.ExhibitionLaunchActivity;
import com.sollavan.android.cobo.activity.ExhibitionListActivity;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.activity.ExhibitionReorderCollectableActivity;
import com.sollavan.android.cobo.activity.ExhibitionSelectCoverActivity;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.Feed;
import com.sollavan.android.cobo.model.local.SelectableCollectable;
import com.sollavan.android.cobo.tutorial.CreateExhibitionTutorialActivity;
import com.sollavan.android.cobo.util.CurrentUserHelper;

import it.sephiroth.android.library.widget.HListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stub.cobo.CoboServer;

public class ExhibitionCreateTest extends AppTest {
    /**
     * Id of the signed-in user, set by signedIn; every piece and collection made here belongs to
     * it.
     */
    private String me;
    /**
     * Ids of the 21 pieces in creation order. Index 0 to 9 sit on the shelf and 10 to 20 in the
     * default collection; piece also reads its size to pick each photo's colour.
     */
    private final List<String> pieces = new ArrayList<>();

    @Before
    public void signedIn() throws Exception {
        // Runs before any screen is launched, so Fresco is already set up with heap buffers when
        // the first image loads.
        frescoOnTheHeap();
        CoboApp app = CoboApp.getInstance();
        me = signIn("ann@example.com", "Ann");
        // Marks the creation tutorial as already seen, so it doesn't open over the screens; the
        // tutorial test removes this key to get it back.
        app.getCoboPrefs().edit().putBoolean("ExhibitionCreateTutorial", true).commit();
        // the device's player can play any recording: here each lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // 21 pieces: 11 in the default collection, 10 on a shelf
        String shelf = server.collectables.collection(me, "Shelf", null, 0).getString("id");
        // Pieces 0 to 9 go on the shelf; pieces 10 to 20 get no collection and so land in the
        // default one.
        for (int i = 0; i < 21; i++) pieces.add(piece("Piece " + i, i < 10 ? shelf : null).getString("id"));
    }

    @Test
    public void createdAndLaunchedTheExhibitionIsOnTheServerInTheListsAndTheNewsfeed() throws Exception {
        // The home screen is kept so the newsfeed can be checked after the launch.
        HomeTabbedActivity home = home();
        ExhibitionCreateActivity create = add(exhibitions(home));
        CollectableChooserActivity chooser = follow(create, CollectableChooserActivity.class);
        GridView grid = grid(chooser);

        // one piece is too few
        pick(grid, 0);
        chooser.findViewById(R.id.done_collectable_chooser).performClick();
        // Dismisses the alert, so the 11 later picks continue from the single chosen piece.
        alert("Please choose at least 2 collectables");
        // all 11 of the default collection and 9 of the shelf are the most; the 21st is refused
        for (int i = 1; i < 11; i++) pick(grid, i);
        ListView collections = chooser.findViewById(R.id.collection_list_view);
        // Position 1 of the collection list is the shelf and position 0 the default collection;
        // the grid is refilled with the shelf's 10 pieces.
        collections.performItemClick(null, 1, 1);
        await(() -> grid.getAdapter().getCount() == 10);
        // 11 chosen plus 9 shelf pieces reaches 20, so the tenth shelf tap is the one refused.
        for (int i = 0; i < 10; i++) pick(grid, i);
        alert("You can choose at most 20 collectables");
        // back to three: the default collection's first, second and third
        for (int i = 0; i < 9; i++) pick(grid, i);
        collections.performItemClick(null, 0, 0);
        for (int i = 3; i < 11; i++) pick(grid, i);
        chooser.findViewById(R.id.done_collectable_chooser).performClick();
        answer(chooser, create);
        HListView chosen = create.findViewById(R.id.create_exhibition_pieces_listview);
        // The grid lists newest first, so positions 0, 1 and 2 are pieces 20, 19 and 18, chosen in
        // that order.
        assertEquals(3, chosen.getAdapter().getCount());

        // the cover: the third piece's photo
        create.findViewById(R.id.create_exhibition_edit_cover).performClick();
        ExhibitionSelectCoverActivity cover = follow(create, ExhibitionSelectCoverActivity.class);
        HListView covers = cover.findViewById(R.id.collectables_listview);
        // Position 2 of the cover list is the third chosen piece, piece 18.
        covers.performItemClick(null, 2, 2);
        cover.findViewById(R.id.done_select_cover).performClick();
        answer(cover, create);
        // the order: the first piece last
        create.findViewById(R.id.create_exhibition_change_order_button).performClick();
        ExhibitionReorderCollectableActivity reorder = follow(create, ExhibitionReorderCollectableActivity.class);
        ((DragSortListView) reorder.findViewById(R.id.collectable_list_view)).moveItem(0, 2);
        reorder.findViewById(R.id.done_reorder_collectable).performClick();
        answer(reorder, create);

        text(create, R.id.create_exhibition_title, "Blue and White");
        text(create, R.id.create_exhibition_curatorial_statement_text, "Delftware of three centuries.");
        text(create, R.id.create_exhibition_question_text, "Which one is the oldest?");
        record(create);

        create.findViewById(R.id.continue_create_exhibition).performClick();
        ExhibitionLaunchActivity launch = follow(create, ExhibitionLaunchActivity.class);
        assertEquals("Blue and White", text(launch, R.id.exhibition_title_textview));
        launch.findViewById(R.id.exhibiton_launch_button).performClick();
        // Publishing runs asynchronously, so the test waits for the launch screen to close before
        // it goes back to the creation screen.
        await(launch::isFinishing);
        answer(launch, create);
        assertTrue(create.isFinishing());

        JSONObject shown = server.all("Exhibition").get(0);
        assertEquals("Blue and White|Delftware of three centuries.|Which one is the oldest?", shown.getString("title") + "|"
                + shown.getString("cover_text") + "|" + server.get(shown.getString("question")).getString("text"));
        JSONArray items = shown.getJSONArray("items");
        // The three items are concatenated and compared in order, so this checks both which pieces
        // were chosen and the reordered sequence.
        assertEquals(pieces.get(19) + pieces.get(18) + pieces.get(20), server.get(items.getString(0)).getString("collectable_id")
                + server.get(items.getString(1)).getString("collectable_id") + server.get(items.getString(2)).getString("collectable_id"));
        // the cover is the third piece's photo, the statement's audio an MP3
        assertEquals(photo(pieces.get(18)).getString("dominant"), server.get(shown.getString("cover_photo_id")).getString("dominant"));
        // The stored file is looked up by the name at the end of the URL; an MPEG audio frame
        // begins with a 0xff sync byte.
        assertEquals(0xff, server.files.get(file(shown.getString("cover_audio")))[0] & 0xff);
        // The timestamp is in seconds, as the schedule test's division by 1000 shows; launching
        // now puts it within a minute of the server's clock.
        assertTrue(Math.abs(shown.getLong("start_timestamp") - CoboServer.now()) < 60);

        // it leads the newsfeed and the exhibition list
        ListView feed = home.findViewById(R.id.newsfeed_listview);
        // Rows before getHeaderViewsCount are headers, so the first real item sits at that index;
        // the wait holds until it is the new exhibition.
        await(() -> feed.getAdapter().getCount() > feed.getHeaderViewsCount()
                && ((Feed) feed.getAdapter().getItem(feed.getHeaderViewsCount())).targetObject instanceof Exhibition);
        assertEquals("Blue and White", ((Exhibition) ((Feed) feed.getAdapter().getItem(feed.getHeaderViewsCount())).targetObject).title);
        ExhibitionListActivity again = exhibitions(home);
        ListView exhibitions = again.findViewById(R.id.newsfeed_listview);
        await(() -> exhibitions.getAdapter() != null && exhibitions.getAdapter().getCount() > 0);
        assertEquals(shown.getString("id"), ((Feed) exhibitions.getAdapter().getItem(0)).targetId);
        // The child view just past the headers is the first row; its main view opens the
        // exhibition with the id as an extra.
        exhibitions.getChildAt(exhibitions.getHeaderViewsCount()).findViewById(R.id.main_view).performClick();
        assertEquals(shown.getString("id"), follow(again, ExhibitionViewActivity.class).getIntent().getStringExtra("id"));
    }

    /**
     * Sets a field's text directly; the two-argument text used in the assertions is a separate
     * overload that reads it back.
     */
    private static void text(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * A piece's first photo id is resolved to the server's photo record, which carries the
     * dominant value compared above.
     */
    private JSONObject photo(String collectable) throws Exception {
        return server.get(server.get(collectable).getJSONArray("photo_ids").getString(0));
    }

    /**
     * The server stores files under the last path segment, so "a/b/c.mp3" becomes "c.mp3"; a URL
     * with no slash is returned whole.
     */
    private static String file(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    @Test
    public void aLaunchThatCannotReadItsCoverOrItsRecordingIsToldAndCanBeTriedAgain() throws Exception {
        // the pieces' photos are not to be had from the server
        Map<String, byte[]> photos = new HashMap<>(server.files);
        server.files.clear();
        ExhibitionCreateActivity create = add(exhibitions(home()));
        twoPieces(create);
        text(create, R.id.create_exhibition_title, "Blue and White");
        record(create);
        create.findViewById(R.id.continue_create_exhibition).performClick();
        ExhibitionLaunchActivity launch = follow(create, ExhibitionLaunchActivity.class);
        launch.findViewById(R.id.exhibiton_launch_button).performClick();
        alert("Error publishing exhibition");

        // the photos back, and the recording gone from the device
        server.files.putAll(photos);
        // The recording's path is read from the activity's own field, since no view shows it.
        File recording = new File(ReflectionHelpers.<String>getField(create, "mAudioFileName"));
        byte[] sound = Files.readAllBytes(recording.toPath());
        recording.delete();
        launch.findViewById(R.id.exhibiton_launch_button).performClick();
        // The alert helper dismissed the first alert, so this wait matches only a newly shown one
        // for the second failure.
        alert("Error publishing exhibition");

        // Restoring the same bytes at the same path lets the third try succeed without recording
        // again.
        Files.write(recording.toPath(), sound);
        launch.findViewById(R.id.exhibiton_launch_button).performClick();
        await(launch::isFinishing);
        assertEquals("Blue and White", server.all("Exhibition").get(0).getString("title"));
    }

    @Test
    public void draftsKeptOnLeavingAreLoadedAsSavedOrDiscarded() throws Exception {
        ExhibitionListActivity list = exhibitions(home());
        // two pieces chosen, then the chooser left with "save as draft"
        ExhibitionCreateActivity create = add(list);
        CollectableChooserActivity chooser = follow(create, CollectableChooserActivity.class);
        GridView grid = grid(chooser);
        // Picking position 1 before position 0 gives them chosen orders 1 and 2, which loadDraft
        // checks back in that swapped form.
        pick(grid, 1);
        pick(grid, 0);
        chooser.findViewById(R.id.close_collectable_chooser).performClick();
        // Leaving the chooser brings up a prompt; saving keeps the draft and finishes the creation
        // screen.
        choose("Save as Draft");
        answer(chooser, create);
        assertTrue(create.isFinishing());

        // loaded: the chooser has them chosen; filled in, then the launch screen left with "save as draft"
        create = loadDraft(list);
        text(create, R.id.create_exhibition_title, "Kept");
        text(create, R.id.create_exhibition_curatorial_statement_text, "Two pieces.");
        text(create, R.id.create_exhibition_question_text, "Which?");
        record(create);
        create.findViewById(R.id.continue_create_exhibition).performClick();
        ExhibitionLaunchActivity launch = follow(create, ExhibitionLaunchActivity.class);
        launch.findViewById(R.id.exhibiton_exit_button).performClick();
        // The positive button of the exit prompt keeps the filled-in exhibition as the draft.
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(launch, create);
        assertTrue(create.isFinishing());

        // loaded again as saved, and scheduled to start later
        create = loadDraft(list);
        assertEquals("Kept|Two pieces.|Which?", text(create, R.id.create_exhibition_title) + "|"
                + text(create, R.id.create_exhibition_curatorial_statement_text) + "|" + text(create, R.id.create_exhibition_question_text));
        // The saved recording comes back with the draft, so its playback control is shown.
        assertEquals(View.VISIBLE, create.findViewById(R.id.create_exhibition_curatorial_statement_audio_playback).getVisibility());
        create.findViewById(R.id.continue_create_exhibition).performClick();
        launch = follow(create, ExhibitionLaunchActivity.class);
        launch.findViewById(R.id.exhibiton_schedule_launch_button).performClick();
        Dialog schedule = ShadowDialog.getLatestDialog();
        // Three days from now at 18:30; seconds and milliseconds stay at the current time's
        // values, which the 60-second tolerance below absorbs.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 3);
        start.set(Calendar.HOUR_OF_DAY, 18);
        start.set(Calendar.MINUTE, 30);
        ((DatePicker) schedule.findViewById(R.id.datePicker1)).updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH),
                start.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) schedule.findViewById(R.id.timePicker1)).setHour(18);
        ((TimePicker) schedule.findViewById(R.id.timePicker1)).setMinute(30);
        schedule.findViewById(R.id.launch_at_time_button).performClick();
        await(launch::isFinishing);
        JSONObject shown = server.all("Exhibition").get(0);
        assertEquals("Kept|Two pieces.", shown.getString("title") + "|" + shown.getString("cover_text"));
        assertEquals(2, shown.getJSONArray("items").length());
        assertTrue(shown.has("cover_audio"));
        // The expected start is in seconds, millisecond time divided by 1000, to match the
        // server's timestamp.
        assertTrue(Math.abs(shown.getLong("start_timestamp") - start.getTimeInMillis() / 1000) < 60);
        // Launching the draft removes it, so the add button won't offer it again.
        assertTrue(!Exhibition.hasDraft(list));

        // a draft discarded: the next one starts empty
        chooser = follow(add(list), CollectableChooserActivity.class);
        pick(grid(chooser), 0);
        chooser.findViewById(R.id.close_collectable_chooser).performClick();
        choose("Save as Draft");
        // With a draft kept, the add button asks first; the neutral button discards the draft.
        list.findViewById(R.id.iv_exhibition_list_add).performClick();
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(!Exhibition.hasDraft(list));
        // After the discard the list itself starts the creation screen, so follow is taken from
        // the list rather than from add.
        grid = grid(follow(follow(list, ExhibitionCreateActivity.class), CollectableChooserActivity.class));
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // An order of -1 marks a piece as unchosen, so none of the discarded draft's picks
            // carry over.
            assertEquals(-1, ((SelectableCollectable) grid.getAdapter().getItem(i)).mSelectedOrder);
        }
    }

    @Test
    public void thePreviewShowsTheUnsavedExhibitionWithItsExitButton() throws Exception {
        ExhibitionCreateActivity create = add(exhibitions(home()));
        twoPieces(create);
        text(create, R.id.create_exhibition_title, "Blue and White");
        text(create, R.id.create_exhibition_curatorial_statement_text, "Delftware of three centuries.");
        create.findViewById(R.id.continue_create_exhibition).performClick();
        ExhibitionLaunchActivity launch = follow(create, ExhibitionLaunchActivity.class);

        launch.findViewById(R.id.exhibiton_preview_button).performClick();
        ExhibitionViewActivity preview = follow(launch, ExhibitionViewActivity.class);
        // Idling lets the preview's posted work fill its title and curator views before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Blue and White|Curated by Ann Tester", text(preview, R.id.exhibition_title) + "|" + text(preview, R.id.curated_by));
        // Entering the exhibition reveals the preview's exit button, which then closes the
        // preview.
        preview.findViewById(R.id.enter_exhibition_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View exit = preview.findViewById(R.id.exhibition_preview_exit_button);
        assertEquals(View.VISIBLE, exit.getVisibility());
        exit.performClick();
        assertTrue(preview.isFinishing());
        // A preview only shows the unsaved exhibition; nothing is posted to the server.
        assertTrue(server.all("Exhibition").isEmpty());
    }

    @Test
    public void theFirstExhibitionShowsItsTutorialOnceInTheChosenLanguage() throws Exception {
        // Simplified Chinese chosen earlier
        server.accounts.settings.get(me).put("language", "sc");
        // With the seen-flag removed, the first creation opens the tutorial, and the tutorial sets
        // the flag again for the second pass.
        CoboApp.getInstance().getCoboPrefs().edit().remove("ExhibitionCreateTutorial").commit();
        ExhibitionListActivity list = exhibitions(home());
        for (int time = 0; time < 2; time++) {
            ExhibitionCreateActivity create = add(list);
            twoPieces(create);
            // Time moves on a second, so a tutorial that opens after a delay would have started by
            // the time of the check on the second pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (time == 1) {
                // On the second pass no activity is started, so the tutorial appears only once.
                assertNull(shadowOf(create).getNextStartedActivity());
                break;
            }
            await(() -> shadowOf(create).peekNextStartedActivity() != null);
            Activity tutorial = follow(create, CreateExhibitionTutorialActivity.class);
            assertTrue(tutorial.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
            ImageView words = tutorial.findViewById(R.id.edit_exhibition_curatorial);
            // The text image is the one for the chosen language, the resource ending in _sc, which
            // ties the account setting to the tutorial.
            assertEquals(R.drawable.txt_t04_curatorial_sc, shadowOf(words.getDrawable()).getCreatedFromResId());
            tutorial.findViewById(R.id.lo_create_exhibition_tutorial).performClick();
            assertTrue(tutorial.isFinishing());
        }
    }

    @Test
    public void aPickedStatementVideoGoesToFFmpegWhoseFailureIsTold() throws Exception {
        // an x86 device: on ARM the library asks the CPU through its own native code
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        // One provider class serves both authorities; its query tells them apart by the URI's
        // authority.
        Robolectric.setupContentProvider(VideoStore.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(VideoStore.class, "com.example.files");
        ExhibitionCreateActivity create = add(exhibitions(home()));
        twoPieces(create);

        create.findViewById(R.id.create_exhibition_curatorial_statement_av_button).performClick();
        View pickVideo = create.findViewById(R.id.av_panel_pick_video);
        assertTrue(pickVideo.isShown());
        pickVideo.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(create).getNextStartedActivityForResult();
        // The pick asks the system for any video content and waits for a result, which is
        // delivered by hand below.
        assertEquals(Intent.ACTION_GET_CONTENT + " video/*", picker.intent.getAction() + " " + picker.intent.getType());
        // Media id 42 is the only id the stub store answers with a document id and a file path.
        shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/42")));
        // FFmpeg's binary is not here to run: the trim fails, and the user is told
        alert("FFmpeg");
        // a video from another app's files, which the media store does not hold, is told the same way
        pickVideo.performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.files/clip.mp4")));
        alert("FFmpeg");
        // and no video is kept for the statement
        create.findViewById(R.id.av_panel_save_button).performClick();
        // The video playback stays gone after saving, since neither pick produced a video.
        assertEquals(View.GONE, create.findViewById(R.id.create_exhibition_curatorial_statement_video_playback).getVisibility());
    }

    @Test
    public void aDraftsPieceFromACollectionOnALaterPageComesBackChosen() throws Exception {
        // ten newer collections put the shelf on the chooser's second page; a draft kept earlier starts with its piece
        for (int i = 0; i < 10; i++) piece("Box piece " + i, server.collectables.collection(me, "Box " + i, null, 0).getString("id"));
        // The draft is saved straight to the device before the list opens, so the add button finds
        // it and asks.
        Exhibition draft = new Exhibition();
        draft.collectableIds.add(pieces.get(9));
        draft.collectableIds.add(pieces.get(20));
        // Piece 9 is on the shelf and piece 20 in the default collection, so one chosen piece lies
        // outside the first page of collections.
        draft.saveAsDraft(RuntimeEnvironment.getApplication());
        ExhibitionListActivity list = exhibitions(home());
        list.findViewById(R.id.iv_exhibition_list_add).performClick();
        // The positive button loads the kept draft, as it does in loadDraft.
        answer(DialogInterface.BUTTON_POSITIVE);
        ExhibitionCreateActivity create = follow(list, ExhibitionCreateActivity.class);
        CollectableChooserActivity chooser = follow(create, CollectableChooserActivity.class);
        ListView collections = chooser.findViewById(R.id.collection_list_view);
        await(() -> collections.getAdapter().getCount() == 12); // the shelf, fetched with the draft's piece
        chooser.findViewById(R.id.done_collectable_chooser).performClick();
        answer(chooser, create);
        HListView chosen = create.findViewById(R.id.create_exhibition_pieces_listview);
        assertEquals(2, chosen.getAdapter().getCount());
        // The draft's first id comes first in the chosen list, so the shelf piece keeps its place
        // in the order.
        assertEquals(pieces.get(9), ((Collectable) chosen.getAdapter().getItem(0)).id);
    }

    /** The add button with a draft kept, answered "load": the chooser has its two pieces chosen. */
    private static ExhibitionCreateActivity loadDraft(ExhibitionListActivity list) {
        list.findViewById(R.id.iv_exhibition_list_add).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        ExhibitionCreateActivity create = follow(list, ExhibitionCreateActivity.class);
        CollectableChooserActivity chooser = follow(create, CollectableChooserActivity.class);
        GridView grid = grid(chooser);
        // The draft test picked grid item 1 first and item 0 second, so item 0 has order 2 and
        // item 1 order 1.
        assertEquals(2, ((SelectableCollectable) grid.getAdapter().getItem(0)).mSelectedOrder);
        assertEquals(1, ((SelectableCollectable) grid.getAdapter().getItem(1)).mSelectedOrder);
        chooser.findViewById(R.id.done_collectable_chooser).performClick();
        answer(chooser, create);
        return create;
    }

    private static ExhibitionCreateActivity add(ExhibitionListActivity list) {
        // With no draft kept, the click opens creation directly; when a draft exists, a prompt
        // comes up instead.
        list.findViewById(R.id.iv_exhibition_list_add).performClick();
        return follow(list, ExhibitionCreateActivity.class);
    }

    /** The chooser's grid, once the default collection's 11 pieces are in. */
    private static GridView grid(CollectableChooserActivity chooser) {
        GridView grid = chooser.findViewById(R.id.collectable_grid_view);
        // 11 is the default collection's size, pieces 10 to 20; the grid is only usable once all
        // of them are loaded.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 11);
        return grid;
    }

    /** Chooses the default collection's first two pieces. */
    private static void twoPieces(ExhibitionCreateActivity create) {
        CollectableChooserActivity chooser = follow(create, CollectableChooserActivity.class);
        GridView grid = grid(chooser);
        pick(grid, 0);
        pick(grid, 1);
        chooser.findViewById(R.id.done_collectable_chooser).performClick();
        answer(chooser, create);
    }

    /** Records the statement's audio: held, then saved. */
    private static void record(ExhibitionCreateActivity create) throws Exception {
        create.findViewById(R.id.create_exhibition_curatorial_statement_av_button).performClick();
        // hold is given the recorder's button, so the recording is made while the button is held
        // down.
        hold(create.findViewById(R.id.cobo_audio_recorder).findViewById(R.id.play_audio_button));
        // Saving the panel attaches the recording to the statement; the launch and draft checks
        // need it there.
        create.findViewById(R.id.av_panel_save_button).performClick();
    }

    /** Taps a piece in the chooser's grid. */
    private static void pick(GridView grid, int position) {
        // The view argument is null and the id equals the position; the adapter position picks the
        // piece.
        grid.performItemClick(null, position, position);
        // Idling runs the work the tap posted, so the next tap or check sees the updated
        // selection.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app signed in; the side menu's exhibitions entry opens the exhibition list. */
    private HomeTabbedActivity home() {
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        // Waits until the signed-in user has loaded, which later screens need.
        await(() -> CurrentUserHelper.getInstance().getCurrentUser() != null);
        // Every activity the home screen starts on its own is taken off the queue, so the next one
        // is the one a test click starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the beacon switch page and the like
        }
        return home;
    }

    private static ExhibitionListActivity exhibitions(HomeTabbedActivity home) {
        ((ListView) home.findViewById(R.id.left_drawer_upper_list_view)).performItemClick(null, 0, 0);
        return follow(home, ExhibitionListActivity.class);
    }

    /** The alert with this title, once it is up; it is dismissed. */
    private static void alert(String title) {
        await(() -> {
            // Every shown dialog is scanned, not just the latest, so an alert under another dialog
            // is still found.
            for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
                // Only a showing dialog matches; a dismissed alert with the same title can't
                // satisfy a later call, which lets one test expect the same error twice.
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                    dialog.dismiss();
                    return true;
                }
            }
            return false;
        });
    }

    /** Answers the dialog shown last with this button. */
    private static void answer(int button) {
        // Uses whatever alert dialog was shown most recently, so it must be called right after the
        // click that shows the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system's media store as far as a picked video goes: its document id and its file, for
     * video 42 alone; and another app's files, which give a name and a size.
     */
    public static class VideoStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Other authorities get a one-row name-and-size cursor whatever the query; the media store
         * gets a document id and a file path.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                MatrixCursor file = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                file.addRow(new Object[]{"clip.mp4", 1000});
                return file;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"document_id", MediaStore.Video.Media.DATA});
            // No selection arguments, or a first argument of "42", gives the row for video 42; any
            // other id gives an empty cursor.
            if (a == null || a[0].equals("42")) cursor.addRow(new Object[]{"video:42", "/sdcard/DCIM/clip.mp4"});
            return cursor;
        }
        /**
         * Every URI reports as an MP4 video, matching the picked clip.
         */
        @Override public String getType(Uri uri) { return "video/mp4"; }
        /**
         * Writes are not supported: nothing is inserted, deleted or updated.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Fresco's native image memory and resizing can't be had under Robolectric: its memory is on
     * the Java heap here, and it does not resize.
     */
    static void frescoOnTheHeap() {
        CoboApp app = CoboApp.getInstance();
        // Only the byte-buffer factory is replaced; the rest of the pool configuration stays at
        // its defaults.
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setPoolFactory(new PoolFactory(PoolConfig.newBuilder().build()) {
            @Override
            public PooledByteBufferFactory getPooledByteBufferFactory() {
                return new HeapBuffers();
            }
        }).setResizeAndRotateEnabledForNetwork(false).build());
    }

    /** Fresco's image memory on the Java heap: its native memory can't be had under Robolectric. */
    static class HeapBuffers implements PooledByteBufferFactory {
        /**
         * Wraps its array without copying it; closing only sets a flag, so the bytes stay readable
         * after close.
         */
        static class Buffer implements PooledByteBuffer {
            final byte[] bytes;
            boolean closed;

            Buffer(byte[] bytes) {
                this.bytes = bytes;
            }

            @Override public int size() { return bytes.length; }
            @Override public byte read(int offset) { return bytes[offset]; }
            /**
             * Copies n bytes from offset into the destination starting at at; out-of-range values
             * throw from System.arraycopy.
             */
            @Override public void read(int offset, byte[] to, int at, int n) { System.arraycopy(bytes, offset, to, at, n); }
            /**
             * No native memory backs these buffers, so there is no pointer to give.
             */
            @Override public long getNativePtr() { throw new UnsupportedOperationException(); }
            @Override public void close() { closed = true; }
            @Override public boolean isClosed() { return closed; }
        }

        /**
         * Collects written bytes in memory; toByteBuffer takes a copy of what has been written so
         * far, so later writes don't change a buffer already handed out.
         */
        static class Out extends PooledByteBufferOutputStream {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();

            @Override public void write(int b) { out.write(b); }
            @Override public void write(byte[] b, int at, int n) { out.write(b, at, n); }
            @Override public PooledByteBuffer toByteBuffer() { return new Buffer(out.toByteArray()); }
            @Override public int size() { return out.size(); }
        }

        /**
         * A new array is zero-filled, so the buffer starts as size zero bytes.
         */
        @Override public PooledByteBuffer newByteBuffer(int size) { return new Buffer(new byte[size]); }
        @Override public PooledByteBuffer newByteBuffer(InputStream in) throws IOException { return new Buffer(in.readAllBytes()); }
        /**
         * The array is cloned, so later changes to the caller's array don't reach the buffer.
         */
        @Override public PooledByteBuffer newByteBuffer(byte[] bytes) { return new Buffer(bytes.clone()); }
        /**
         * The size hint is ignored; the whole stream is read either way.
         */
        @Override public PooledByteBuffer newByteBuffer(InputStream in, int size) throws IOException { return newByteBuffer(in); }
        @Override public PooledByteBufferOutputStream newOutputStream() { return new Out(); }
        /**
         * The size hint is ignored, since the in-memory stream grows as needed.
         */
        @Override public PooledByteBufferOutputStream newOutputStream(int size) { return new Out(); }
    }

    /** A piece of mine on the server, with a photo of its own colour. */
    private JSONObject piece(String title, String collection) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Red rises by 0x0c per piece already made: piece 0 is 0xff0066cc, piece 1 0xff0c66cc,
        // piece 20 0xfff066cc. The ten box pieces are all made after 21 pieces, so all ten share
        // 0xfffc66cc.
        picture.eraseColor(0xff0066cc + pieces.size() * 0x0c0000);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        JSONObject body = new JSONObject().put("title", title).put("photodata", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
        // Without a collection the body has no collections key, and the piece lands in the default
        // collection.
        if (collection != null) body.put("collections", new JSONArray().put(collection));
        return server.collectables.create(me, body);
    }
}
