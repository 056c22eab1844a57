/*
 * Splash screen that plays four background-and-letter zoom animations one after another, then
 * opens AuthActivity with a fade and finishes. RoboGuice injects the layout, the views and the
 * resources, and the base context is wrapped by Calligraphy. onResume builds the chain.
 * SplashAnimation links SingleSplashAnimation steps through each step's next pointer, so the end
 * of one step's background animation starts the next step. start hands the final callback to the
 * last step and runs the first.
 */
package com.sollavan.android.cobo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;

import javax.inject.Inject;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@ContentView(R.layout.activity_splash)
public class SplashActivity extends RoboFragmentActivity {

    private static final String TAG = SplashActivity.class.getName();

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

    @InjectView(R.id.cobo_splash_desc)
    TextView description;

    @InjectView(R.id.cobo_splash_caption)
    TextView caption;

    @InjectResource(R.integer.splash_duration)
    int splash;

    @Inject
    LayoutInflater layoutInflater;

    /**
     * Used as the intent source inside the anonymous end callback, where this would refer to the
     * Runnable.
     */
    private SplashActivity mContext = this;

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each constructor hides its background and letter, so all four pairs stay invisible until
        // their turn.
        SingleSplashAnimation anim1 = new SingleSplashAnimation(this, bg1, letter1);
        SingleSplashAnimation anim2 = new SingleSplashAnimation(this, bg2, letter2);
        SingleSplashAnimation anim3 = new SingleSplashAnimation(this, bg3, letter3);
        SingleSplashAnimation anim4 = new SingleSplashAnimation(this, bg4, letter4);

        SplashAnimation splashAnim = new SplashAnimation();

        // Builds the chain anim1 → anim2 → anim3 → anim4; the SingleSplashAnimation overload of
        // next is chosen, so nothing runs yet.
        splashAnim.next(anim1).next(anim2).next(anim3).next(anim4);

        // The callback is only stored here; start() attaches it after the last step.
        splashAnim.endWithCallback(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(mContext, AuthActivity.class);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.com_sollavan_page_fade_in, R.anim.com_sollavan_page_fade_out);
            }
        });

        // The chain is built and started on every onResume.
        splashAnim.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * One step of the splash: it reveals a background and a letter, zooms the background in and
     * the letter out, and then runs mNext.
     */
    public class SingleSplashAnimation implements Runnable {

        private Context mContext;
        private Runnable mNext;
        private View mBackground;
        private View mLetter;

        SingleSplashAnimation(Context context, View background, View letter) {
            this.mContext = context;
            this.mBackground = background;
            this.mLetter = letter;
            this.mNext = null;

            // Hidden at construction so the views do not show before run() starts their
            // animations.
            this.mBackground.setVisibility(View.INVISIBLE);
            this.mLetter.setVisibility(View.INVISIBLE);
        }

        public void next(Runnable nextSplash) {
            mNext = nextSplash;
        }

        @Override
        public void run() {
            // Fresh Animation objects are loaded on each run, so no animation state is shared
            // between steps.
            Animation bgAnimation = AnimationUtils.loadAnimation(mContext, R.anim.com_sollavan_splash_zoom_in);
            Animation letterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.com_sollavan_splash_zoom_out);

            this.mBackground.setVisibility(View.VISIBLE);
            this.mLetter.setVisibility(View.VISIBLE);

            this.mBackground.startAnimation(bgAnimation);
            this.mLetter.startAnimation(letterAnimation);

            // Only the background animation's end advances the chain; the letter animation's end
            // is not tracked.
            bgAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // For the last step, mNext is the end callback set by start(); it is null if
                    // no callback was given.
                    if (mNext != null) {
                        mNext.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Builder that links SingleSplashAnimation steps in insertion order and runs them with an
     * optional final callback.
     */
    public class SplashAnimation {
        private SingleSplashAnimation mLast;
        private SingleSplashAnimation mFirst;

        private Runnable callback;

        SplashAnimation() {
            mLast = null;
            mFirst = null;
            callback = null;
        }

        SplashAnimation(SingleSplashAnimation first) {
            mLast = mFirst = first;
            callback = null;
        }

        /**
         * At least one step must be added first; with none, mFirst is null and run() throws a
         * NullPointerException.
         */
        public void start() {
            if (callback != null) {
                mLast.next(callback);
            }

            mFirst.run();
        }

        public SplashAnimation endWithCallback(Runnable runnable) {
            callback = runnable;

            return this;
        }

        /**
         * The first call sets both ends; later calls link the old last step to the new one. After
         * adding anim1 to anim4: mFirst=anim1, mLast=anim4, and anim1.mNext=anim2,
         * anim2.mNext=anim3, anim3.mNext=anim4.
         */
        public SplashAnimation next(SingleSplashAnimation nextSplash) {
            if (mFirst == null && mLast == null) {
                mLast = nextSplash;
                mFirst = nextSplash;
            } else {
                mLast.next(nextSplash);
                mLast = nextSplash;
            }

            return this;
        }

        /**
         * Runs the given Runnable at once and does not add it to the chain.
         */
        public SplashAnimation next(Runnable runnable) {
            runnable.run();

            return this;
        }
    }
}
