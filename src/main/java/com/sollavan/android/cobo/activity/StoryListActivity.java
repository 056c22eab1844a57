/*
 * Hosts StoryListFragment in main_container under a header with a back button and a dossier
 * filter. The fragment is added only on a fresh start; after recreation the fragment manager
 * restores it. The filter icon blurs the current screen and then opens the dossier filter through
 * AppFlowController. onResume shows the stored filter count and registers with NeiooController,
 * and onPause stops Neioo.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.fragment.ProfileFragment;
import com.sollavan.android.cobo.fragment.StoryListFragment;
import com.sollavan.android.cobo.neioo.NeiooController;
import com.sollavan.android.cobo.util.blur.BlurBehind;
import com.sollavan.android.cobo.util.blur.OnBlurCompleteListener;
import com.sollavan.android.cobo.widget.AlphaStateButton;

public class StoryListActivity extends BaseActivity  implements ProfileFragment.OnFragmentInteractionListener  {

    private static final String TAG = StoryListActivity.class.getName();
    private Context context;
    private ImageView iv_dossiers_filter;
    private TextView tv_dossiers_filter_count;
    private AlphaStateButton backBtn;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.story_list);
        
        //add and commit fragments :
        if (savedInstanceState == null) {
            // Skipped when savedInstanceState is present, so a restored activity does not stack a
            // second copy of the fragment.
            StoryListFragment storyListFragment = StoryListFragment.newInstance("ABC", "CED");
            FragmentTransaction transaction = getFragmentManager().beginTransaction().add(
            			R.id.main_container,
            			storyListFragment
            );
            transaction.commit();
        }
        
        this.context = this;
        backBtn =  (AlphaStateButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to onBackPressed so the on-screen button and the system back key
                // behave the same.
                onBackPressed();
            }
        });
        
        iv_dossiers_filter = (ImageView) findViewById(R.id.iv_dossiers_filter);
        iv_dossiers_filter.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter activity opens only after the blur finishes, so it can show the
                // blurred screen behind it.
                BlurBehind.getInstance().execute(((Activity) context), new OnBlurCompleteListener() {
                    @Override
                    public void onBlurComplete() {

                        AppFlowController.openDossiersFilterActivity((Activity) context);
                    }
                });
            }
        }));
        tv_dossiers_filter_count = (TextView) findViewById(R.id.tv_dossiers_filter_count);
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        NeiooController neiooController = NeiooController.getInstance();
        neiooController.setActivity(this);

        // -1 is the default for a missing key and hides the badge. Any stored value, including 0,
        // is shown; a stored 3, for example, appears as "3".
        int cnt = CoboApp.getInstance().getCoboPrefs().getInt("dossier_filter_count", -1);
        if (cnt != -1) {
            tv_dossiers_filter_count.setVisibility(View.VISIBLE);
            tv_dossiers_filter_count.setText(cnt + "");
        } else {
            tv_dossiers_filter_count.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Re-registers this activity and then stops Neioo while the screen is in the background.
        NeiooController neiooController = NeiooController.getInstance();
        neiooController.setActivity(this);
        neiooController.stopNeioo();
    }
}
