package com.sollavan.android.cobo.util.blur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.enrique.stackblur.StackBlurManager;

/**
 * Blurred backdrops for screens opened over another one. execute takes a snapshot of an
 * activity's window, blurs it in the background and keeps it; the next screen then shows it as
 * its window background (setBackground) or gets it as a drawable (setBackgroundSheet), tinted
 * with the filter colour at the given alpha (0-255).
 */
public class BlurBehind {

    private static final int SCALE_DOWN = 4;
    private static final int BLUR_RADIUS = 8;

    private static BlurBehind sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Bitmap mBlurred;
    private int mAlpha = 0;
    private int mFilterColor = Color.TRANSPARENT;

    public static synchronized BlurBehind getInstance() {
        if (sInstance == null) {
            sInstance = new BlurBehind();
        }
        return sInstance;
    }

    public void execute(Activity activity, final OnBlurCompleteListener listener) {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() / SCALE_DOWN;
        int height = decor.getHeight() / SCALE_DOWN;
        if (width == 0 || height == 0) {
            mBlurred = null;
            listener.onBlurComplete();
            return;
        }
        final Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshot);
        canvas.scale(1f / SCALE_DOWN, 1f / SCALE_DOWN);
        decor.draw(canvas);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap blurred = new StackBlurManager(snapshot).process(BLUR_RADIUS);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBlurred = blurred;
                        listener.onBlurComplete();
                    }
                });
            }
        }).start();
    }

    public BlurBehind withAlpha(int alpha) {
        mAlpha = alpha;
        return this;
    }

    public BlurBehind withFilterColor(int color) {
        mFilterColor = color;
        return this;
    }

    public void setBackground(Activity activity) {
        BitmapDrawable drawable = setBackgroundSheet(activity);
        if (drawable != null) {
            activity.getWindow().setBackgroundDrawable(drawable);
        }
    }

    /** The kept blur, tinted; null when nothing has been blurred. */
    public BitmapDrawable setBackgroundSheet(Activity activity) {
        if (mBlurred == null) return null;
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), mBlurred);
        int tint = Color.argb(mAlpha, Color.red(mFilterColor), Color.green(mFilterColor), Color.blue(mFilterColor));
        drawable.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }
}
