package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Takes one picture with the system camera into a new file and returns that file's path under
 * "SELECTED_IMAGE_PATH". Cancelling the camera cancels this screen.
 */
public class CameraActivity extends Activity {

    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int CAPTURE_IMAGE = 100;
    private static final String OUTPUT_PATH = "output_path";

    private String mOutputPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The path is kept across a restart while the camera is in front.
        if (savedInstanceState != null) {
            mOutputPath = savedInstanceState.getString(OUTPUT_PATH);
            return;
        }

        File file = getOutputMediaFile(MEDIA_TYPE_IMAGE, this);
        mOutputPath = file.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, CAPTURE_IMAGE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(OUTPUT_PATH, mOutputPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("SELECTED_IMAGE_PATH", mOutputPath);
            returnIntent.putExtra("bitmap-changed", true);
            setResult(RESULT_OK, returnIntent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The app's picture folder on external storage, created if missing.
     */
    public static String getOutputPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * A new file in getOutputPath named by the current time, e.g. "IMG_1454250301000.jpg"; null
     * for any type other than MEDIA_TYPE_IMAGE.
     */
    public static File getOutputMediaFile(int type, Context context) {
        if (type != MEDIA_TYPE_IMAGE) {
            return null;
        }
        return new File(getOutputPath(context), "IMG_" + System.currentTimeMillis() + ".jpg");
    }
}
