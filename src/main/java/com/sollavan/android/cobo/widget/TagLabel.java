/*
 * A clickable label in a fixed bold font. setLabel trims its text and gives it a coloured
 * underline, with the colour picked from the master string set by setIndex.
 */
package com.sollavan.android.cobo.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import com.sollavan.android.cobo.util.CustomizedUnderlineSpan;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.fontview.FontTextView;

public class TagLabel extends FontTextView{
	
    private String masterString;

    /**
     * Fixes the label's look: black text on a transparent background, 15 sp, 20dp tall and
     * wrapping its width.
     */
    public TagLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float onedp=Util.getOneDp(context);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.TRANSPARENT);
		setGravity(Gravity.LEFT);
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,(int)(20*onedp));
		
		setTextSize(15);
		setLayoutParams(params);		
		setClickable(true);
		Typeface type = Typeface.createFromAsset(this.getContext().getAssets(),"fonts/AvenirNext-DemiBold.ttf");
	    this.setTypeface(type);
	}

    public void setLabel(){
    	String exclude=getText().toString().trim();
    	setText(exclude);
    	
    	// The same master string always maps to the same palette entry, so labels sharing one get
    	// the same colour. setIndex must have supplied the string first.
    	final long hash=Util.getHashInteger(masterString);
    	final int color=Util.underlineColor[(int)(hash%Util.underlineColor.length)];

    	setLineSpacing(0f, 2f);
        //add underline
        SpannableString content = new SpannableString(getText());
        // The underline span covers the whole trimmed text.
        content.setSpan(new CustomizedUnderlineSpan(color,0,getText().length(),3,1),0,getText().length(), 0);
        setText(content);	
        
    }
    
	private int mIndex;
	public void setIndex(int pIndex,String master){mIndex=pIndex;masterString=master;}	
	public int getIndex(){return mIndex;}
    public String getMasterString(){return masterString;}

}
