package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the Aviary photo editor's screen: returns the input photo unchanged. When the
 * output is another file, the input (a file path or file: uri) is copied there. The result is
 * RESULT_OK with the output uri as data and "bitmap-changed" false, or RESULT_CANCELED if the
 * copy fails.
 */
public class PhotoEditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri input = getIntent().getData();
        Uri output = getIntent().getParcelableExtra(AviaryIntent.EXTRA_OUTPUT);
        if (output == null) {
            output = input;
        }
        try {
            if (input != null && !input.equals(output)) {
                FileUtils.copyFile(new File(input.getPath()), new File(output.getPath()));
            }
            setResult(RESULT_OK, new Intent().setData(output).putExtra("bitmap-changed", false));
        } catch (IOException e) {
            Log.w("PhotoEditActivity", "cannot copy " + input + " to " + output, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
