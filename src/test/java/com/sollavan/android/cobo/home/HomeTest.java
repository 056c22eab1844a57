package com.sollavan.android.cobo.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.activity.CameraActivity;
import com.sollavan.android.cobo.application.CoboApp;

import java.io.File;
import java.io.FileOutputStream;


import org.robolectric.shadows.ShadowActivity;
import org.robolectric.Robolectric;

/** Steps the home screen jobs share. */
abstract class HomeTest extends AppTest {

    /**
     * The story categories chosen on an earlier run, so the newsfeed doesn't first ask the story
     * site for its category list.
     */
    static void categoriesChosenEarlier() {
        CoboApp.getInstance().getCoboPrefs().edit()
                .putString("dossier_category", "[{\"id\":\"1\",\"name\":\"Art\",\"isSelected\":true}]").commit();
    }

    /** The fragment of that type the activity holds. */
    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits until the activity asks for a screen of that type (after a request answers); its intent. */
    static Intent asked(Activity from, Class<?> type) {
        await(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the screen of that type that the activity asks for, once it asks. */
    static <T extends Activity> T followWhenAsked(Activity from, Class<T> type) {
        return launch(type, asked(from, type));
    }

    /** The back key over a pushed fragment (Robolectric's back would finish the activity instead). */
    static void back(Activity activity) {
        activity.getFragmentManager().popBackStackImmediate();
    }

    /**
     * The media scanner a device has, which the platform asks when a file address goes to the
     * camera; here the file's own address serves as its media address.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Takes a picture with the camera an activity asked for, and hands the camera screen's result
     * back to that activity.
     */
    static void takePhoto(Activity from, int color) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        CameraActivity camera = launch(CameraActivity.class, asked.intent);
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent result = shadowOf(camera).getResultIntent();
        shadowOf(from).receiveResult(asked.intent, shadowOf(camera).getResultCode(), result);
    }
}
