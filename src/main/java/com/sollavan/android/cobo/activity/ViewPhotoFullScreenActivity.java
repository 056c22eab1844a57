/*
 * Shows one photo full screen, with its annotations drawn as tappable bubbles over the image and a
 * pager of content panels, one per annotation, below it. onCreate reads the Photo from the intent
 * and wires the views. The first layout pass of the image view starts the bitmap load, and its
 * callback sets the image, enters viewing mode and builds the bubbles once. Each bubble's place
 * comes from its annotation's relative x/y, scaled by the image view's size and mapped through the
 * view's current matrix, and it is placed again whenever the image moves. A bubble's index in
 * mAnnotationBubbles is also its pager position, which keeps bubble taps, page changes and the
 * content fragments in step.
 */
package com.sollavan.android.cobo.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.model.Annotation;
import com.sollavan.android.cobo.model.Photo;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AnnotationBubbleView;
import com.sollavan.android.cobo.widget.CoboAudioView;
import com.sollavan.android.cobo.widget.ResizeableImageView;
import com.sollavan.android.cobo.widget.StopScrollViewPager;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;

import java.util.ArrayList;

public class ViewPhotoFullScreenActivity extends FragmentActivity{

    private static final String TAG = ViewPhotoFullScreenActivity.class.getName();

    /**
     * Of these values, MODE_SHOWING is the only one assigned in this class, by enterViewingMode.
     */
    public enum AnnotationMode {
        MODE_HIDING, MODE_SHOWING, MODE_EDITING
    }
    private AnnotationMode mMode;
    private Button mDoneEditingButton;
    private ViewGroup mZoomableViewGroup;
    private RelativeLayout mAnnotationNavigation;
    private RelativeLayout mAnnotationToolPanel;
    private Photo mPhoto;
    private ResizeableImageView mPhotoImageView;
    private Bitmap targetBitmap;
    private int mStatusBarHeight;
    /**
     * onGlobalLayout fires on every layout pass, so this flag limits the picture load to the first
     * pass, when the image view has real dimensions.
     */
    private boolean mLayedOut = false;
    private int mCurrentIndex = -1;
    /**
     * Makes loadAnnotations build the bubbles once, even if the bitmap callback runs more than
     * once.
     */
    private boolean annotationsLoaded = false;
    private ValueAnimator annotationToolBoxAnimator;
    /**
     * Order matters: list position equals the bubble's index, its pager page and the number shown
     * in its content fragment.
     */
    private ArrayList<AnnotationBubbleView> mAnnotationBubbles = new ArrayList<AnnotationBubbleView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_photo_full_screen);

        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        annotationsLoaded = false;
        // The launching intent must carry a Photo under "PHOTO_OBJECT"; reloadPicture does nothing
        // when it is null.
        mPhoto = extras.getParcelable("PHOTO_OBJECT");

        mAnnotationNavigation = (RelativeLayout) findViewById(R.id.annotation_navigation_bar);
        mAnnotationToolPanel = (RelativeLayout) findViewById(R.id.annotation_tool_panel);
        // The tool panel starts hidden and is only slid into view by
        // annotationToolBoxMovingUpAnimation.
        mAnnotationToolPanel.setVisibility(View.GONE);
        mZoomableViewGroup = (ViewGroup) findViewById(R.id.annotationZoomableViewGroup);
        mPhotoImageView = (ResizeableImageView) findViewById(R.id.annotationPhotoImage);
        // The picture is loaded from layout rather than directly here, because bubble placement
        // needs the measured size of the image view.
        mPhotoImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!mLayedOut) {
                    reloadPicture();
                    mLayedOut = true;
                }
            }
        });
        mAnnotationContentPagerAdapter = new AnnotationContentPagerAdapter(getSupportFragmentManager());

        mViewPager = (StopScrollViewPager) findViewById(R.id.annotation_content_pager);
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(mAnnotationContentPagerAdapter);
        // Swiping to a page selects the matching bubble, so bubble highlight and panel content
        // follow the pager.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectAnnotationAtIndex(position);
            }
        });

        mDoneEditingButton = (Button) findViewById(R.id.doneEditingButton);

        // Get status bar height
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, in which case the height stays 0.
        if (resourceId > 0) {
            mStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        // No bubbles exist yet at this point, so this call only shows the navigation bar, sets up
        // the image callback and hides the done button.
        enterViewingMode();
    }

    /**
     * Creates one bubble per annotation of the photo, in list order, and places each one at the
     * annotation's position on screen. Example: with x = 0.25 and an image view 800 wide, the
     * point starts at 200, and the image view's current matrix then maps it to screen coordinates,
     * taking pan and zoom into account. The guard flag is set before the work starts, so a second
     * call does nothing.
     */
    private void loadAnnotations() {
        if (!annotationsLoaded) {
            annotationsLoaded = true;
            if(mPhoto.annotations != null) {
                for (int i = 0; i < mPhoto.annotations.size(); i++) {
                    Log.w(TAG, "CREATING ANNOTATION " + i);
                    Annotation ann = mPhoto.annotations.get(i);
                    float screenMidX = mZoomableViewGroup.getWidth() / 2;
                    float screenMidY = mZoomableViewGroup.getHeight() / 2;
                    float[] screenMid = {screenMidX, screenMidY};
                    AnnotationBubbleView abv = new AnnotationBubbleView(this, null);
                    abv.setOnTouchListener(new MyTouchListener());
                    float[] point = new float[2];
                    point[0] = ann.x * mPhotoImageView.width();
                    point[1] = ann.y * mPhotoImageView.height();


                    Log.d(TAG, "photoview height:" + mPhotoImageView.height());
                    mPhotoImageView.getNowMatrix().mapPoints(point);
                    abv.mAnnotation = ann;
                    // The index is taken before the add, so the first bubble gets 0, the second 1,
                    // and so on, matching the pager positions.
                    abv.setIndex(mAnnotationBubbles.size());
                    mZoomableViewGroup.addView(abv);
                    Log.w(TAG, "a " + screenMid[0] + " " + screenMid[1]);
                    mAnnotationBubbles.add(abv);
                    // Subtracting half the bubble's width and height centres the bubble on the
                    // mapped point instead of putting its top-left corner there.
                    abv.setX(point[0] - abv.getWidth() / 2);
                    abv.setY(point[1] - abv.getHeight() / 2);
                    abv.invalidate();
                    abv.requestLayout();
                }
                // With more than one annotation, paging is switched on and every bubble is placed
                // again with the same formula used in the first loop.
                if (mAnnotationBubbles.size()>1){
                    Log.d(TAG, "setPaging enable true");
                    mViewPager.setPagingEnabled(true);
                    for (int i =0; i<mAnnotationBubbles.size(); i++){
                        AnnotationBubbleView abv = mAnnotationBubbles.get(i);
                        Annotation ann = abv.mAnnotation;
                        float[] point = new float[2];
                        point[0] = ann.x * mPhotoImageView.width();
                        point[1] = ann.y * mPhotoImageView.height();
                        mPhotoImageView.getNowMatrix().mapPoints(point);
                        abv.setX(point[0] - abv.getWidth() / 2);
                        abv.setY(point[1] - abv.getHeight() / 2);
                    }
                }

                // Lets the pager pick up the new page count; getItemPosition returning
                // POSITION_NONE makes it rebuild every page.
                mAnnotationContentPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    public void reloadPicture() {
        if (mPhoto != null) {
            String url;
            if (mPhoto.url != null && !mPhoto.url.equals("null")) {
                url = mPhoto.url;
            } else {
                url = "file://" + mPhoto.imageFilename;
            }
            Log.d(TAG, "Loading photo" + url);
            Util.getInstance().getBitmapByUrl(this, url, new CoboDrawee.CallBack() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    final Bitmap mBitmap = Bitmap.createBitmap(bitmap);
                    targetBitmap = mBitmap;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPhotoImageView.setImageBitmap(mBitmap);
                            // Passes this activity's callback to the image view, so pans, zooms
                            // and taps on the image come back to onMoving and onClick.
                            mPhotoImageView.init(myImageCallback);
                            enterViewingMode();
                            // Runs after the bitmap is set, so the image view's size and matrix
                            // are ready for placing the bubbles.
                            loadAnnotations();
                        }
                    });
                }
            });
        }
    }

    /**
     * Receives move and click events from the image view and keeps the bubble overlay in step with
     * them.
     */
    private ResizeableImageView.Callback myImageCallback = new ResizeableImageView.Callback() {

        @Override
        public void onMoving() {
            // Places every bubble again through the image view's current matrix, so the bubbles
            // stay attached to their spots while the image is panned or zoomed.
            for (int i = 0; i < mAnnotationBubbles.size(); i++) {
                AnnotationBubbleView abv = mAnnotationBubbles.get(i);
                Annotation ann = abv.mAnnotation;
                float[] point = new float[2];
                point[0] = ann.x * mPhotoImageView.width();
                point[1] = ann.y * mPhotoImageView.height();
                mPhotoImageView.getNowMatrix().mapPoints(point);
                abv.setX(point[0] - abv.getWidth() / 2);
                abv.setY(point[1] - abv.getHeight() / 2);
            }
        }

        @Override
        public void onClick() {
            // Tapping the image toggles the bubbles. The scan leaves bubblesVisible equal to the
            // visibility of the last bubble child it finds; when the group has no bubbles at all,
            // the flag stays false.
            int count = mZoomableViewGroup.getChildCount();
            boolean bubblesVisible = false;
            for (int i = 0; i <= count; i++) {
                View v = mZoomableViewGroup.getChildAt(i);
                if (v instanceof AnnotationBubbleView) {
                    if (v.getVisibility() == View.VISIBLE) {
                        bubblesVisible = true;
                    } else {
                        bubblesVisible = false;
                    }
                }
            }
            // When the bubbles are showing, the panel slides down and every bubble is hidden and
            // deselected; otherwise the bubbles are shown again and the panel is left as it is.
            if (bubblesVisible) {
                annotationToolBoxMovingDownAnimation(mAnnotationToolPanel);
                for (int i = 0; i <= count; i++) {
                    View v = mZoomableViewGroup.getChildAt(i);
                    if (v instanceof AnnotationBubbleView) {
                        v.setVisibility(View.INVISIBLE);
                        v.setSelected(false);
                    }
                }
            } else {
                for (int i = 0; i <= count; i++) {
                    View v = mZoomableViewGroup.getChildAt(i);
                    if (v instanceof AnnotationBubbleView) {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    public void leaveAnnotationView(View view) {
        finish();
    }

    /**
     * Sets mCurrentIndex first, because changeToTextAnnotation and changeToAudioAnnotation read
     * it. pIndex must be a valid list position. An annotation whose audio file name and audio URL
     * are both empty becomes a text annotation; if either one is set, it becomes an audio
     * annotation. The panel slides up only when it is not already visible.
     */
    private void selectAnnotationAtIndex(int pIndex) {
        mCurrentIndex = pIndex;
        for (int i = 0; i < mAnnotationBubbles.size(); i++) {
            AnnotationBubbleView abv = mAnnotationBubbles.get(i);

            // Exactly one bubble, the one at pIndex, ends up selected.
            if (pIndex == i) {
                abv.setSelected(true);
            } else {
                abv.setSelected(false);
            }
        }


        // Set the contents of the CONTENT layout accordingly
        if (mAnnotationBubbles.get(pIndex) .mAnnotation.audioFileName.isEmpty()
                && mAnnotationBubbles.get(pIndex) .mAnnotation.audioURL.isEmpty()) {
            changeToTextAnnotation(null);
        } else {
            changeToAudioAnnotation(null);
        }

        mPhotoImageView.invalidate();
        mZoomableViewGroup.invalidate();
        mZoomableViewGroup.requestLayout();
        // Show the content view

        if (mAnnotationToolPanel.getVisibility() != View.VISIBLE){
            annotationToolBoxMovingUpAnimation(mAnnotationToolPanel);
        }
    }



    public void zoomChanged() {
        float zoomScale = 1.0f;

        for (int i = 0; i < mAnnotationBubbles.size(); i++) {
            AnnotationBubbleView abv = mAnnotationBubbles.get(i);
            abv.setScaleX(1.0f / zoomScale);
            abv.setScaleY(1.0f / zoomScale);

        }
    }

    /**
     * Changes the type of the current annotation, and the pager then rebuilds its pages so the
     * fragment shows the text area. Needs a valid mCurrentIndex; it starts at -1 until a bubble or
     * page is selected.
     */
    public void changeToTextAnnotation(View view) {
        Annotation ann = mAnnotationBubbles.get(mCurrentIndex) .mAnnotation;
        ann.annotationType = Annotation.AnnotationType.TEXT_ANNOTATION;
        mAnnotationContentPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Same as the text variant, but sets the audio type, so the fragment shows the player when an
     * audio source exists.
     */
    public void changeToAudioAnnotation(View view) {
        Annotation ann = mAnnotationBubbles.get(mCurrentIndex) .mAnnotation;
        ann.annotationType = Annotation.AnnotationType.AUDIO_ANNOTATION;
        mAnnotationContentPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Shows the navigation bar, hooks up the image callback and hides the done button. When
     * bubbles exist, it also makes all of them visible and slides the tool panel up.
     */
    private void enterViewingMode() {
        mViewPager.setPagingEnabled(true);
        mAnnotationNavigation.setVisibility(View.VISIBLE);
        mPhotoImageView.init(myImageCallback);
        if (mAnnotationBubbles.size()>0) {
            annotationToolBoxMovingUpAnimation(mAnnotationToolPanel);
            for (AnnotationBubbleView abv : mAnnotationBubbles){
                abv.setVisibility(View.VISIBLE);
            }
        }
        mDoneEditingButton.setVisibility(View.GONE);
        mMode = AnnotationMode.MODE_SHOWING;
    }

    /**
     * Slides the panel out by animating its bottom margin from 0 to -height over 700 ms, then sets
     * it GONE. When the view has not been laid out yet, its height is 0, so it is measured with
     * unspecified constraints to get a height.
     */
    public void annotationToolBoxMovingDownAnimation(final View v){
        int height =v.getHeight();
        if (height == 0) {
            v.measure(0, 0);
            height = v.getMeasuredHeight();
        }
        Log.d(TAG, "height of view to animate: "+height);
        // Both slide directions share one animator field, and cancelling the current one first
        // stops two animations from writing the margin at the same time.
        if (annotationToolBoxAnimator!=null){
            annotationToolBoxAnimator.cancel();
        }
        annotationToolBoxAnimator = ValueAnimator.ofInt(0, -height);
        annotationToolBoxAnimator.setDuration(700);
        annotationToolBoxAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v.getLayoutParams();
                // The animated value is a bottom margin: negative values push the panel past the
                // bottom edge of its RelativeLayout parent.
                paramsRds.setMargins(0, 0, 0, value);
                v.setLayoutParams(paramsRds);
                v.requestLayout();
            }
        });

        annotationToolBoxAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
            }
        });
        annotationToolBoxAnimator.start();
    }

    /**
     * Mirror of the downward slide: the margin is set to -height first, so the panel starts off
     * screen before it is made visible, and then it animates from -height to 0 over 700 ms.
     */
    public void annotationToolBoxMovingUpAnimation(final View v){
        int height =v.getHeight();
        if (height == 0) {
            v.measure(0, 0);
            height = v.getMeasuredHeight();
        }
        Log.d(TAG, "height of view to animate: "+height);
        final RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v.getLayoutParams();

        // Without this starting offset, the panel would show at full position for a moment before
        // the animation began.
        paramsRds.setMargins(0,0,0,-height);
        v.setLayoutParams(paramsRds);
        v.requestLayout();

        v.setVisibility(View.VISIBLE);
        if (annotationToolBoxAnimator!=null){
            annotationToolBoxAnimator.cancel();
        }
        annotationToolBoxAnimator = ValueAnimator.ofInt(-height, 0);
        annotationToolBoxAnimator.setDuration(700);
        annotationToolBoxAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v.getLayoutParams();
                paramsRds.setMargins(0, 0, 0, value);
                v.setLayoutParams(paramsRds);
                v.requestLayout();
            }
        });

        annotationToolBoxAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });
        annotationToolBoxAnimator.start();
    }

    /**
     * Slides the panel away and deselects all bubbles, but leaves them visible, unlike a tap on
     * the image.
     */
    public void collapseAnnotationToolBox(View view){
        annotationToolBoxMovingDownAnimation(mAnnotationToolPanel);
        int count = mZoomableViewGroup.getChildCount();
        for (int i = 0; i <= count; i++) {
            View v = mZoomableViewGroup.getChildAt(i);
            if (v instanceof AnnotationBubbleView) {
                v.setSelected(false);
            }
        }
    }

    /**
     * Attached to every bubble. A press selects that bubble's annotation and moves the pager to
     * its page. Returning true consumes every event, so touches on a bubble are not passed on to
     * other views.
     */
    private final class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            AnnotationBubbleView abv = (AnnotationBubbleView) view;

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    Log.d(TAG, "Action Down");
                    abv.setPressed(true);
                    selectAnnotationAtIndex(abv.getIndex());
                    // When the page changes, the pager's listener calls selectAnnotationAtIndex a
                    // second time with the same index, which only sets the same state again.
                    mViewPager.setCurrentItem(abv.getIndex());
                    break;
                }

                default:
                    break;
            }
            abv.invalidate();
            mZoomableViewGroup.invalidate();
            return true;
        }
    }



    //////////////////////////////////////////
    // Fragment for Annotation View Pager
    //////////////////////////////////////////
    public static class AnnotationContentFragment extends Fragment {

        /**
         * Argument keys the pager adapter fills in getItem and onCreateView reads back.
         */
        public static final String ANNOTATION_TEXT_CONTENT = "ANNOTATION_TEXT_CONTENT";
        public static final String ANNOTATION_TYPE = "ANNOTATION_TYPE";
        public static final String ANNOTATION_INDEX = "ANNOTATION_INDEX";
        public static final String ANNOTATION_AUDIO_FILENAME = "ANNOTATION_AUDIO_FILENAME";

        private ViewPhotoFullScreenActivity mActivity;
        private Annotation.AnnotationType mAnnotationType;
        private TextView mContentText;
        private RelativeLayout mTextLayout;
        private RelativeLayout mPlayAudioLayout;
        private String mAudioFileName;
        private CoboAudioView mAudioPlayer;

        @Override
        public void onAttach(Activity activity) {
            if (activity instanceof ViewPhotoFullScreenActivity) {
                mActivity = (ViewPhotoFullScreenActivity) activity;
            }
            super.onAttach(activity);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_annotation_content_view,
                    container, false);
            Bundle args = getArguments();

            // Indices are 0-based, but the bubble label is 1-based, so index 0 is shown as "1".
            int index = args.getInt(ANNOTATION_INDEX);
            TextView indexText = (TextView) rootView.findViewById(R.id.annotation_content_view_bubble);
            indexText.setText(Integer.toString(index+1));

            mAnnotationType = (Annotation.AnnotationType) args.getSerializable(ANNOTATION_TYPE);
            mTextLayout = (RelativeLayout) rootView.findViewById(R.id.annotation_text_content_area);
            mPlayAudioLayout = (RelativeLayout) rootView.findViewById(R.id.annotation_audio_playback_area);
            mAudioPlayer = (CoboAudioView) rootView.findViewById(R.id.cobo_audio_player);
            mAudioFileName = args.getString(ANNOTATION_AUDIO_FILENAME);

            // For audio without a source, both areas are hidden; audio with a source shows the
            // player, loaded on click. Text shows only the text area; any other type leaves the
            // layout's default visibility.
            if (mAnnotationType == Annotation.AnnotationType.AUDIO_ANNOTATION) {
                if (mAudioFileName == null) {
                    mTextLayout.setVisibility(View.GONE);
                    mPlayAudioLayout.setVisibility(View.GONE);
                } else {
                    mTextLayout.setVisibility(View.GONE);
                    mPlayAudioLayout.setVisibility(View.VISIBLE);
                    Log.d(TAG, "audio file name "+mAudioFileName);
                    mAudioPlayer.initPlayer(mAudioFileName, CoboAudioView.LOAD_MEDIA_PLAYER_AT_CLICK);
                }
            } else if (mAnnotationType == Annotation.AnnotationType.TEXT_ANNOTATION) {
                mTextLayout.setVisibility(View.VISIBLE);
                mPlayAudioLayout.setVisibility(View.GONE);
            }

            mContentText = (TextView)rootView.findViewById(R.id.annotation_content_textview);

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            // The text is read again from the arguments on every resume, so it always shows the
            // annotation content captured when the fragment was created.
            String content = getArguments().getString(ANNOTATION_TEXT_CONTENT);
            mContentText.setText(content, TextView.BufferType.EDITABLE);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Releases the audio player together with the view, because the pager destroys and
            // rebuilds these fragments.
            mAudioPlayer.destroyPlayer();
        }
    }
    //////////////////////////////////////////
    // Adapter class for Annotation View Pager
    //////////////////////////////////////////
    public class AnnotationContentPagerAdapter extends FragmentStatePagerAdapter {

        public AnnotationContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds a fresh fragment from the current state of the annotation at position i. A local
         * audio file name wins over the URL; when both are empty, the key is left out and the
         * fragment reads null.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new AnnotationContentFragment();
            Bundle args = new Bundle();
            Annotation ann = mAnnotationBubbles.get(i).mAnnotation;

            args.putInt(AnnotationContentFragment.ANNOTATION_INDEX, i);
            args.putSerializable(AnnotationContentFragment.ANNOTATION_TYPE, ann.annotationType);
            args.putString(AnnotationContentFragment.ANNOTATION_TEXT_CONTENT, ann.content);
            if (!ann.audioFileName.isEmpty()) {
                args.putString(AnnotationContentFragment.ANNOTATION_AUDIO_FILENAME, ann.audioFileName);
            } else if (!ann.audioURL.isEmpty()){
                args.putString(AnnotationContentFragment.ANNOTATION_AUDIO_FILENAME, ann.audioURL);
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows the bubble list, so it is 0 until loadAnnotations has run.
            return mAnnotationBubbles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "OBJECT " + (position+1);
        }

        /**
         * Reporting every page as gone makes notifyDataSetChanged rebuild all fragments, so a type
         * change made by changeToTextAnnotation or changeToAudioAnnotation shows up at once.
         */
        @Override
        public int getItemPosition(Object item) {
            return POSITION_NONE;
        }
    }

    /**
     * Assigned in onCreate before any method that uses them can run.
     */
    AnnotationContentPagerAdapter mAnnotationContentPagerAdapter;
    StopScrollViewPager mViewPager;
}
