/*
 * Shows the dossier-list tutorial overlay with the three hint labels (red dot, comment, filter) in
 * the stored language. onCreate reads the "language" preference from CoboApp and inflates the
 * English layout for "en" or the shared Chinese layout for "tc" and "sc". It then sets the three
 * label ImageViews from drawables with the matching _eng, _tc or _sc suffix. After that, the
 * BlurBehind singleton is applied with alpha 95 and a black filter, and tapping the root layout
 * calls onBackPressed, which closes the activity with a fade.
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

public class DossierTutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing preference falls back to an empty string, so the comparisons below always run
        // on a non-null value.
        final String lang = CoboApp.getInstance().getCoboPrefs().getString("language", "");

        if(lang.equals("en")){
            setContentView(R.layout.activity_dossier_tutorial);
            ImageView dossier_list_tutorial_reddot = (ImageView) findViewById(R.id.dossier_list_tutorial_reddot);
            ImageView dossier_list_tutorial_comment = (ImageView) findViewById(R.id.dossier_list_tutorial_comment);
            ImageView dossier_list_tutorial_filter = (ImageView) findViewById(R.id.dossier_list_tutorial_filter);

            // Only the text images change with language, each from a drawable with a language
            // suffix.
            dossier_list_tutorial_reddot.setImageResource(R.drawable.txt_t01_reddot_eng);
            dossier_list_tutorial_comment.setImageResource(R.drawable.txt_t01_comment_eng);
            dossier_list_tutorial_filter.setImageResource(R.drawable.txt_t01_filter_eng);
        }
        else if(lang.equals("tc")){
            // "tc" and "sc" share this layout, so the same three ids resolve in both branches.
            setContentView(R.layout.activity_dossier_tutorial_chinese);
            ImageView dossier_list_tutorial_reddot = (ImageView) findViewById(R.id.dossier_list_tutorial_reddot);
            ImageView dossier_list_tutorial_comment = (ImageView) findViewById(R.id.dossier_list_tutorial_comment);
            ImageView dossier_list_tutorial_filter = (ImageView) findViewById(R.id.dossier_list_tutorial_filter);

            // Traditional Chinese labels use the _tc drawables.
            dossier_list_tutorial_reddot.setImageResource(R.drawable.txt_t01_reddot_tc);
            dossier_list_tutorial_comment.setImageResource(R.drawable.txt_t01_comment_tc);
            dossier_list_tutorial_filter.setImageResource(R.drawable.txt_t01_filter_tc);
        }
        else if(lang.equals("sc")){
            // This has the same structure as the "tc" branch, with simplified Chinese drawables.
            setContentView(R.layout.activity_dossier_tutorial_chinese);
            ImageView dossier_list_tutorial_reddot = (ImageView) findViewById(R.id.dossier_list_tutorial_reddot);
            ImageView dossier_list_tutorial_comment = (ImageView) findViewById(R.id.dossier_list_tutorial_comment);
            ImageView dossier_list_tutorial_filter = (ImageView) findViewById(R.id.dossier_list_tutorial_filter);

            // Simplified Chinese labels use the _sc drawables.
            dossier_list_tutorial_reddot.setImageResource(R.drawable.txt_t01_reddot_sc);
            dossier_list_tutorial_comment.setImageResource(R.drawable.txt_t01_comment_sc);
            dossier_list_tutorial_filter.setImageResource(R.drawable.txt_t01_filter_sc);
        }

        // The blur goes on after the content view has been set, with alpha 95 and a black filter.
        BlurBehind.getInstance()
                .withAlpha(95)
                .withFilterColor(Color.parseColor("#000000"))
                .setBackground(this);

        RelativeLayout lo_dossier_tutorial = (RelativeLayout) findViewById(R.id.lo_dossier_tutorial);

        // A tap anywhere on the overlay dismisses it through onBackPressed, so it gets the same
        // fade as the back key.
        lo_dossier_tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // This runs after the activity finishes in super, so the fade replaces the default exit
        // animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
