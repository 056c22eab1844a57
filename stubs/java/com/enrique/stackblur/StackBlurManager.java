package com.enrique.stackblur;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the stack-blur library's StackBlurManager: blurs the bitmap it is given with a
 * box blur run twice along each axis. processRenderScript does the same work in Java (no
 * RenderScript here). returnBlurredImage gives the last result, or the source before any.
 */
public class StackBlurManager {

    private final Bitmap mSource;
    private Bitmap mResult;

    public StackBlurManager(Bitmap image) {
        mSource = image;
        mResult = image;
    }

    public Bitmap process(int radius) {
        int w = mSource.getWidth();
        int h = mSource.getHeight();
        int[] pixels = new int[w * h];
        mSource.getPixels(pixels, 0, w, 0, 0, w, h);
        if (radius > 0) {
            int[] tmp = new int[w * h];
            for (int round = 0; round < 2; round++) {
                blurRowsTransposed(pixels, tmp, w, h, radius);
                blurRowsTransposed(tmp, pixels, h, w, radius);
            }
        }
        mResult = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        return mResult;
    }

    public Bitmap processRenderScript(Context context, float radius) {
        return process((int) radius);
    }

    public Bitmap returnBlurredImage() {
        return mResult;
    }

    /** Averages each row of in (w x h) over 2r+1 pixels and writes it as a column of out (h x w). */
    private static void blurRowsTransposed(int[] in, int[] out, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[row + Math.min(Math.max(i, 0), w - 1)];
                sa += p >>> 24; sr += (p >> 16) & 0xff; sg += (p >> 8) & 0xff; sb += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                int pOut = in[row + Math.max(x - r, 0)];
                int pIn = in[row + Math.min(x + r + 1, w - 1)];
                sa += (pIn >>> 24) - (pOut >>> 24);
                sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                sb += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }
}
