/*
 * A clickable bubble with centred white text, drawn on the annotation_bubble drawable. It shows a
 * one-based number for its zero-based index and carries an Annotation for callers.
 */
package com.sollavan.android.cobo.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.model.Annotation;

public class AnnotationBubbleView extends TextView {
	
	public float mPrevX = 0;
	public float mPrevY = 0;
	
	private int mIndex;
	public Annotation mAnnotation;

	public AnnotationBubbleView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		setTextColor( Color.WHITE );
		setBackgroundColor( 0 );
		setGravity( Gravity.CENTER );
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams ( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		setLayoutParams( layoutParams );
		setGravity( Gravity.CENTER );
		// Replaces the transparent background colour set above with the bubble drawable.
		setBackgroundResource( R.drawable.annotation_bubble );
		setClickable( true );
	}
	
	public void setIndex( int pIndex ) {
		mIndex = pIndex;
		// The display is one-based: index 0 shows "1" and index 4 shows "5".
		setText( "" + (mIndex + 1) );
	}
	
	public int getIndex(){
		return mIndex;
	}
}
