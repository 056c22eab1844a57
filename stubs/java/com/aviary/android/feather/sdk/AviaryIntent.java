package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels;

/**
 * Stand-in for the Aviary photo-editor SDK's intents. There is no editor here: the editor intent
 * opens PhotoEditActivity, which hands the photo back unchanged; the init intent starts
 * InitService, which has nothing to set up. Output format, size and quality are taken and
 * not used, since nothing is re-encoded.
 */
public class AviaryIntent {

    static final String EXTRA_OUTPUT = "output";

    public static Intent createCdsInitIntent(Context context) {
        return new Intent(context, InitService.class);
    }

    public static class Builder {
        private final Intent mIntent;

        public Builder(Activity activity) {
            mIntent = new Intent(activity, PhotoEditActivity.class);
        }

        public Builder setData(Uri input) {
            mIntent.setData(input);
            return this;
        }

        public Builder withOutput(Uri output) {
            mIntent.putExtra(EXTRA_OUTPUT, output);
            return this;
        }

        public Builder withOutputFormat(Bitmap.CompressFormat format) {
            return this;
        }

        public Builder withOutputSize(MegaPixels size) {
            return this;
        }

        public Builder withOutputQuality(int quality) {
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }
}
