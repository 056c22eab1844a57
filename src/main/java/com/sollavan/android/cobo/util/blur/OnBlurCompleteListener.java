package com.sollavan.android.cobo.util.blur;

/**
 * Called on the main thread when BlurBehind has blurred a screen.
 */
public interface OnBlurCompleteListener {
    void onBlurComplete();
}
