/*
 * Shows the annotation tutorial as an overlay above a blurred background and dismisses it with a
 * fade. onCreate reads the "language" preference from CoboApp and inflates either the English
 * layout or the shared Chinese one. It then fills the two label ImageViews with drawables for that
 * language and wires a tap anywhere on the root layout to onBackPressed. Because both tapping and
 * the back key go through onBackPressed, each way of closing uses the same fade.
 */
package com.sollavan.android.cobo.tutorial;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.util.blur.BlurBehind;

public class AnnotationTutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Here the BlurBehind singleton is set up with alpha 95 and a black filter before any
        // content view is set.
        BlurBehind.getInstance()
                .withAlpha(95)
                .withFilterColor(Color.parseColor("#000000"))
                .setBackground(this);

        // A missing preference falls back to an empty string, so the equals calls below never run
        // on null.
        final String lang = CoboApp.getInstance().getCoboPrefs().getString("language", "");

        // English gets its own layout, and the two label images use the _eng drawables.
        if(lang.equals("en")){
            setContentView(R.layout.activity_annotation_tutorial);
            ImageView annotation_add = (ImageView) findViewById(R.id.annotation_add);
            ImageView annotation_annotation = (ImageView) findViewById(R.id.annotation_annotation);

            annotation_add.setImageResource(R.drawable.txt_t08_add_eng);
            annotation_annotation.setImageResource(R.drawable.txt_t08_annotation_eng);
        }
        else if(lang.equals("tc")){
            // Traditional and simplified Chinese share one layout and differ only in the _tc or
            // _sc drawables set below.
            setContentView(R.layout.activity_annotation_tutorial_chinese);
            ImageView annotation_add = (ImageView) findViewById(R.id.annotation_add);
            ImageView annotation_annotation = (ImageView) findViewById(R.id.annotation_annotation);

            annotation_add.setImageResource(R.drawable.txt_t08_add_tc);
            annotation_annotation.setImageResource(R.drawable.txt_t08_annotation_tc);
        }
        else if(lang.equals("sc")){
            setContentView(R.layout.activity_annotation_tutorial_chinese);
            ImageView annotation_add = (ImageView) findViewById(R.id.annotation_add);
            ImageView annotation_annotation = (ImageView) findViewById(R.id.annotation_annotation);

            annotation_add.setImageResource(R.drawable.txt_t08_add_sc);
            annotation_annotation.setImageResource(R.drawable.txt_t08_annotation_sc);
        }

        RelativeLayout lo_annotation_tutorial = (RelativeLayout) findViewById(R.id.lo_annotation_tutorial);

        // Tapping anywhere on the overlay closes it the same way as the back key.
        lo_annotation_tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // This runs after super.onBackPressed() finishes the activity, so the fade replaces the
        // default exit animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
