/*
 * Plays a four-step splash: each background and letter pair zooms in at a multiple of the `splash`
 * duration resource. After four such steps a delayed task tells the host, through
 * `OnSplashFinishListener`, that the splash is done, then fades out the last letter, the caption
 * and the description. `onAttach` requires the host activity to implement that listener, and
 * `onDetach` clears it so the delayed task does nothing once the fragment is detached. `onCreate`
 * locks the host to portrait.
 */
package com.sollavan.android.cobo.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class SplashFragment extends RoboFragment {

    private static final String TAG = SplashFragment.class.getName();

    /**
     * Step length in milliseconds, read from an integer resource. For example, with 500 the pairs
     * start at 0, 500, 1000 and 1500, and the finish task runs at 2000.
     */
    @InjectResource(R.integer.splash_duration)
    int splash;

    @InjectView(R.id.cobo_splash_bg_1)
    ImageView bg1;

    @InjectView(R.id.cobo_splash_bg_2)
    ImageView bg2;

    @InjectView(R.id.cobo_splash_bg_3)
    ImageView bg3;

    @InjectView(R.id.cobo_splash_bg_4)
    ImageView bg4;

    @InjectView(R.id.cobo_splash_letter_1)
    ImageView letter1;

    @InjectView(R.id.cobo_splash_letter_2)
    ImageView letter2;

    @InjectView(R.id.cobo_splash_letter_3)
    ImageView letter3;

    @InjectView(R.id.cobo_splash_letter_4)
    ImageView letter4;

    @InjectView(R.id.cobo_splash_caption)
    TextView caption;

    @InjectView(R.id.cobo_splash_desc)
    TextView description;

    /**
     * Callback to the host activity when the splash animation finishes.
     */
    public interface OnSplashFinishListener {
        public void onSplashFinish();
    }

    /**
     * Set in `onAttach` and nulled in `onDetach`; the delayed finish task checks it for null
     * before use.
     */
    OnSplashFinishListener mFinishListener;

    public static SplashFragment newInstance() {
        SplashFragment fragment = new SplashFragment();
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        animateSingleSplash(bg1, letter1, 0);
        animateSingleSplash(bg2, letter2, splash);
        animateSingleSplash(bg3, letter3, splash * 2);
        animateSingleSplash(bg4, letter4, splash * 3);

        // Finally, notify the host activity and fade out the splash
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // fragment was detached before the splash finished
                if (mFinishListener == null) {
                    return;
                }
                // The host is notified before the fade begins, so it can react while these views
                // are still fading.
                mFinishListener.onSplashFinish();
                Animation fadeOutAnim =  AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
                // A single fade instance drives all three views, so its one listener hides them
                // together when the fade ends.
                letter4.setAnimation(fadeOutAnim);
                caption.startAnimation(fadeOutAnim);
                description.startAnimation(fadeOutAnim);
                fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Each animation is cleared before the view is set to `GONE`, so the view
                        // drops its finished fade.
                        letter4.clearAnimation();
                        letter4.setVisibility(View.GONE);
                        caption.clearAnimation();
                        caption.setVisibility(View.GONE);
                        description.clearAnimation();
                        description.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }
        }, splash * 4);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation is set on the host activity, so the portrait lock stays in effect after
        // this fragment goes away.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails at attach time, with the activity
        // named in the exception message.
        try {
            mFinishListener = (OnSplashFinishListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSplashFinishListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mFinishListener = null;
    }

    /**
     * Both views start hidden, then each is shown and animated after `timeOffset` milliseconds:
     * the background with the zoom-in animation, the letter with the zoom-out one. Each call loads
     * fresh instances, so the four pairs never share an animation.
     */
    protected void animateSingleSplash(ImageView background, ImageView letter, int timeOffset) {
        Activity activity = getActivity();
        Animation backgroundAnim = AnimationUtils.loadAnimation(activity, R.anim.com_sollavan_splash_zoom_in);
        // `INVISIBLE` keeps the view's layout space, so the other views do not shift while it
        // waits for its offset.
        background.setVisibility(View.INVISIBLE);
        startAnimationWithOffset(background, backgroundAnim, timeOffset);
        Animation zoomInOutAnim = AnimationUtils.loadAnimation(activity, R.anim.com_sollavan_splash_zoom_out);
        letter.setVisibility(View.INVISIBLE);
        startAnimationWithOffset(letter, zoomInOutAnim, timeOffset);
    }

    protected void startAnimationWithOffset(final View view, final Animation animation, int offset) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        // `postDelayed` runs on the UI thread after `offset` milliseconds; even an offset of 0 is
        // posted and runs after the current pass. Visibility is restored just before the animation
        // starts.
        view.postDelayed(new Runnable() {
            public void run() {
                view.setVisibility(View.VISIBLE);
                view.startAnimation(animation);
            }
        }, offset);
    }

}
