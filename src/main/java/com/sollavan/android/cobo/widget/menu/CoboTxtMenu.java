package com.sollavan.android.cobo.widget.menu;

import android.content.Context;
import android.view.LayoutInflater;

/**
 * Pop-up menu of text items: a CoboConfirmMenu without a title, with its own listener type.
 */
public class CoboTxtMenu extends CoboConfirmMenu {

    public interface OnMenuItemSelectedListener extends CoboConfirmMenu.OnMenuItemSelectedListener {
    }

    public CoboTxtMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater lo) {
        super(context, listener, lo);
    }
}
