package com.sollavan.android.cobo.util.text;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Sets a TextView's text from a template whose keys, written in braces ("{privacy_policy}"),
 * are replaced by pieces; a piece with a ClickableSpan becomes a link, and the view is made to
 * follow links. Only the first place of each key is filled.
 */
public class TextViewFormatter {

    private final TextView mTextView;
    private final String mTemplate;
    private final ArrayList<Piece> mPieces = new ArrayList<Piece>();

    private TextViewFormatter(TextView textView, String template) {
        mTextView = textView;
        mTemplate = template;
    }

    public static TextViewFormatter use(TextView textView, String template) {
        return new TextViewFormatter(textView, template);
    }

    public TextViewFormatter put(Piece piece) {
        mPieces.add(piece);
        return this;
    }

    public void commit() {
        SpannableStringBuilder text = new SpannableStringBuilder(mTemplate);
        for (Piece piece : mPieces) {
            String needle = "{" + piece.key + "}";
            int at = text.toString().indexOf(needle);
            if (at < 0) continue;
            text.replace(at, at + needle.length(), piece.text);
            if (piece.clickSpan != null) {
                text.setSpan(piece.clickSpan, at, at + piece.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        mTextView.setText(text);
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
