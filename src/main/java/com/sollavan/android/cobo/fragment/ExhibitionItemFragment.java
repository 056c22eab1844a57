/*
 * Builds one page of an exhibition viewer for a single collectable: image, title, creator, year,
 * annotation counts, comment count, a red-dot button and an optional story. onCreate reads the
 * page number, preview flag and id from the arguments and looks the object up through
 * ApiManager.getObjectForKey. In preview mode the id names a Collectable directly; otherwise it
 * names an ExhibitionItem, and that item's collectable is used. onCreateView fills the views, then
 * waits for the first global layout to size the image, because the image height is whatever screen
 * space remains after the measured blocks and the host activity's comments bar. The host must be
 * an ExhibitionViewActivity, since the layout callback casts getActivity() to it.
 */
package com.sollavan.android.cobo.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.activity.ViewPhotoFullScreenActivity;
import com.sollavan.android.cobo.adapter.ExhibitionCommentsAdapter;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Comment;
import com.sollavan.android.cobo.model.ExhibitionItem;
import com.sollavan.android.cobo.model.Photo;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.LockableScrollView;
import com.sollavan.android.cobo.widget.ReddotButton;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;

public class ExhibitionItemFragment extends Fragment {

    private static final String TAG = ExhibitionItemFragment.class
            .getName();
    /**
     * Argument keys written by create and read back in onCreate; ID holds a collectable key when
     * PREVIEW is true and an exhibition item key otherwise.
     */
    public static final String ARG_PAGE = "page";
    public static final String ID = "id";
    public static final String PREVIEW = "preview";

    private RelativeLayout collectableInfoRelative;
    private RelativeLayout annotationSection;
    private LinearLayout exhibitionItemLayout;

    private SimpleDraweeView collectableImageView;
    private TextView titleText;
    private EditText artistText;
    private EditText yearText;
    private ReddotButton redDotBtn;
    private TextView textStory;
    private TextView annoTextNum;
    private TextView annoAudioNum;
    private ImageView commentsIcon;
    private TextView commentsText;
    private LockableScrollView mainView;
    private Boolean preview;
    private Button showInfoBtn;

    /**
     * These are static, so every instance shares them and each onCreateView overwrites them. The
     * layout callback reads them later.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int one_dp;

    private String collectablePhotoURL;

    private int mPageNumber;

    private String mExhibitionItemId;
    private String mCollectableItemId;

    /**
     * Set only in onCreateView, and only when a collectable exists; they stay null otherwise.
     */
    public ArrayList<Comment> mCollectableItemComments;
    public ExhibitionCommentsAdapter mCollectableItemCommentsAdapter;
    protected ExhibitionItem mExhibitionItem;
    protected Collectable mCollectableItem;

    /**
     * Stores the inputs in the argument Bundle rather than in fields, so they are still available
     * when the framework re-creates the fragment and onCreate runs again.
     */
    public static ExhibitionItemFragment create(int pageNumber, boolean preview, String exhibitionItemId) {
        ExhibitionItemFragment fragment = new ExhibitionItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putBoolean(PREVIEW, preview);
        args.putString(ID, exhibitionItemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);
        preview = getArguments().getBoolean(PREVIEW);

        // In preview mode the id is the collectable key itself, so no ExhibitionItem is loaded and
        // mExhibitionItem stays null.
        if (preview) {
            mCollectableItemId = getArguments().getString(ID);
            ApiManager apiManager = ApiManager.getInstance(getActivity());
            mCollectableItem = (Collectable) apiManager.getObjectForKey(mCollectableItemId);
        } else {
            // Non-preview mode needs an ExhibitionItem cached under this key, because its
            // collectable and collectableId are read straight away. The collectable itself may be
            // null, and onCreateView then shows the deleted-collectable title.
            mExhibitionItemId = getArguments().getString(ID);
            ApiManager apiManager = ApiManager.getInstance(getActivity());
            mExhibitionItem = (ExhibitionItem) apiManager.getObjectForKey(mExhibitionItemId);
            mCollectableItem = mExhibitionItem.collectable;
            mCollectableItemId = mExhibitionItem.collectableId;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_exhibition_item, container, false);

        // Stored in the static fields that the deferred layout callback uses to compute the image
        // size.
        screenWidth = Util.getScreenWidth(getActivity());
        screenHeight = Util.getScreenHeight(getActivity());

        Resources r = getResources();
        // Converts 1dp to pixels and truncates the result. At density 2.625 this gives 2, so every
        // "one_dp * n" below uses the truncated unit: 60dp becomes 120px, not 157.5.
        one_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());

        Typeface.createFromAsset(getActivity().getAssets(), "fonts/PlayfairDisplay-Regular.otf");
        Typeface AN_DemiBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirNext-DemiBold.ttf");
        Typeface AN_Regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirNext-Regular.ttf");
        Typeface AN_Medium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirNext-Medium.ttf");

        mainView = (LockableScrollView) rootView.findViewById(R.id.exhibition_scroll_view);
        exhibitionItemLayout = (LinearLayout) rootView.findViewById(R.id.exhibition_item_layout);
        collectableInfoRelative = (RelativeLayout) rootView.findViewById(R.id.collectableInfoRelative);
        annotationSection = (RelativeLayout) rootView.findViewById(R.id.annotationSection);
        collectableImageView = (SimpleDraweeView) rootView.findViewById(R.id.collectableImage);

        titleText= (TextView) rootView.findViewById(R.id.collectableName);
        artistText= (EditText) rootView.findViewById(R.id.collectableArtist);
        yearText= (EditText) rootView.findViewById(R.id.collectableYear);
        redDotBtn = (ReddotButton) rootView.findViewById(R.id.collectable_red_dot);
        annoTextNum = (TextView) rootView.findViewById(R.id.collectable_txt_anno_num);
        annoAudioNum = (TextView) rootView.findViewById(R.id.collectable_txt_audio_num);
        commentsIcon = (ImageView) rootView.findViewById(R.id.collectable_comments_icon);
        commentsText = (TextView) rootView.findViewById(R.id.collectable_comments_num);
        textStory = (TextView) rootView.findViewById(R.id.textStory);
        showInfoBtn = (Button) rootView.findViewById(R.id.more_info_button);

        titleText.setTypeface(AN_DemiBold);
        artistText.setTypeface(AN_Regular);
        yearText.setTypeface(AN_Regular);
        annoTextNum.setTypeface(AN_DemiBold);
        annoAudioNum.setTypeface(AN_DemiBold);
        commentsText.setTypeface(AN_DemiBold);
        textStory.setTypeface(AN_Medium);

        // Captured here so the layout callback can use it later; it stays null when there is no
        // collectable.
        if (mCollectableItem != null) {
            collectablePhotoURL = mCollectableItem.getTargetImageURL();
        } else {
            collectablePhotoURL = null;
        }

        if (mCollectableItem != null) {
            titleText.setText(mCollectableItem.getTargetTitle());
            if (mCollectableItem != null) {
                artistText.setText(mCollectableItem.getCreator());
                yearText.setText(mCollectableItem.getYear());
            }
            Photo collectablePhoto = mCollectableItem.getPhoto();
            // A collectable with no photo shows zero text and audio annotations.
            if (collectablePhoto == null) {
                annoTextNum.setText("0");;
                annoAudioNum.setText("0");
            } else {
                annoTextNum.setText(String.valueOf(collectablePhoto.numberOfTextAnnotation()));
                annoAudioNum.setText(String.valueOf(collectablePhoto.numberOfAudioAnnotation()));
            }

            commentsText.setText(String.valueOf(mCollectableItem.commentCount));

            // Both red-dot callbacks only log; the button handles its own state from the
            // collectable passed in.
            redDotBtn.initButton(getActivity(), mCollectableItem, new ReddotButton.ReddotBtnCallback() {
                @Override
                public void onReddoted() {
                    Log.d(TAG, "onReddoted");
                }

                @Override
                public void onUnReddoted() {
                    Log.d(TAG, "onUnRedotted");
                }
            });

            // The story counts only when it is non-null and non-empty. In that case the page
            // starts with scrolling locked and the story text hidden until the button is tapped.
            if ((mCollectableItem != null) && (mCollectableItem.story != null) && !"".equals(mCollectableItem.story)) {
                showInfoBtn.setVisibility(View.VISIBLE);
                showInfoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Unlocks scrolling and shows the story, then scrolls after a 100 ms
                        // delay. The delay lets the layout pass caused by the visibility change
                        // run first, so getBottom reflects where the story actually ends.
                        mainView.setScrollingEnabled(true);
                        textStory.setVisibility(View.VISIBLE);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mainView.smoothScrollTo(0, textStory.getBottom());
                            }
                        }, 100);
                    }
                });
                mainView.setScrollingEnabled(false);
                SpannableString content = new SpannableString(mCollectableItem.story);
                // Underlines the entire story, from index 0 to its full length.
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                textStory.setText(content);
            } else {
                // INVISIBLE keeps the button's space in the layout, while GONE removes the story
                // view from the layout entirely.
                showInfoBtn.setVisibility(View.INVISIBLE);
                textStory.setVisibility(View.GONE);
                textStory.setText("");
            }

            ArrayList<Comment> tempElements;

            // Copies the list before reversing it, so the collectable's own list keeps its order.
            // For example, [a, b, c] is shown as [c, b, a]; a null list gives an empty one.
            if (mCollectableItem.comments == null) {
                tempElements = new ArrayList<Comment>();
            } else {
                tempElements = new ArrayList<Comment>(mCollectableItem.comments);
                Collections.reverse(tempElements);
            }
            mCollectableItemComments = tempElements;

            mCollectableItemCommentsAdapter = new ExhibitionCommentsAdapter(getActivity(),
                    LayoutInflater.from(getActivity()), mCollectableItemComments);

            // View heights are zero before layout, so the image sizing waits until the layout has
            // been measured.
            ViewTreeObserver vto = exhibitionItemLayout.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    Log.d(TAG, "collectable info relative height: " + collectableInfoRelative.getHeight() + " " + collectableInfoRelative.getMeasuredHeight());
                    Log.d(TAG, "annotation section height: " + annotationSection.getHeight() + " " + annotationSection.getMeasuredHeight());
                    Log.d(TAG, "comments section height: " + ((ExhibitionViewActivity) getActivity()).commentsBar.getHeight()
                            + " " + ((ExhibitionViewActivity) getActivity()).commentsBar.getMeasuredHeight());

                    int statusBarHeight = Util.getStatusBarHeight(getActivity());
                    int softButtonHeight = Util.getSoftbuttonsbarHeight(getActivity());
                    Log.d(TAG, "Soft button Height: " + softButtonHeight);
                    // Image height is the screen height minus 80dp (60 + 20), the status bar, the
                    // soft-button bar, the info block, the annotation section and the activity's
                    // comments bar. Example with one_dp 3: 1920 - 240 - 72 - 0 - 300 - 150 - 168 =
                    // 990px. Width is the full screen width, with 10dp margins on every side.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenHeight
                                    - one_dp * 60 - one_dp * 20 - statusBarHeight - softButtonHeight
                                    - collectableInfoRelative.getHeight() - annotationSection.getHeight()
                                    - ((ExhibitionViewActivity) getActivity()).commentsBar.getHeight());

                    params.setMargins(one_dp * 10, one_dp * 10, one_dp * 10, one_dp * 10);
                    collectableImageView.setLayoutParams(params);
                    collectableImageView.setImageURI(Uri.parse(collectablePhotoURL));

                    exhibitionItemLayout.invalidate();

                    collectableImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), ViewPhotoFullScreenActivity.class);
                            // Passes the photo as a Parcelable extra. The request is started on
                            // the activity, so the result with code 1 goes to the activity's
                            // onActivityResult, not to this fragment.
                            i.putExtra("PHOTO_OBJECT", (Parcelable) mCollectableItem.getPhoto());
                            getActivity().startActivityForResult(i, 1);
                        }
                    });

                    if (mCollectableItem != null) {
                        // A black icon signals that comments exist; otherwise a grey-tinted icon
                        // is shown. The click handler below matches this, opening the comment
                        // section only when commentCount > 0.
                        if (mCollectableItem.commentCount > 0) {
                            commentsIcon.setImageResource(R.drawable.exhibition_item_comment_black);
                        } else {
                            commentsIcon.setImageResource(R.drawable.exhibition_item_comment);
                            commentsIcon.getDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                        }
                        commentsIcon.invalidateDrawable(commentsIcon.getDrawable());
                    }

                    commentsIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ((mCollectableItem != null) && (mCollectableItem.commentCount > 0)) {
                                ExhibitionViewActivity.getInstance().displayCommectSection();
                            }
                        }
                    });


                    // Removes the listener after its first run, so sizing, image loading and click
                    // wiring are not repeated on every later layout. The removal method was
                    // renamed at API 16, hence the version branch.
                    if (Build.VERSION.SDK_INT >= 16) {
                        exhibitionItemLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        exhibitionItemLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        } else {
            // A missing collectable gets only this title; every other view keeps its layout
            // defaults and no image is loaded.
            titleText.setText(getActivity().getString(R.string.deleted_collectable));
        }

        return rootView;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Re-locks scrolling and shows the button again when a story exists, so the page returns
        // to its locked starting state after a pause. The story's visibility is left as it was.
        if ((mCollectableItem != null) && (mCollectableItem.story != null) && !"".equals(mCollectableItem.story)) {
            showInfoBtn.setVisibility(View.VISIBLE);
            mainView.setScrollingEnabled(false);
        }
    }

    /**
     * Exposes the comment-count view so the host can update the count shown on this page.
     */
    public TextView getCommentsText() {
        return commentsText;
    }
}
