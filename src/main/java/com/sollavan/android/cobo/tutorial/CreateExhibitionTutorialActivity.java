/*
 * Shows the create-exhibition tutorial overlay with images for the stored language, then closes
 * with a fade on a tap or the back key. onCreate reads the "language" preference and inflates the
 * English layout for "en" or the shared Chinese layout for "tc" and "sc". Every branch sets the
 * three illustration views (curatorial, edit, audio). Only the Chinese branches also look up and
 * fill three label ImageViews. The BlurBehind singleton is then applied with alpha 95 and a black
 * filter, and the root layout's click listener routes to onBackPressed.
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

public class CreateExhibitionTutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing preference falls back to an empty string, so equals is never called on null.
        final String lang = CoboApp.getInstance().getCoboPrefs().getString("language", "");

        if(lang.equals("en")){
            // The English branch sets only the three illustration images and looks up no label
            // ImageViews.
            setContentView(R.layout.activity_create_exhibition_tutorial);
            ImageView iv_create_exhibition_tutorial_curatorial = (ImageView) findViewById(R.id.iv_create_exhibition_tutorial_curatorial);
            ImageView iv_create_exhibition_tutorial_edit = (ImageView) findViewById(R.id.iv_create_exhibition_tutorial_edit);
            ImageView iv_create_exhibition_tutorial_audio = (ImageView) findViewById(R.id.iv_create_exhibition_tutorial_audio);

            // English uses the img_t04 drawables without a language suffix.
            iv_create_exhibition_tutorial_curatorial.setImageResource(R.drawable.img_t04_curatorial);
            iv_create_exhibition_tutorial_edit.setImageResource(R.drawable.img_t04_edit);
            iv_create_exhibition_tutorial_audio.setImageResource(R.drawable.img_t04_audio);
        }
        else if(lang.equals("tc")){
            // Traditional and simplified Chinese share this layout, so the same ids are found in
            // both branches.
            setContentView(R.layout.activity_create_exhibition_tutorial_chinese);
            ImageView iv_create_exhibition_tutorial_curatorial = (ImageView) findViewById(R.id.iv_create_exhibition_tutorial_curatorial);
            ImageView iv_create_exhibition_tutorial_edit = (ImageView) findViewById(R.id.iv_create_exhibition_tutorial_edit);
            ImageView iv_create_exhibition_tutorial_audio = (ImageView) findViewById(R.id.iv_create_exhibition_tutorial_audio);

            // Traditional Chinese illustrations use the img_t04_tc_ variants.
            iv_create_exhibition_tutorial_curatorial.setImageResource(R.drawable.img_t04_tc_curatorial);
            iv_create_exhibition_tutorial_edit.setImageResource(R.drawable.img_t04_tc_edit);
            iv_create_exhibition_tutorial_audio.setImageResource(R.drawable.img_t04_tc_audio);

            // These label views are filled only for the Chinese layouts, each from a drawable with
            // a _tc or _sc suffix.
            ImageView edit_exhibition_curatorial = (ImageView) findViewById(R.id.edit_exhibition_curatorial);
            ImageView edit_exhibition_edit_cover = (ImageView) findViewById(R.id.edit_exhibition_edit_cover);
            ImageView edit_exhibition_audio = (ImageView) findViewById(R.id.edit_exhibition_audio);

            edit_exhibition_curatorial.setImageResource(R.drawable.txt_t04_curatorial_tc);
            edit_exhibition_edit_cover.setImageResource(R.drawable.txt_t04_edit_tc);
            edit_exhibition_audio.setImageResource(R.drawable.txt_t04_audio_tc);
        }
        else if(lang.equals("sc")){
            // This mirrors the "tc" branch step for step, swapping in the simplified Chinese
            // drawables.
            setContentView(R.layout.activity_create_exhibition_tutorial_chinese);
            ImageView iv_create_exhibition_tutorial_curatorial = (ImageView) findViewById(R.id.iv_create_exhibition_tutorial_curatorial);
            ImageView iv_create_exhibition_tutorial_edit = (ImageView) findViewById(R.id.iv_create_exhibition_tutorial_edit);
            ImageView iv_create_exhibition_tutorial_audio = (ImageView) findViewById(R.id.iv_create_exhibition_tutorial_audio);

            // Simplified Chinese illustrations use the img_t04_sc_ variants.
            iv_create_exhibition_tutorial_curatorial.setImageResource(R.drawable.img_t04_sc_curatorial);
            iv_create_exhibition_tutorial_edit.setImageResource(R.drawable.img_t04_sc_edit);
            iv_create_exhibition_tutorial_audio.setImageResource(R.drawable.img_t04_sc_audio);

            ImageView edit_exhibition_curatorial = (ImageView) findViewById(R.id.edit_exhibition_curatorial);
            ImageView edit_exhibition_edit_cover = (ImageView) findViewById(R.id.edit_exhibition_edit_cover);
            ImageView edit_exhibition_audio = (ImageView) findViewById(R.id.edit_exhibition_audio);

            // Simplified Chinese labels for curatorial, edit cover and audio use the _sc suffix.
            edit_exhibition_curatorial.setImageResource(R.drawable.txt_t04_curatorial_sc);
            edit_exhibition_edit_cover.setImageResource(R.drawable.txt_t04_edit_sc);
            edit_exhibition_audio.setImageResource(R.drawable.txt_t04_audio_sc);
        }

        // The blur is set after the content view, with alpha 95 and a black filter colour.
        BlurBehind.getInstance()
                .withAlpha(95)
                .withFilterColor(Color.parseColor("#000000"))
                .setBackground(this);

        RelativeLayout lo_create_exhibition_tutorial = (RelativeLayout) findViewById(R.id.lo_create_exhibition_tutorial);

        // A tap anywhere on the overlay closes it the same way as the back key.
        lo_create_exhibition_tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // This follows super.onBackPressed() so the fade applies to the activity as it finishes.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
