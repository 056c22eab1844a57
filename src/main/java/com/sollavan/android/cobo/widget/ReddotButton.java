/*
 * A check box that shows an item's reddot count and toggles the user's reddot on it through the
 * Api, changing the model before the request is sent. initButton stores the activity, item and
 * optional callback. It installs a checked-change listener that swaps the click handler between
 * reddotClick and unreddotClick, then calls refresh to sync the checked state and count from the
 * item. Each click disables the button until the request answers: success re-enables it, and
 * failure reverts the model, count and checked state.
 */
package com.sollavan.android.cobo.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sollavan.android.cobo.model.BaseModel;
import com.sollavan.android.cobo.networking.Api;

public class ReddotButton extends CheckBox implements CoboButton {

    private final static String TAG = ReddotButton.class.getName();

    /**
     * Model that is shown and changed; when it is null, refresh disables the button.
     */
    private BaseModel.ReddotableObject item;
    private Activity activity;
    private ReddotBtnCallback callback;

    public interface ReddotBtnCallback {
        public void onReddoted();
        public void onUnReddoted();
    }

    public ReddotButton(Context context) {
        super(context);
    }

    public ReddotButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReddotButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initButton(Activity activity, BaseModel.ReddotableObject item) {
        initButton(activity, item, null);
    }

    public void initButton(Activity activity, BaseModel.ReddotableObject item, ReddotBtnCallback callback) {
        this.activity = activity;
        this.item = item;
        this.callback = callback;

        // CompoundButton toggles its checked state before calling the click listener. A click on
        // an unchecked box therefore flips it to checked, this listener installs reddotClick, and
        // that handler runs for the same click.
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    buttonView.setOnClickListener(unreddotClick);
                } else {
                    buttonView.setOnClickListener(reddotClick);
                }
            }
        });

        refresh();
    }

    public void updateButton(BaseModel.ReddotableObject item) {
        this.item = item;
        refresh();
    }

    /**
     * A null item removes the click handler and disables the button. Otherwise the checked state
     * mirrors whether the user reddoted the item, and any change of that state resets the handler
     * through the listener.
     */
    private void refresh() {
        if (item == null) {
            super.setOnClickListener(null);
            super.setEnabled(false);
        } else {
            if (item.isReddotedByUser()) {
                super.setChecked(true);
            } else {
                super.setChecked(false);
            }
        }

        updateReddotCountDisplay();

        invalidate();
        super.setGravity(Gravity.CENTER);
    }

    private View.OnClickListener reddotClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Disable retouch while sending request
            ReddotButton.super.setEnabled(false);
            // Keeps the item that was sent, so a failure reverts that object even if updateButton
            // has replaced item in the meantime.
            final BaseModel.ReddotableObject clicked = item;


            // The model and count change before the request is sent, so the display updates at
            // once. On failure the model, count and checked state are restored.
            item.reddotedByUser();
            updateReddotCountDisplay();

            if (callback != null) {
                callback.onReddoted();
            }

            Api.getInstance().createReddot(activity, item, new Api.ApiCallback() {
                @Override
                public void onSuccess() {
                    ReddotButton.super.setEnabled(true);
                    ReddotButton.super.setChecked(true);
                }

                @Override
                public void onFail() {
                    clicked.unReddotedByUser();
                    updateReddotCountDisplay();
                    // Unchecking the box here fires the listener, which installs unreddotClick
                    // again.
                    ReddotButton.super.setChecked(false);
                    ReddotButton.super.setEnabled(true);
                }
            });
        }
    };

    private View.OnClickListener unreddotClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Disable retouch while sending request
            ReddotButton.super.setEnabled(false);
            final BaseModel.ReddotableObject clicked = item;

            // Mirrors reddotClick: the reddot is removed locally first and restored if
            // deleteReddot fails.
            item.unReddotedByUser();
            updateReddotCountDisplay();

            if (callback != null) {
                callback.onUnReddoted();
            }

            Api.getInstance().deleteReddot(activity, item, new Api.ApiCallback() {

                @Override
                public void onSuccess() {
                    ReddotButton.super.setEnabled(true);
                    ReddotButton.super.setChecked(false);
                }

                @Override
                public void onFail() {
                    clicked.reddotedByUser();
                    updateReddotCountDisplay();
                    ReddotButton.super.setChecked(true);
                    ReddotButton.super.setEnabled(true);
                }
            });
        }
    };

    /**
     * Shows the item's count as the button text, and does nothing when the item is null.
     */
    public void updateReddotCountDisplay() {
        if (item == null) {
            return;
        }
        super.setText(String.valueOf(item.reddotCount()));
    }

    @Override
    public void setup() {

    }

    @Override
    public void setActionLabel() {

    }
}
