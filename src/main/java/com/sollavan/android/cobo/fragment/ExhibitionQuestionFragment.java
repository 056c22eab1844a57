/*
 * Shows the opening page of an exhibition: cover image, curator avatar, the question as an
 * underlined title, and the exhibition-wide comments list owned by the host activity. The fragment
 * is created either with an id, which is looked up through ApiManager (non-preview), or with a
 * Parcelable Exhibition (preview). The preview flag decides which question text and which user
 * avatar are shown. The host must be an ExhibitionViewActivity, because its commentsBar and
 * mExhibitionCommentsAdapter are read in onCreateView.
 */
package com.sollavan.android.cobo.fragment;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.VolleySingleton;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.CustomizedUnderlineSpan;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;

public class ExhibitionQuestionFragment extends Fragment {

    private static final String TAG = ExhibitionQuestionFragment.class
            .getName();
    public static final String ARG_PAGE = "page";
    public static final String ID = "id";
    public static final String EXHIBITION = "exhibition";

    private TextView exhibitionTitle;
    private NetworkImageView exhibitionImage;
    private CoboAvatarImageView exhibitionCurator;

    private LinearLayout topSection;
    private ListView commentsListView;


    /**
     * Static, so shared across instances and overwritten by each onCreateView.
     */
    private static int screenHeight;
    private static int one_dp;

    private int mPageNumber;
    private String mExhibitionId;

    private Exhibition mExhibition;

    private ImageLoader mImageLoader;

    private boolean preview;

    /**
     * Non-preview entry: only the id is stored, and onCreate resolves it from the ApiManager
     * cache.
     */
    public static ExhibitionQuestionFragment create(int pageNumber, String exhibitionId) {
        ExhibitionQuestionFragment fragment = new ExhibitionQuestionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putString(ID, exhibitionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Preview entry: the exhibition object travels in the arguments, and its presence is what
     * turns on preview in onCreate.
     */
    public static ExhibitionQuestionFragment create(int pageNumber, Exhibition exhibition) {
        ExhibitionQuestionFragment fragment = new ExhibitionQuestionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putParcelable(EXHIBITION, exhibition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mExhibitionId = getArguments().getString(ID);
        // Preview is decided only by whether a parcelable exhibition was supplied. Without one,
        // the exhibition must be cached under the id, because onCreateView dereferences it.
        mExhibition = (Exhibition) getArguments().getParcelable(EXHIBITION);
        if (mExhibition == null) {
            ApiManager apiManager = ApiManager.getInstance(getActivity());
            mExhibition = (Exhibition) apiManager.getObjectForKey(mExhibitionId);
            preview = false;
        } else {
            preview = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_exhibition_question, container, false);

        screenHeight = Util.getScreenHeight(getActivity());

        Resources r = getResources();
        one_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
        exhibitionTitle = (TextView) rootView.findViewById(R.id.exhibition_question_title);
        exhibitionImage = (NetworkImageView) rootView.findViewById(R.id.exhibition_image);
        exhibitionCurator = (CoboAvatarImageView) rootView.findViewById(R.id.curator);
        topSection = (LinearLayout) rootView.findViewById(R.id.top_section);
        commentsListView = (ListView) rootView.findViewById(R.id.comments_listview);

        // The bottom margin is 10dp plus the activity's comments bar height, so the last rows are
        // not covered by the bar. If the bar has not been laid out yet, its height reads 0 and
        // only 10dp remains.
        int commentsBarHeight = ((ExhibitionViewActivity) getActivity()).commentsBar.getHeight();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) commentsListView.getLayoutParams();
        params.setMargins(0, one_dp * 10, 0, one_dp * 10 + commentsBarHeight);
        commentsListView.setLayoutParams(params);

        Typeface SansSerif = Typeface.createFromAsset(getActivity().getAssets(), "fonts/PlayfairDisplay-Regular.otf");
        Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirNext-DemiBold.ttf");
        exhibitionTitle.setTypeface(SansSerif);

        mImageLoader = VolleySingleton.getInstance(getActivity()).getImageLoader();
        // Volley's ImageLoader fetches and caches the cover image for the NetworkImageView.
        exhibitionImage.setImageUrl(mExhibition.getTargetImageURL(), mImageLoader);

        String questionString = "";
        // Non-preview uses the saved question's text; preview uses the exhibition's tempQuestion.
        // In both cases a null or empty value falls back to the welcome string.
        if (!preview) {
            if ((mExhibition.question != null) && (mExhibition.question.text != null) && !mExhibition.question.text.equals("")) {
                questionString = mExhibition.question.text;
            } else {
                questionString = getString(R.string.welcome_to_my_exhibition);
            }
        } else {
            if ((mExhibition.tempQuestion != null) && !mExhibition.tempQuestion.equals("")) {
                questionString = mExhibition.tempQuestion;
            } else {
                questionString = getString(R.string.welcome_to_my_exhibition);
            }
        }
        SpannableString content = new SpannableString(questionString);
        // Applies the custom underline, coloured with exhibition_title_underline_color, over the
        // whole question text.
        content.setSpan(new CustomizedUnderlineSpan(getResources().getColor(R.color.exhibition_title_underline_color), 0, content.length(), 1, 5), 0, content.length(), 0);
        exhibitionTitle.setText(content);

        // Non-preview shows the exhibition owner's avatar; preview shows the current user's.
        if (!preview) {
            exhibitionCurator.setUser(mExhibition.owner);
        } else {
            exhibitionCurator.setUser(CurrentUserHelper.getInstance().getCurrentUser());
        }

        // Reuses the activity's shared comments adapter and selects the last row, so the list
        // opens scrolled to the end. An empty list is left as is.
        commentsListView.setAdapter(((ExhibitionViewActivity) getActivity()).mExhibitionCommentsAdapter);
        if (commentsListView.getCount() > 0) {
            commentsListView.setSelection(commentsListView.getCount() - 1);
        }

        return rootView;
    }

    public int getPageNumber() {
        return mPageNumber;
    }
}
