package com.sollavan.android.cobo.widget.menu;

/**
 * One entry of a CoboConfirmMenu or CoboTxtMenu: the caption shown and the id the listener
 * compares.
 */
public class CoboMenuTxtItem {

    private String mCaption;
    private int mId;

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }
}
