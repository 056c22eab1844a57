/*
 * An image button that fades its background while the user interacts with it. When hovered,
 * pressed or focused, the background takes the alpha read from the AlphaStateButton styleable;
 * otherwise it is fully opaque. The attribute is read once, by the constructors that receive XML
 * attributes, and the one-argument constructor leaves alpha at 255.
 */
package com.sollavan.android.cobo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageButton;

import com.sollavan.android.cobo.R;

public class AlphaStateButton extends ImageButton {

    //sets button alpha
    protected int alpha = 255;

    public AlphaStateButton(Context context) {
        super(context);
    }

    public AlphaStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButtonStyle(attrs);
    }

    public AlphaStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initButtonStyle(attrs);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
    }

    @Override
    protected void drawableStateChanged() {
        // Requires a background drawable, because getBackground() is used here without a null
        // check.
        if (isHovered() || isPressed() || isFocused()){
            getBackground().setAlpha(alpha);
        }
        else {
            getBackground().setAlpha(255);
        }

        super.drawableStateChanged();
    }

    private void initButtonStyle(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AlphaStateButton);

        // Index 0 is the first attribute of the styleable. When it is absent the default 255 is
        // kept, so an unconfigured button never fades.
        alpha = typedArray.getInt(0, 255);
        typedArray.recycle();
    }
}
