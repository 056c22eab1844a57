/*
 * Shows the create-collectible tutorial overlay and fills it with images for the language stored
 * in the app preferences. onCreate reads "language" and chooses the English layout for "en" or the
 * shared Chinese layout for "tc" and "sc". Each branch looks up the same six ImageView ids: three
 * illustration views (story, audio, annotation) and three text-label views. It sets all six from
 * drawables for that language. After the content is set, the BlurBehind singleton is applied with
 * alpha 95 and a black filter, and a tap on the root layout leaves through onBackPressed with a
 * fade.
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

public class CreateCollectibleTutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing preference falls back to an empty string, so the comparisons below are made on
        // a non-null value.
        final String lang = CoboApp.getInstance().getCoboPrefs().getString("language", "");

        if(lang.equals("en")){
            setContentView(R.layout.activity_create_collectible_tutorial);
            ImageView iv_create_collectible_story = (ImageView) findViewById(R.id.iv_create_collectible_story);
            ImageView iv_create_collectible_tutorial_audio = (ImageView) findViewById(R.id.iv_create_collectible_tutorial_audio);
            ImageView iv_create_collectible_tutorial_annotation = (ImageView) findViewById(R.id.iv_create_collectible_tutorial_annotation);

            // English illustrations use the img_t07 drawables without a language suffix, while the
            // Chinese branches use the _tc_ and _sc_ variants.
            iv_create_collectible_story.setImageResource(R.drawable.img_t07_story);
            iv_create_collectible_tutorial_audio.setImageResource(R.drawable.img_t07_audio);
            iv_create_collectible_tutorial_annotation.setImageResource(R.drawable.img_t07_annotation);

            ImageView create_collectible_story = (ImageView) findViewById(R.id.create_collectible_story);
            ImageView create_collectible_audio = (ImageView) findViewById(R.id.create_collectible_audio);
            ImageView create_collectible_annotation = (ImageView) findViewById(R.id.create_collectible_annotation);

            // The label images carry the wording, so each language needs its own drawable for
            // story, audio and annotation.
            create_collectible_story.setImageResource(R.drawable.txt_t07_story_eng);
            create_collectible_audio.setImageResource(R.drawable.txt_t07_audio_eng);
            create_collectible_annotation.setImageResource(R.drawable.txt_t07_annotation_eng);
        }
        else if(lang.equals("tc")){
            // "tc" and "sc" inflate the same Chinese layout, so the view ids match and only the
            // drawables differ.
            setContentView(R.layout.activity_create_collectible_tutorial_chinese);
            ImageView iv_create_collectible_story = (ImageView) findViewById(R.id.iv_create_collectible_story);
            ImageView iv_create_collectible_tutorial_audio = (ImageView) findViewById(R.id.iv_create_collectible_tutorial_audio);
            ImageView iv_create_collectible_tutorial_annotation = (ImageView) findViewById(R.id.iv_create_collectible_tutorial_annotation);

            // Traditional Chinese illustrations use the img_t07_tc_ drawables.
            iv_create_collectible_story.setImageResource(R.drawable.img_t07_tc_story);
            iv_create_collectible_tutorial_audio.setImageResource(R.drawable.img_t07_tc_audio);
            iv_create_collectible_tutorial_annotation.setImageResource(R.drawable.img_t07_tc_annotation);

            ImageView create_collectible_story = (ImageView) findViewById(R.id.create_collectible_story);
            ImageView create_collectible_audio = (ImageView) findViewById(R.id.create_collectible_audio);
            ImageView create_collectible_annotation = (ImageView) findViewById(R.id.create_collectible_annotation);

            // Traditional Chinese labels use the _tc suffix.
            create_collectible_story.setImageResource(R.drawable.txt_t07_story_tc);
            create_collectible_audio.setImageResource(R.drawable.txt_t07_audio_tc);
            create_collectible_annotation.setImageResource(R.drawable.txt_t07_annotation_tc);
        }
        else if(lang.equals("sc")){
            // This repeats the "tc" steps with the same layout and ids, swapping in the simplified
            // Chinese drawables.
            setContentView(R.layout.activity_create_collectible_tutorial_chinese);
            ImageView iv_create_collectible_story = (ImageView) findViewById(R.id.iv_create_collectible_story);
            ImageView iv_create_collectible_tutorial_audio = (ImageView) findViewById(R.id.iv_create_collectible_tutorial_audio);
            ImageView iv_create_collectible_tutorial_annotation = (ImageView) findViewById(R.id.iv_create_collectible_tutorial_annotation);

            // Simplified Chinese illustrations use the img_t07_sc_ drawables.
            iv_create_collectible_story.setImageResource(R.drawable.img_t07_sc_story);
            iv_create_collectible_tutorial_audio.setImageResource(R.drawable.img_t07_sc_audio);
            iv_create_collectible_tutorial_annotation.setImageResource(R.drawable.img_t07_sc_annotation);

            ImageView create_collectible_story = (ImageView) findViewById(R.id.create_collectible_story);
            ImageView create_collectible_audio = (ImageView) findViewById(R.id.create_collectible_audio);
            ImageView create_collectible_annotation = (ImageView) findViewById(R.id.create_collectible_annotation);

            // Simplified Chinese labels use the _sc suffix.
            create_collectible_story.setImageResource(R.drawable.txt_t07_story_sc);
            create_collectible_audio.setImageResource(R.drawable.txt_t07_audio_sc);
            create_collectible_annotation.setImageResource(R.drawable.txt_t07_annotation_sc);
        }

        // The blur is applied after the language branch has set the content view, with alpha 95
        // and a black filter.
        BlurBehind.getInstance()
                .withAlpha(95)
                .withFilterColor(Color.parseColor("#000000"))
                .setBackground(this);

        RelativeLayout lo_create_collectible_tutorial = (RelativeLayout) findViewById(R.id.lo_create_collectible_tutorial);

        // A tap anywhere on the overlay closes it through the same path as the back key, so the
        // fade below applies to both.
        lo_create_collectible_tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Called after super.onBackPressed() has finished the activity, so the fade replaces the
        // default exit animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
