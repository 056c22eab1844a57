package com.sollavan.android.cobo.util.text;

import android.text.style.ClickableSpan;

/**
 * A text to put in place of a key in a TextViewFormatter template, optionally clickable.
 */
public class Piece {

    final String key;
    final String text;
    ClickableSpan clickSpan;

    private Piece(String key, String text) {
        this.key = key;
        this.text = text;
    }

    public static Piece put(String key, String text) {
        return new Piece(key, text);
    }

    public Piece click(ClickableSpan span) {
        clickSpan = span;
        return this;
    }
}
