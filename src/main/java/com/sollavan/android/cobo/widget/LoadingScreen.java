/*
 * Shows a full-screen, semi-transparent overlay over an activity's root view, with a looping frame
 * animation and a message, through one lazily created shared instance. Each show is meant to be
 * paired with a close. show counts up and attaches the overlay only when nothing is showing or the
 * parent changes. close counts down and detaches it from lastAppear when the count reaches zero.
 */
package com.sollavan.android.cobo.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.util.Util;

public class LoadingScreen extends FrameLayout {
	/**
	 * show(ViewGroup) and close add and remove this shared instance rather than this, so
	 * getInstance must have created it first.
	 */
	private static LoadingScreen sInstance;
	private final static String TAG = LoadingScreen.class.getName();

	private AnimationDrawable anim;

	private TextView textView;
	private ImageView imageView;
	private ViewGroup lastAppear;
	/**
	 * Number of outstanding show calls. For example, two shows on the same root give 2 with a
	 * single attach, and the overlay stays until the second close brings the count to 0.
	 */
	private int loadedCount = 0;
	private int ww = 0, hh = 0;

	public static synchronized LoadingScreen getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LoadingScreen(context);
		}
		return sInstance;
	}

	public void clearAllLoading() {
		// Setting the count to 1 makes the following close reach 0 and detach the overlay, however
		// many shows were pending.
		loadedCount = 1;
		close();
	}

	public LoadingScreen(Context context) {
		super(context);
		anim = new AnimationDrawable();
		imageView = new ImageView(context);
		textView = new TextView(context);
		init(context);

	}

	public LoadingScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		anim = new AnimationDrawable();
		imageView = new ImageView(context);
		textView = new TextView(context);
		init(context);
	}

	public LoadingScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		anim = new AnimationDrawable();
		imageView = new ImageView(context);
		textView = new TextView(context);
		init(context);

	}

	public void show(Activity a){
		show(a,getContext().getString(R.string.Processing));
	}
	
	public void show(Activity a,String msg) {
		if(a==null){
			Log.d(TAG,"activity==null");
			return;
		}
		
		Window w=a.getWindow();
		if(w==null){
			Log.d(TAG,"window==null");
			return;
		}
		
		View v=w.getDecorView();
		if(v==null){
			Log.d(TAG,"decorView==null");
			return;
		}
		
		View root=v.getRootView();
		if(root==null){
			Log.d(TAG,"rootView==null");
			return;
		}
		
		
		textView.setText(msg);
		
		ViewGroup targetGroup = (ViewGroup) (root);
		measure(0,0);
		textView.measure(0,0);
		// Centres the text horizontally: a screen width of 1080 and a text width of 200 give x =
		// 540 - 100 = 440.
		ww=(int) (Util.getScreenWidth(a)*0.5)-(textView.getMeasuredWidth()/2);
		textView.setX(ww);
		
		// Centres the text vertically, then moves it 60dp below the centre of the screen.
		hh=(int) ((Util.getScreenHeight(a)*0.5)-(textView.getMeasuredHeight()/2)+Util.getOneDp(a)*60);
		textView.setY(hh);

		show(targetGroup);
	}

	public void show(ViewGroup an) {
		Log.d("Loading", String.valueOf(loadedCount));

		// Attaches only when nothing is showing or a different non-null parent is given; a repeat
		// show on the same parent only counts. Any exception during the move is swallowed, and the
		// count still rises.
		if (loadedCount == 0 || (an != lastAppear && an != null)) {

			try {
				// Detaches from the previous parent first, because a view may have only one
				// parent.
				if (sInstance.getParent() instanceof ViewGroup)
					((ViewGroup) sInstance.getParent()).removeView(sInstance);
				an.addView(sInstance);
				lastAppear = an;
				Log.d(TAG, "Last Appear changed");

			} catch (Exception e) {

			}
		}
		loadedCount++;
	}

	public void close() {

		loadedCount--;
		// Detaches once no shows remain; a failure, such as an unset lastAppear, is printed rather
		// than thrown.
		if (loadedCount <= 0) {
			try {
				lastAppear.removeView(sInstance);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Clamps extra closes to 0 so the next show still attaches and counts from 1.
			if (loadedCount < 0)
				loadedCount = 0;
		}
	}

	public void close(ViewGroup an) {
		close();
	}

	private void init(Context context) {

		// Sixteen frames of 50 ms each make an 800 ms cycle, which repeats because one-shot is
		// turned off below.
		anim.addFrame(getResources().getDrawable(R.drawable.load_full_01), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_02), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_03), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_04), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_05), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_06), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_07), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_08), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_09), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_10), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_11), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_12), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_13), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_14), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_15), 50);

		anim.addFrame(getResources().getDrawable(R.drawable.load_full_16), 50);

		this.setLayoutParams(new FrameLayout.LayoutParams(Util.ScreenWidth,
				Util.ScreenHeight));

		this.addView(imageView);
		this.addView(textView);
		
		String msg = getContext().getString(R.string.Processing);
		textView.setText(msg);
		textView.setTextSize(20);
		textView.setAlpha((float) 0.8);
		// The later size wins, so the text ends at 12 sp.
		textView.setTextSize(12);
		textView.setTypeface(Util.getInstance().AvenirNextDemiBold);
		
		imageView.setImageDrawable(anim);

		anim.setOneShot(false);
		anim.start();
		imageView.setBackgroundColor(0xFF000000);
		// Because it is clickable, the dark full-screen image consumes taps, so views underneath
		// get none while the overlay is shown.
		imageView.setClickable(true);

		imageView.setAlpha((float) 0.8);

		imageView.setScaleType(ImageView.ScaleType.CENTER);

		imageView.setMinimumWidth(Util.getScreenWidth(context));
		imageView.setMinimumHeight(Util.getScreenHeight(context));
	}
}
