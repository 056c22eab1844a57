/*
 * Displays a photo with draggable annotation bubbles laid over it, plus a bottom tool panel whose
 * pager holds one content fragment per bubble. The user can add, move, select, edit, save and
 * delete text or audio annotations there. The Photo arrives as the PHOTO_OBJECT extra. On the
 * image view's first layout the bitmap is decoded and each stored annotation becomes a bubble in
 * the zoomable group. mAnnotationBubbles is the shared list: a bubble's index, its pager position
 * and its fragment's number all equal its place in that list. Three modes decide which controls
 * are visible, and leaving returns the current and deleted annotations as result extras.
 */
package com.sollavan.android.cobo.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.model.Annotation;
import com.sollavan.android.cobo.model.Photo;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.util.blur.BlurBehind;
import com.sollavan.android.cobo.util.blur.OnBlurCompleteListener;
import com.sollavan.android.cobo.widget.AnnotationBubbleView;
import com.sollavan.android.cobo.widget.CoboAudioRecorder;
import com.sollavan.android.cobo.widget.CoboAudioView;
import com.sollavan.android.cobo.widget.ResizeableImageView;
import com.sollavan.android.cobo.widget.StopScrollViewPager;

import java.io.File;
import java.util.ArrayList;

public class AnnotationActivity extends FragmentActivity {
    private static final String TAG = AnnotationActivity.class.getName();

    /**
     * Showing keeps bubbles and the tool panel visible, hiding removes both, and editing locks the
     * pager and shows the type switch; zoomableTapped toggles between the first two.
     */
    public static enum AnnotationMode {
        MODE_HIDING,
        MODE_SHOWING,
        MODE_EDITING
    }

    /**
     * Set only by the enter*Mode methods and read by zoomableTapped, selectAnnotationAtIndex and
     * the adapter's getItem, which passes the editing flag to each fragment.
     */
    private AnnotationMode mMode;

    private RelativeLayout mAnnotationNavigation;
    StopScrollViewPager mViewPager;
    private RelativeLayout mAnnotationToolPanel;
    private ViewGroup mZoomableViewGroup;
    private ResizeableImageView mPhotoImageView;
    private Button mDoneEditingButton;
    private Button mCancelEditingButton;
    private Button mEditEditingButton;
    private ImageButton mCollapseButton;
    private Button mAnnotationTextTypeSwitch;
    private Button mAnnotationAudioTypeSwitch;
    private LinearLayout mAnnotationTypeSwitch;
    private LinearLayout mAnnotationTypeSwitchBackground;

    private Photo mPhoto;
    private int mStatusBarHeight;

    /**
     * The global layout listener stays registered and fires on every layout pass, so this flag
     * limits reloadPicture to the first pass.
     */
    private boolean mLayedOut = false;
    /**
     * One animator is shared by the up and down animations; each start cancels the running one so
     * two animations never drive the panel's bottom margin at once.
     */
    private ValueAnimator annotationToolBoxAnimator;
    /**
     * Position of the selected bubble in mAnnotationBubbles, or -1 when none. saveAnnotation,
     * editAnnotation and the changeTo methods index the list with it directly, so they assume a
     * bubble is selected.
     */
    private int mCurrentIndex = -1;
    /**
     * Keeps loadAnnotations from creating a second set of bubbles for the same photo.
     */
    private boolean annotationsLoaded = false;

    /**
     * List order defines each bubble's index; deleteAnnotation renumbers the bubbles after a
     * removal to keep index and position equal.
     */
    private ArrayList<AnnotationBubbleView> mAnnotationBubbles = new ArrayList<AnnotationBubbleView>();
    /**
     * Only removed annotations that carry a non-empty id land here; they are returned to the
     * caller under DANNOTATIONS.
     */
    private ArrayList<Annotation> mDeletedAnnotationsArrayList = new ArrayList<Annotation>();

    /**
     * Must run after setContentView, since findViewById searches the inflated layout. The two type
     * switches are declared as Button but are later cast to RadioButton, so the layout must supply
     * radio buttons for them.
     */
    private void linkXmlToObject() {
        mAnnotationNavigation = (RelativeLayout) findViewById(R.id.annotation_navigation_bar);
        mViewPager = (StopScrollViewPager) findViewById(R.id.annotation_content_pager);
        mAnnotationToolPanel = (RelativeLayout) findViewById(R.id.annotation_tool_panel);
        mZoomableViewGroup = (ViewGroup) findViewById(R.id.annotationZoomableViewGroup);
        mPhotoImageView = (ResizeableImageView) findViewById(R.id.annotationPhotoImage);
        mAnnotationTextTypeSwitch = (Button) findViewById(R.id.annotation_text_type_switch);
        mAnnotationAudioTypeSwitch = (Button) findViewById(R.id.annotation_audio_type_switch);
        mAnnotationTypeSwitch = (LinearLayout) findViewById(R.id.annotationTypeSwitch);
        mAnnotationTypeSwitchBackground = (LinearLayout) findViewById(R.id.annotationTypeSwitch2);
        mDoneEditingButton = (Button) findViewById(R.id.doneEditingButton);
        mCancelEditingButton = (Button) findViewById(R.id.cancelEditingButton);
        mEditEditingButton = (Button) findViewById(R.id.editEditingButton);
        mCollapseButton = (ImageButton) findViewById(R.id.collapseButton);
    }

    /**
     * Holds this activity; showTutorial's delayed task casts it back to Activity.
     */
    Context context;
    boolean isShowTutorial = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.context = this;

        // for GA single tracking
        GoogleQA.getInstance().recordScreen("Annotations - Gallery");

        setContentView(R.layout.activity_annotation);
        linkXmlToObject();
        Bundle extras = getIntent().getExtras();

        annotationsLoaded = false;

        // Assumes the launching intent carries extras; getExtras returns null otherwise and this
        // line would throw.
        mPhoto = (Photo) extras.getParcelable("PHOTO_OBJECT");

        // The panel starts gone and is slid up by annotationToolBoxMovingUpAnimation once a bubble
        // exists.
        mAnnotationToolPanel.setVisibility(View.GONE);

        // Mapping annotation coordinates onto the picture needs the image view's size and matrix,
        // which exist only after layout, so the picture and bubbles load from here rather than
        // from onCreate.
        mPhotoImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (mLayedOut == false) {
                    reloadPicture();
                    mLayedOut = true;
                }
            }
        });

        // The adapter reads mAnnotationBubbles, which is still empty, so the pager starts with no
        // pages.
        mAnnotationContentPagerAdapter = new AnnotationActivity.AnnotationContentPagerAdapter(
                getSupportFragmentManager());
        // enterViewingMode at the end of onCreate turns paging back on.
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(mAnnotationContentPagerAdapter);
        // Page position equals bubble index, so swiping keeps the highlighted bubble in step with
        // the visible page.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectAnnotationAtIndex(position);
            }
        });

        // getIdentifier returns 0 when the system dimension is absent, in which case
        // mStatusBarHeight keeps its default of 0.
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            mStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // With no bubbles yet this only shows the navigation bar, hides the edit controls and sets
        // mMode, so zoomableTapped has a mode to switch on.
        enterViewingMode();
    }

    /**
     * Turns each stored annotation into a bubble. Each bubble is placed 52 pixels up and left of
     * the point toView returns, and is selected as soon as it is added, so after the loop the last
     * one is selected. Example: three annotations get indices 0, 1, 2; paging turns on when the
     * second is added and the pager ends on page 2.
     */
    private void loadAnnotations() {
        if (annotationsLoaded == false) {
            annotationsLoaded = true;
            Log.d(TAG, "Have Annotation?");
            if (mPhoto.localAnnotations != null) {
                Log.d(TAG, "Have :" + mPhoto.localAnnotations.size());
                for (int i = 0; i < mPhoto.localAnnotations.size(); i++) {
                    Log.d(TAG, "CREATING ANNOTATION " + i);
                    Annotation ann = mPhoto.localAnnotations.get(i);
                    Log.d(TAG, "ann :" + i + " " + ann.toString());

                    AnnotationBubbleView abv = new AnnotationBubbleView(AnnotationActivity.this, null);
                    abv.setOnTouchListener(new AnnotationActivity.MyTouchListener());
                    // toView needs the laid-out image, which is why this method is reached only
                    // through reloadPicture.
                    float[] f = mPhotoImageView.toView(new float[] {
                            ann.x, ann.y
                    });
                    abv.mAnnotation = ann;
                    abv.setIndex(mAnnotationBubbles.size());

                    mZoomableViewGroup.addView(abv);
                    mAnnotationBubbles.add(abv);

                    abv.invalidate();
                    abv.requestLayout();
                    abv.setX(f[0] - 52);
                    abv.setY(f[1] - 52);

                    // Paging only matters once there is more than one page to swipe between.
                    if (mAnnotationBubbles.size() > 1) {
                        mViewPager.setPagingEnabled(true);
                    }

                    // The pager must learn the new page count before setCurrentItem, or the
                    // request is clamped to the old count.
                    mAnnotationContentPagerAdapter.notifyDataSetChanged();
                    mViewPager.setCurrentItem(abv.getIndex());
                    selectAnnotationAtIndex(abv.getIndex());
                }
            }
        }
    }

    /**
     * Decodes the photo file through Util, hands the bitmap and the move callback to the image
     * view, builds the bubbles, then returns to showing mode. Does nothing when mPhoto is null.
     */
    public void reloadPicture() {
        if (mPhoto != null) {
            File imgFile = new File(mPhoto.imageFilename);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = Util.getInstance().decodeFile(mPhoto.imageFilename);
            mPhotoImageView.setImageBitmap(bitmap);
            // Registering the callback lets bubbles follow the picture as it pans and zooms.
            mPhotoImageView.init(myImageCallback);
            loadAnnotations();
            // Runs after loadAnnotations so enterViewingMode sees the bubbles and slides the panel
            // up.
            enterViewingMode();
        }
    }

    /**
     * A tap on the photo flips between showing and hiding; in editing mode taps are ignored so the
     * open editor stays on screen.
     */
    public void zoomableTapped() {
        switch (mMode) {
            case MODE_SHOWING:
                enterHidingMode();
                break;

            case MODE_HIDING:
                enterViewingMode();
                break;
            case MODE_EDITING:
                break;
            default:
                break;
        }
    }

    /**
     * On each image move, every bubble that is not being pressed is repositioned. The stored x and
     * y are scaled by the image width and height, mapped through the current matrix, then centred
     * by subtracting half the bubble size. Example: x 0.25 on an 800-pixel-wide image gives 200;
     * with an identity matrix and a 104-pixel bubble, setX(148). Pressed bubbles are skipped so a
     * bubble under the finger is not pulled away during a drag.
     */
    private ResizeableImageView.Callback myImageCallback = new ResizeableImageView.Callback() {
        public void onClick() {
        }

        public void onMoving() {
            for (int i = 0; i < mAnnotationBubbles.size(); i++) {
                AnnotationBubbleView abv = mAnnotationBubbles.get(i);
                if (abv.isPressed() == false) {
                    Annotation ann = abv.mAnnotation;
                    float[] f = new float[] {
                            ann.x * mPhotoImageView.width(), ann.y * mPhotoImageView.height()
                    };
                    mPhotoImageView.getNowMatrix().mapPoints(f);
                    abv.setX(f[0] - abv.getWidth() / 2);
                    abv.setY(f[1] - abv.getHeight() / 2);
                }
            }
        }
    };

    public void zoomChanged() {

    }

    /**
     * Drags a bubble with one finger. For any event with more than one pointer, the bubble centre
     * is first converted back to annotation coordinates with toAnno and the press is released, so
     * the position is stored when a second finger joins.
     */
    private final class MyTouchListener implements View.OnTouchListener {
        public boolean onTouch(View view, final MotionEvent event) {
            AnnotationBubbleView abv = (AnnotationBubbleView) view;
            if (event.getPointerCount() != 1) {
                float[] f = mPhotoImageView.toAnno(new float[] {
                        abv.getX() + abv.getWidth() / 2, abv.getY() + abv.getHeight() / 2
                });
                abv.mAnnotation.x = f[0];
                abv.mAnnotation.y = f[1];
                abv.setPressed(false);
            }
            // ACTION_MASK strips the pointer-index bits, so secondary pointer down and up events
            // match their own cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // Raw screen coordinates are used because the bubble itself moves during the drag,
                // which would shift view-relative coordinates. Touching a bubble also selects it
                // and turns the pager to its page.
                case MotionEvent.ACTION_DOWN:
                    abv.mPrevX = event.getRawX();
                    abv.mPrevY = event.getRawY();
                    abv.setPressed(true);
                    selectAnnotationAtIndex(abv.getIndex());
                    mViewPager.setCurrentItem(abv.getIndex());
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 1) {

                        // An annotation still marked New keeps that state when dragged; any other
                        // one becomes Changed so the caller knows its position moved.
                        if (abv.mAnnotation.state.equals("New")) {
                            // Keep new
                        } else {
                            abv.mAnnotation.state = "Changed";
                        }
                        // Each move shifts the bubble by the change since the last event. Example:
                        // previous raw x 100 and current 112 move the bubble 12 pixels right, and
                        // 112 becomes the new reference.
                        float diffX = event.getRawX() - abv.mPrevX;
                        float diffY = event.getRawY() - abv.mPrevY;
                        abv.setX(abv.getX() + diffX);
                        abv.setY(abv.getY() + diffY);
                        abv.mPrevX = event.getRawX();
                        abv.mPrevY = event.getRawY();
                        abv.mAnnotation.x = (float) abv.getX() + diffX;
                        abv.mAnnotation.y = (float) abv.getY() + diffY;
                    }
                    Log.w("TOUCHListener", "Setting to  " + abv.getX() + " " + abv.getY() + "____"
                            + event.getPointerCount());
                    abv.setPressed(true);
                    break;

                // On release the bubble centre is converted with toAnno, and that becomes the
                // annotation's stored position.
                case MotionEvent.ACTION_UP:
                    float[] f = mPhotoImageView.toAnno(new float[] {
                            abv.getX() + abv.getWidth() / 2, abv.getY() + abv.getHeight() / 2
                    });
                    abv.mAnnotation.x = f[0];
                    abv.mAnnotation.y = f[1];
                    abv.setPressed(false);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.w(TAG, "ACTION_POINTER_DOWN");
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    Log.w(TAG, "ACTION_POINTER_UP");
                    break;

                // A cancelled gesture stores the position the same way but leaves the pressed
                // state as it was.
                case MotionEvent.ACTION_CANCEL:
                    float[] f2 = mPhotoImageView.toAnno(new float[] {
                            abv.getX() + abv.getWidth() / 2, abv.getY() + abv.getHeight() / 2
                    });
                    abv.mAnnotation.x = f2[0];
                    abv.mAnnotation.y = f2[1];
                    break;

                default:
                    float[] f3 = mPhotoImageView.toAnno(new float[] {
                            abv.getX() + abv.getWidth() / 2, abv.getY() + abv.getHeight() / 2
                    });
                    abv.mAnnotation.x = f3[0];
                    abv.mAnnotation.y = f3[1];
                    break;
            }

            abv.invalidate();
            mZoomableViewGroup.invalidate();
            // Returning true consumes the gesture, so this listener keeps receiving the later MOVE
            // and UP events.
            return true;
        }
    }

    /**
     * Creates a text-by-default annotation, places its bubble at the centre of the zoomable group,
     * selects it, reveals the panel and opens the editor. Example: a 1080 by 1600 group puts the
     * bubble at (540, 800), while the stored position is toAnno of (592, 852).
     */
    public void addAnnotation(View view) {

        // On the first call ever, showTutorial schedules the tutorial screen.
        showTutorial();

        Annotation newAnnotation = new Annotation();

        // Empty strings rather than nulls, because selectAnnotationAtIndex and getItem call
        // isEmpty on both fields; both empty means selection treats the annotation as text.
        newAnnotation.audioFileName = "";
        newAnnotation.audioURL = "";

        // Integer division happens before the cast, so an odd width of 1081 gives 540.
        float screenMidX = (float) (mZoomableViewGroup.getWidth() / 2);
        float screenMidY = (float) (mZoomableViewGroup.getHeight() / 2);
        float[] screenCenter = {screenMidX, screenMidY};
        AnnotationBubbleView abv = new AnnotationBubbleView(AnnotationActivity.this, null);
        abv.setOnTouchListener(new AnnotationActivity.MyTouchListener());
        float[] f = mPhotoImageView.toAnno(new float[] {
                screenCenter[0] + 52, screenCenter[1] + 52
        });

        newAnnotation.x = f[0];
        newAnnotation.y = f[1];

        abv.setX(screenCenter[0]);
        abv.setY(screenCenter[1]);
        abv.mAnnotation = newAnnotation;
        abv.setIndex(mAnnotationBubbles.size());

        mZoomableViewGroup.addView(abv);

        Log.w("ADDING ANNOTATION", "a " + screenCenter[0] + " " + screenCenter[1]);

        mAnnotationBubbles.add(abv);

        if (mAnnotationBubbles.size() > 1) {
            mViewPager.setPagingEnabled(true);
        }

        mAnnotationContentPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(abv.getIndex());
        selectAnnotationAtIndex(abv.getIndex());
        if (mAnnotationToolPanel.getVisibility() != View.VISIBLE) {
            annotationToolBoxMovingUpAnimation(mAnnotationToolPanel);
        }

        mPhotoImageView.invalidate();
        mPhotoImageView.requestLayout();

        // Must come after selectAnnotationAtIndex, since enterEditingMode reads the state of the
        // bubble at mCurrentIndex.
        enterEditingMode();
    }

    /**
     * Copies the annotations in bubble order, and the deleted ones in deletion order, into two
     * arrays. It returns them under ANNOTATIONS and DANNOTATIONS with RESULT_OK and finishes.
     * Bubble order may differ from the original load order after deletions.
     */
    public void leaveAnnotationView(View view) {
        Intent returnIntent = new Intent();

        Annotation[] annotations = new Annotation[mAnnotationBubbles.size()];
        Annotation[] deletedAnnotations = new Annotation[mDeletedAnnotationsArrayList.size()];

        for (int i = 0; i < mAnnotationBubbles.size(); i++) {
            AnnotationBubbleView abv = mAnnotationBubbles.get(i);
            annotations[i] = abv.mAnnotation;
            Log.d(TAG, "annotation audio file name: " + abv.mAnnotation.audioFileName);
            Log.d(TAG, "annotation audio URL: " + abv.mAnnotation.audioURL);

        }

        for (int i = 0; i < deletedAnnotations.length; i++) {
            deletedAnnotations[i] = mDeletedAnnotationsArrayList.get(i);
        }

        returnIntent.putExtra("ANNOTATIONS", annotations);
        returnIntent.putExtra("DANNOTATIONS", deletedAnnotations);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    AnnotationContentPagerAdapter mAnnotationContentPagerAdapter;

    /**
     * pIndex must be a valid index into mAnnotationBubbles. Marks only that bubble as selected and
     * syncs the type switch from its audio fields: both empty means text, otherwise audio. The
     * type switches are enabled only for New annotations, and the panel slides up if it was
     * hidden.
     */
    private void selectAnnotationAtIndex(int pIndex) {
        // Computed before the selected flags change, because afterwards the bubble at pIndex is
        // always selected and the check would be meaningless.
        boolean reselectWhileEditing = mMode == AnnotationMode.MODE_EDITING
                && mAnnotationBubbles.get(pIndex).isSelected();
        mCurrentIndex = pIndex;
        for (int i = 0; i < mAnnotationBubbles.size(); i++) {
            AnnotationBubbleView abv = mAnnotationBubbles.get(i);
            abv.setSelected(pIndex == i);
        }
        // check to see if the selected bubble are of type text or audio
        if (reselectWhileEditing) {
            // the type chosen while editing is kept until the annotation is saved
        }
        else if (mAnnotationBubbles.get(pIndex).mAnnotation.audioFileName.isEmpty()
                && mAnnotationBubbles.get(pIndex).mAnnotation.audioURL.isEmpty()) {
            // text type
            changeToTextAnnotation(null);
        }
        else {
            // audio type
            changeToAudioAnnotation(null);
        }

        // Only an unsaved New annotation may change between text and audio; for saved ones the
        // type is fixed.
        if (mAnnotationBubbles.get(pIndex).mAnnotation.state.equals("New")) {
            ((RadioButton) mAnnotationTextTypeSwitch).setEnabled(true);
            ((RadioButton) mAnnotationAudioTypeSwitch).setEnabled(true);
        }
        else {
            ((RadioButton) mAnnotationTextTypeSwitch).setEnabled(false);
            ((RadioButton) mAnnotationAudioTypeSwitch).setEnabled(false);
        }

        mPhotoImageView.invalidate();
        mZoomableViewGroup.invalidate();
        mZoomableViewGroup.requestLayout();

        if (mAnnotationToolPanel.getVisibility() != View.VISIBLE) {
            annotationToolBoxMovingUpAnimation(mAnnotationToolPanel);
        }

    }

    /**
     * Removes the selected bubble. Annotations that have a non-empty id are marked Deleted and
     * kept for the caller; those without an id are simply dropped. If the index now points past
     * the end it moves back one. Example: deleting index 2 of three leaves index 1, while deleting
     * index 1 of three keeps index 1, which now holds the former third bubble. An empty list
     * resets the index to -1 and slides the panel down.
     */
    public void deleteAnnotation(View view) {

        if (mCurrentIndex >= 0) {
            AnnotationBubbleView theRemovedAnnotationView = mAnnotationBubbles.remove(mCurrentIndex);
            if (theRemovedAnnotationView != null) {
                mZoomableViewGroup.removeView(theRemovedAnnotationView);
                if (theRemovedAnnotationView.mAnnotation != null
                        && theRemovedAnnotationView.mAnnotation.id != null
                        && !theRemovedAnnotationView.mAnnotation.id.isEmpty()) {
                    mDeletedAnnotationsArrayList.add(theRemovedAnnotationView.mAnnotation);
                    theRemovedAnnotationView.mAnnotation.state = "Deleted";
                }
            }

            // The page count has just shrunk, and getItemPosition returning POSITION_NONE makes
            // every page rebuild from the new list.
            mAnnotationContentPagerAdapter.notifyDataSetChanged();

            if (mAnnotationBubbles.size() > 0) {
                if (mCurrentIndex >= mAnnotationBubbles.size()) {
                    if (mCurrentIndex > 0) {
                        mCurrentIndex--;

                    }
                    else {
                        mCurrentIndex = 0;
                        mViewPager.setPagingEnabled(false);
                    }

                }

                // Renumbering restores the rule that each bubble's index equals its list position,
                // which the touch listener relies on to select the right page.
                for (int i = 0; i < mAnnotationBubbles.size(); i++) {
                    AnnotationBubbleView mAb = mAnnotationBubbles.get(i);
                    mAb.setIndex(i);
                }

                mViewPager.setCurrentItem(mCurrentIndex);
                selectAnnotationAtIndex(mCurrentIndex);

            }
            else {
                mCurrentIndex = -1;
                annotationToolBoxMovingDownAnimation(mAnnotationToolPanel);
            }

        }

        mZoomableViewGroup.invalidate();
        mZoomableViewGroup.requestLayout();

        // Ends in viewing mode whether or not a bubble is still selected.
        enterViewingMode();
    }

    /**
     * Commits the current page's content into the selected annotation. instantiateItem returns the
     * fragment already attached at that position rather than a fresh one, so the typed text or
     * recorded file is read from the live page. Empty text shows an alert and returns while still
     * in editing mode.
     */
    public void saveAnnotation(View view) {

        Annotation ann = mAnnotationBubbles.get(mCurrentIndex).mAnnotation;
        FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter) mViewPager
                .getAdapter();
        AnnotationContentFragment acf = (AnnotationContentFragment) pagerAdapter.instantiateItem(
                mViewPager,
                mCurrentIndex);
        if (ann.annotationType == Annotation.AnnotationType.TEXT_ANNOTATION) {
            if (acf.getContent().length() == 0) {
                AlertUtil.showAlert(this, getString(R.string.oops),
                        getString(R.string.text_annotation_cannot_be_empty));
                return;
            }
            Log.d(TAG, "Save annotation: Text mode " + acf.getContent());
            // Text replaces any audio, so both audio fields are cleared; a saved annotation is
            // also marked Changed.
            ann.content = (acf.getContent());
            if (!ann.state.equals("New")) ann.state = "Changed";
            ann.audioURL = "";
            ann.audioFileName = "";
            acf.loseFocus();
            hideKeyboard();

        }
        else {
            String filename = acf.getAudioFileName();
            Log.d(TAG, "Save annotation: file name = " + filename);
            // The fragment is given the audio URL when there is no local file, so a filename equal
            // to audioURL means nothing new was recorded and the annotation is left untouched.
            if (filename != null && !filename.equals(ann.audioURL)) {
                ann.audioFileName = filename;
                ann.audioURL = "";
                ann.content = "";
                if (!ann.state.equals("New")) ann.state = "Changed";
            }
        }
        enterViewingMode();
    }

    /**
     * Reapplies the annotation's current type so the radio buttons match it, then opens the editor
     * for the selected bubble.
     */
    public void editAnnotation(View view) {

        if (mAnnotationBubbles.get(mCurrentIndex).mAnnotation.annotationType == Annotation.AnnotationType.TEXT_ANNOTATION) {
            changeToTextAnnotation(view);
        }
        else if (mAnnotationBubbles.get(mCurrentIndex).mAnnotation.annotationType == Annotation.AnnotationType.AUDIO_ANNOTATION) {
            changeToAudioAnnotation(view);
        }

        enterEditingMode();

    }

    /**
     * Writes the type into the selected annotation and checks the matching radio button.
     * Rebuilding the pages makes the fragment show the text area, since fragments read their type
     * only from their arguments. The View parameter is unused; it gives the method the public void
     * (View) shape that XML onClick handlers need.
     */
    public void changeToTextAnnotation(View view) {
        Annotation ann = mAnnotationBubbles.get(mCurrentIndex).mAnnotation;
        ann.annotationType = Annotation.AnnotationType.TEXT_ANNOTATION;
        ((RadioButton) mAnnotationTextTypeSwitch).setChecked(true);
        ((RadioButton) mAnnotationAudioTypeSwitch).setChecked(false);
        mAnnotationContentPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Audio counterpart of changeToTextAnnotation; the rebuilt page shows the recorder or the
     * player.
     */
    public void changeToAudioAnnotation(View view) {
        Annotation ann = mAnnotationBubbles.get(mCurrentIndex).mAnnotation;
        ann.annotationType = Annotation.AnnotationType.AUDIO_ANNOTATION;
        ((RadioButton) mAnnotationAudioTypeSwitch).setChecked(true);
        ((RadioButton) mAnnotationTextTypeSwitch).setChecked(false);
        mAnnotationContentPagerAdapter.notifyDataSetChanged();
    }

    /**
     * super is not called, so the back key does nothing; in this class finish is called only from
     * leaveAnnotationView, which also sets the result.
     */
    public void onBackPressed() {
        Log.w("TEST", "ON BACK PRESSED!!");
    }

    /**
     * Needs a focused view to supply the window token; when nothing has focus the keyboard is left
     * as it is.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Locks the pager so a swipe cannot leave the annotation being edited, shows the type switch
     * and Done button, and hides the navigation, Edit and collapse buttons. The type switches are
     * enabled only for New annotations, and mCurrentIndex must be valid.
     */
    private void enterEditingMode() {

        // for GA single tracking
        GoogleQA.getInstance().recordScreen("Annotations - Edit");

        mViewPager.setPagingEnabled(false);
        mAnnotationTypeSwitchBackground.setVisibility(View.VISIBLE);
        mAnnotationTypeSwitch.setVisibility(View.VISIBLE);
        mAnnotationTypeSwitch.setEnabled(true);
        mAnnotationNavigation.setVisibility(View.GONE);
        boolean isNewAnnotation = mAnnotationBubbles.get(mCurrentIndex).mAnnotation.state.equals("New");
        mAnnotationTextTypeSwitch.setEnabled(isNewAnnotation);
        mAnnotationAudioTypeSwitch.setEnabled(isNewAnnotation);
        mDoneEditingButton.setVisibility(View.VISIBLE);
        mEditEditingButton.setVisibility(View.GONE);
        mCollapseButton.setVisibility(View.GONE);

        // Must be set before notifyDataSetChanged, because getItem reads it to give the rebuilt
        // fragments the editing flag.
        mMode = AnnotationMode.MODE_EDITING;
        mAnnotationContentPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Unlocks paging, shows the navigation bar, hides and disables the type switches, and swaps
     * Done for Edit. When bubbles exist, it also reveals them and raises the panel. The pages are
     * then rebuilt read-only.
     */
    private void enterViewingMode() {
        mViewPager.setPagingEnabled(true);
        mAnnotationNavigation.setVisibility(View.VISIBLE);

        if (mAnnotationBubbles.size() > 0) {
            if (mAnnotationToolPanel.getVisibility() != View.VISIBLE) {
                annotationToolBoxMovingUpAnimation(mAnnotationToolPanel);
            }
            mPhotoImageView.invalidate();
            mPhotoImageView.requestLayout();

            for (AnnotationBubbleView abv : mAnnotationBubbles) {
                abv.setVisibility(View.VISIBLE);
            }
        }

        mAnnotationTypeSwitchBackground.setVisibility(View.GONE);
        mAnnotationTypeSwitch.setVisibility(View.GONE);
        mAnnotationTypeSwitch.setEnabled(false);

        mAnnotationTextTypeSwitch.setEnabled(false);
        mAnnotationAudioTypeSwitch.setEnabled(false);
        mDoneEditingButton.setVisibility(View.GONE);
        mEditEditingButton.setVisibility(View.VISIBLE);
        mCollapseButton.setVisibility(View.VISIBLE);

        mMode = AnnotationMode.MODE_SHOWING;
        mAnnotationContentPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Slides the panel down and hides the navigation bar and every bubble. Pages are not rebuilt,
     * since fragment content does not depend on hiding.
     */
    private void enterHidingMode() {
        mViewPager.setPagingEnabled(true);
        annotationToolBoxMovingDownAnimation(mAnnotationToolPanel);
        mAnnotationNavigation.setVisibility(View.GONE);
        for (AnnotationBubbleView abv : mAnnotationBubbles) {
            abv.setVisibility(View.GONE);
        }

        mMode = AnnotationMode.MODE_HIDING;
    }

    /**
     * Animates the bottom margin from 0 to minus the panel height over 700 ms, pushing it below
     * its parent's edge, then marks it GONE. If the panel has not been laid out, measure(0, 0)
     * uses unspecified specs to get its natural height. Example: a 300-pixel panel ends with a
     * -300 bottom margin. The layout params must be RelativeLayout params.
     */
    public void annotationToolBoxMovingDownAnimation(final View v) {
        int height = v.getHeight();
        if (height == 0) {
            v.measure(0, 0);
            height = v.getMeasuredHeight();
        }
        Log.d(TAG, "height of view to animate: " + height);
        if (annotationToolBoxAnimator != null) {
            annotationToolBoxAnimator.cancel();
        }
        annotationToolBoxAnimator = ValueAnimator.ofInt(0, -height);
        annotationToolBoxAnimator.setDuration(700);
        annotationToolBoxAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                android.widget.RelativeLayout.LayoutParams paramsRds = (android.widget.RelativeLayout.LayoutParams) v
                        .getLayoutParams();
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
     * First sets the margin to minus the height and makes the panel visible, so it starts fully
     * below the edge. It then animates the margin back to 0 over 700 ms, cancelling any running
     * panel animation first.
     */
    public void annotationToolBoxMovingUpAnimation(final View v) {
        int height = v.getHeight();
        if (height == 0) {
            v.measure(0, 0);
            height = v.getMeasuredHeight();
        }
        Log.d(TAG, "height of view to animate: " + height);
        android.widget.RelativeLayout.LayoutParams paramsRds = (android.widget.RelativeLayout.LayoutParams) v
                .getLayoutParams();
        paramsRds.setMargins(0, 0, 0, -height);
        v.setLayoutParams(paramsRds);
        v.requestLayout();
        v.setVisibility(View.VISIBLE);

        if (annotationToolBoxAnimator != null) {
            annotationToolBoxAnimator.cancel();
        }
        annotationToolBoxAnimator = ValueAnimator.ofInt(-height, 0);
        annotationToolBoxAnimator.setDuration(700);
        annotationToolBoxAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                android.widget.RelativeLayout.LayoutParams paramsRds = (android.widget.RelativeLayout.LayoutParams) v
                        .getLayoutParams();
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
     * Slides the panel down and clears the selected look on the bubble children; mMode and
     * mCurrentIndex are left unchanged.
     */
    public void collapseAnnotationToolBox(View view) {
        annotationToolBoxMovingDownAnimation(mAnnotationToolPanel);
        int count = mZoomableViewGroup.getChildCount();
        for (int i = 0; i <= count; i++) {
            View child = mZoomableViewGroup.getChildAt(i);
            if (child instanceof AnnotationBubbleView) {
                child.setSelected(false);
            }
        }
    }

    /*****************************************
     * Annotation Fragment
     ****************************************/
    public static class AnnotationContentFragment extends Fragment {

        /**
         * Argument keys are shared with the adapter's getItem, which fills them for each page.
         */
        public static final String ANNOTATION_INDEX = "ANNOTATION_INDEX";
        public static final String ANNOTATION_TEXT_CONTENT = "ANNOTATION_TEXT_CONTENT";
        public static final String ANNOTATION_AUDIO_FILENAME = "ANNOTATION_AUDIO_FILENAME";
        public static final String ANNOTATION_TYPE = "ANNOTATION_TYPE";
        public static final String ANNOTATION_MODE_EDITING = "ANNOTATION_MODE_EDITING";

        private RelativeLayout mTextLayout;
        private RelativeLayout mRecordAudioLayout;
        private RelativeLayout mPlayAudioLayout;

        private EditText mContentText;

        private TextView contentViewBubble;
        private CoboAudioView mAudioPlayer;
        private CoboAudioRecorder mAudioRecorder;

        private Annotation.AnnotationType mAnnotationType;
        private String mAudioFileName;
        /**
         * Read with getBoolean, which yields false when getItem left the key out outside editing
         * mode.
         */
        private Boolean mAnnotationModeEditing;

        private TextView mTextRemain;

        private AnnotationActivity mActivity;

        @Override
        public void onAttach(Activity activity) {
            if (activity instanceof AnnotationActivity) {
                mActivity = (AnnotationActivity) activity;
            }
            super.onAttach(activity);
        }

        /**
         * The framework needs a public no-argument constructor to recreate fragments; all state
         * comes through the arguments bundle.
         */
        public AnnotationContentFragment() {

        }

        private void linkXmlToObject(View rootView) {
            contentViewBubble = (TextView) rootView
                    .findViewById(R.id.annotation_content_view_bubble);
            mTextLayout = (RelativeLayout) rootView.findViewById(R.id.annotation_text_content_area);
            mRecordAudioLayout = (RelativeLayout) rootView
                    .findViewById(R.id.annotation_audio_record_area);
            mPlayAudioLayout = (RelativeLayout) rootView
                    .findViewById(R.id.annotation_audio_playback_area);
            mAudioPlayer = (CoboAudioView) rootView.findViewById(R.id.cobo_audio_player);
            mAudioRecorder = (CoboAudioRecorder) rootView.findViewById(R.id.cobo_audio_recorder);
            mContentText = (EditText) rootView.findViewById(R.id.annotation_content_edittext);
            mTextRemain = (TextView) rootView.findViewById(R.id.annotation_char_remain);
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_annotation_content, container, false);
            linkXmlToObject(rootView);

            Bundle args = getArguments();
            int index = args.getInt(ANNOTATION_INDEX);
            // The bubble label is 1-based: index 0 shows 1.
            contentViewBubble.setText(Integer.toString(index + 1));
            mAnnotationType = (Annotation.AnnotationType) args.getSerializable(ANNOTATION_TYPE);

            // When a recording finishes and its file exists, the page switches to playback.
            // mAudioFileName is updated, so saveAnnotation sees the new file through
            // getAudioFileName.
            mAudioRecorder.initRecorder(new CoboAudioRecorder.DoneRecordingCallback() {

                @Override
                public void onDoneRecording() {
                    mAudioFileName = mAudioRecorder.getAudioFileName();
                    Log.d(TAG, "Recorded Audio File Name: " + mAudioFileName);
                    File audioFile = new File(mAudioFileName);
                    if (audioFile.exists()) {
                        mTextLayout.setVisibility(View.GONE);
                        mRecordAudioLayout.setVisibility(View.GONE);
                        mPlayAudioLayout.setVisibility(View.VISIBLE);

                        mAudioPlayer.initPlayer(mAudioFileName,
                                CoboAudioView.LOAD_MEDIA_PLAYER_AT_CLICK);
                    }
                }

                @Override
                public void onUpdateBubbleCount(String timeLeft) {
                    if (getActivity() != null) {
                        // The timer label is looked up in the activity's hierarchy, not the
                        // fragment's; both lookups are null-checked because the fragment may be
                        // detached or the label absent.
                        TextView counter = (TextView) getActivity().findViewById(R.id.timerCount);
                        if (counter != null) {
                            counter.setText(timeLeft);
                        }
                    }
                }

                @Override
                public void onStartRecording() {

                }
            });

            mAnnotationModeEditing = args.getBoolean(ANNOTATION_MODE_EDITING);
            mAudioFileName = args.getString(ANNOTATION_AUDIO_FILENAME);

            // An audio page with a source shows the player only outside editing; while editing, or
            // with no source, it shows the recorder. Example: a saved audio annotation opened in
            // edit mode shows the recorder even though it has a URL. Text pages show the editor.
            if (mAnnotationType == Annotation.AnnotationType.AUDIO_ANNOTATION) {
                if (mAudioFileName != null && !mAnnotationModeEditing) {

                    mTextLayout.setVisibility(View.GONE);
                    mRecordAudioLayout.setVisibility(View.GONE);
                    mPlayAudioLayout.setVisibility(View.VISIBLE);
                    mAudioPlayer.initPlayer(mAudioFileName);
                }
                else {
                    mTextLayout.setVisibility(View.GONE);
                    mRecordAudioLayout.setVisibility(View.VISIBLE);
                    mPlayAudioLayout.setVisibility(View.GONE);
                }
            }
            else if (mAnnotationType == Annotation.AnnotationType.TEXT_ANNOTATION) {
                this.mTextLayout.setVisibility(View.VISIBLE);
                mRecordAudioLayout.setVisibility(View.GONE);
                mPlayAudioLayout.setVisibility(View.GONE);
            }

            mContentText.setHint(getString(R.string.type_your_annotation));
            mContentText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(
                        CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(
                        CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Counts against a 140-character limit; any remainder of 1 or less, including
                    // 0 and negatives, uses the singular string. Example: 139 characters give
                    // remain 1 and the singular form.
                    int remain = 140 - mContentText.getText().length();
                    if (remain > 1) {
                        mTextRemain.setText(String.format(getString(R.string.chars_remain), remain));
                    }
                    else {
                        mTextRemain.setText(String.format(getString(R.string.char_remain), remain));
                    }
                }
            });

            // The text field accepts focus and input only on pages built in editing mode.
            if (mAnnotationModeEditing) {
                mContentText.setFocusable(true);
                mContentText.setFocusableInTouchMode(true);
                mContentText.setClickable(true);
            }
            else {
                mContentText.setFocusable(false);
                mContentText.setFocusableInTouchMode(false);
                mContentText.setClickable(false);
            }

            // Initial counter only; onResume recomputes it after loading the stored text.
            mTextRemain.setText(String.format(getString(R.string.chars_remain), 140));

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Pages are destroyed and rebuilt often because of POSITION_NONE, so the player is
            // released with each view.
            mAudioPlayer.destroyPlayer();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Each resume reloads the stored content from the arguments, replacing any text typed
            // but not yet saved.
            String content = getArguments().getString(ANNOTATION_TEXT_CONTENT);
            mContentText.setText(content, TextView.BufferType.EDITABLE);
            int remain = 140 - mContentText.getText().length();
            if (remain > 1) {
                mTextRemain.setText(String.format(getString(R.string.chars_remain), remain));
            }
            else {
                mTextRemain.setText(String.format(getString(R.string.char_remain), remain));
            }
        }

        /**
         * saveAnnotation reads this to get the live editor text.
         */
        public String getContent() {
            Log.w("GETCONTENT", mContentText.toString());
            return mContentText.getText().toString();
        }

        public void loseFocus() {
            mContentText.clearFocus();
        }

        /**
         * Holds either the source from the arguments (local file or URL) or the file from the last
         * finished recording.
         */
        public String getAudioFileName() {
            return mAudioFileName;
        }
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment for each annotation bubble.
     */
    public class AnnotationContentPagerAdapter extends FragmentStatePagerAdapter {

        public AnnotationContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds page i from the bubble at i, giving the index, type and text. For audio it passes
         * the local file in preference to the URL. The editing flag is added only in editing mode.
         * Both audio fields must be non-null because isEmpty is called on them.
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
                args.putString(AnnotationContentFragment.ANNOTATION_AUDIO_FILENAME,
                        ann.audioFileName);
            }
            else if (!ann.audioURL.isEmpty()) {
                args.putString(AnnotationContentFragment.ANNOTATION_AUDIO_FILENAME, ann.audioURL);
            }
            if (mMode == AnnotationMode.MODE_EDITING) {
                args.putBoolean(AnnotationActivity.AnnotationContentFragment.ANNOTATION_MODE_EDITING,
                        true);
            }

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return mAnnotationBubbles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are 1-based, so position 0 is OBJECT 1.
            return "OBJECT " + (position + 1);
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged destroy and recreate every page. This is
         * how mode and type changes reach fragments whose arguments are fixed when they are
         * created.
         */
        @Override
        public int getItemPosition(Object item) {
            return POSITION_NONE;
        }
    }

    /**
     * On the first call ever, commits the AnnotationTutorial flag at once, so later calls skip
     * this. After 500 ms it blurs the current screen and, when the blur completes, opens the
     * tutorial page through AppFlowController.
     */
    public void showTutorial() {
        SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
        if (!mPrefs.getBoolean("AnnotationTutorial", false)) {
            mPrefs.edit().putBoolean("AnnotationTutorial", true).commit();

            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BlurBehind.getInstance().execute(((Activity) AnnotationActivity.this.context),
                            new OnBlurCompleteListener() {
                                @Override
                                public void onBlurComplete() {
                                   AppFlowController.openAnnotationTutorialPage((Activity) AnnotationActivity.this.context);
                                }
                            });

                }
            }, 500);

        }

    }

}
