/*
 * Shows the closing screen of an exhibition: its image, underlined title, curator line, red-dot
 * button, and share, back and close buttons. onCreate reads the "id" and "exhibition" extras from
 * the intent and finds the views. A supplied parcelable exhibition puts the screen in preview
 * mode. onResume resolves the exhibition, loading it from the ApiManager cache by id when not in
 * preview. If none can be resolved it finishes; otherwise it rebinds every view and listener.
 * Preview mode credits the current user as curator and makes the red dot unclickable. Close
 * returns RESULT_FIRST_USER, while back leaves the default result.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.VolleySingleton;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.CustomizedUnderlineSpan;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.ShareUtil;
import com.sollavan.android.cobo.widget.OnSingleClickListener;
import com.sollavan.android.cobo.widget.ReddotButton;
import com.sollavan.android.cobo.widget.fontview.FontTextView;

public class ExhibitionEndingActivity extends Activity {
    private static final String TAG = ExhibitionEndingActivity.class.getName();

    private Button barCloseButton, barBackButton, shareButton;
    private FontTextView exhibitionTitle, curatedTextView;
    private ReddotButton exhibitionReddot;
    private NetworkImageView exhibitionImage;

    private ImageLoader mImageLoader;

    /**
     * True when an Exhibition parcelable was passed in the intent; onResume re-derives it on each
     * call.
     */
    private boolean preview;

    private Exhibition mExhibition;
    private String mExhibitionId;

    /**
     * Set while the object is constructed, and used later as the Activity for sharing.
     */
    private Context context = this;


    private static int screenWidth;
    private static int one_dp;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhibition_ending);

        // Without extras both fields stay null and preview stays false, so onResume finishes the
        // activity.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mExhibitionId = extras.getString("id");
            mExhibition = extras.getParcelable("exhibition");
            preview = mExhibition != null;
        }

        exhibitionImage = (NetworkImageView) findViewById(R.id.exhibition_image);
        exhibitionTitle = (FontTextView) findViewById(R.id.exhibition_title);
        curatedTextView = (FontTextView) findViewById(R.id.curated_by);
        barCloseButton = (Button) findViewById(R.id.close_button);
        barBackButton = (Button) findViewById(R.id.back_button);
        shareButton = (Button) findViewById(R.id.share_button);
        exhibitionReddot = (ReddotButton) findViewById(R.id.exhibition_red_dot);

        // The typeface is loaded from the app's assets, and only the share button uses it.
        Typeface AN_DemiBold = Typeface.createFromAsset(getAssets(), "fonts/AvenirNext-DemiBold.ttf");

        shareButton.setTypeface(AN_DemiBold);


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check whether this view is displayed in preview mode
        if (!preview && mExhibitionId != null) {
            // With only an id passed, the exhibition is looked up by that id as the cache key, and
            // again on every resume.
            mExhibition = (Exhibition) ApiManager.getInstance(this).getObjectForKey(mExhibitionId);
            preview = false;
        } else if (mExhibition == null) {
            // The return stops the code below from dereferencing a null exhibition.
            finish();
            return;
        } else {
            // Reached when a parcelable exhibition was supplied, for example from the "exhibition"
            // extra with no lookup.
            preview = true;
        }

        GoogleQA.getInstance().recordScreen("Exhibition - Ending - " + mExhibition.title);

        // get image loader from volley singleton
        mImageLoader = VolleySingleton.getInstance(this).getImageLoader();

        // NetworkImageView loads the URL through Volley's shared ImageLoader.
        exhibitionImage.setImageUrl(mExhibition.getTargetImageURL(), mImageLoader);

        SpannableString content =new SpannableString(mExhibition.title);
        // The underline span covers the whole title, from 0 to its length, in the resource colour.
        content.setSpan(new CustomizedUnderlineSpan(getResources().getColor(R.color.exhibition_title_underline_color), 0, content.length(), 1, 5), 0, content.length(), 0);
        exhibitionTitle.setText(content);


        // The curated_by string is formatted with the owner's name, or with the current user's
        // name in preview.
        if (!preview )
            curatedTextView.setText(String.format(getString(R.string.curated_by), mExhibition.owner.displayName));
        else
            curatedTextView.setText(String.format(getString(R.string.curated_by), CurrentUserHelper.getInstance().getCurrentUser().displayName));

        // Both red-dot callbacks only log.
        exhibitionReddot.initButton(this, mExhibition, new ReddotButton.ReddotBtnCallback() {
            @Override
            public void onReddoted() {
                Log.d(TAG, "onReddoted");
            }

            @Override
            public void onUnReddoted() {
                Log.d(TAG, "onUnRedotted");
            }
        });

        // In preview the red dot stays visible but ignores taps and long presses.
        if (preview) {
            exhibitionReddot.setClickable(false);
            exhibitionReddot.setLongClickable(false);
        }

        //Set Listener
        barBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        barCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_FIRST_USER lets the caller tell close apart from back, which leaves the
                // default RESULT_CANCELED.
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });

        shareButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The shared text is the exhibition title, then its URL on the next line.
                String shareText = mExhibition.title + "\n" + mExhibition.url;
                ShareUtil.shareTo((Activity) context, shareText);
            }
        });

    }
}
