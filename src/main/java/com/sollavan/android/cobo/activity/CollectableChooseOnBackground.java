package com.sollavan.android.cobo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The collectable chooser in single mode, for picking a profile background. Returns the chosen
 * collectable's image URL under "SELECTED_IMAGE_PATH".
 */
public class CollectableChooseOnBackground extends CollectableChooserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        singleMode = true;
    }

    /**
     * With nothing chosen the chooser's own minimum alert is shown.
     */
    @Override
    public void finishCollectableChooser(View view) {
        if (mSelectedCollectables.isEmpty()) {
            super.finishCollectableChooser(view);
            return;
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SELECTED_IMAGE_PATH", mSelectedCollectables.get(0).mCollectable.getTargetImageURL());
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
