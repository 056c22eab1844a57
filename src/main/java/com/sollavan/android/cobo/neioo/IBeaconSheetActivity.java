/*
 * Turns the JSON custom field passed in the launching intent into a bottom sheet drawn over a
 * blurred snapshot of the screen behind it. handleCustomField parses the field's ui_type to pick
 * one of four layouts. It fills in the title and description, picks button images by the stored
 * language, wires every dismiss control to onBackPressed and the show-more button to a target
 * page, then animates the panel and the background. changeArtPiece runs the same path with
 * isChange set to true: it reuses the first blur and cross-fades a screenshot of the old sheet.
 * onResume and onPause both hand this activity to NeiooController, and onPause also calls
 * stopNeioo.
 */
package com.sollavan.android.cobo.neioo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.model.IBeaconCustomField;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.blur.BlurBehind;
import com.sollavan.android.cobo.widget.OnSingleClickListener;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class IBeaconSheetActivity extends Activity {
	/**
	 * Values of the custom field's ui_type string after parsing; each selects one layout in
	 * handleCustomField, and any other number matches no case, so no layout is set.
	 */
	public static final int UI_TYPE_NO_LANDING         = 1;
	public static final int UI_TYPE_NO_IMAGE           = 2;
	public static final int UI_TYPE_NEARBY_ART         = 3;
	public static final int UI_TYPE_NEARBY_EXHIBITION  = 4;
	
	/**
	 * Values of target_type, read only when a show-more button is clicked; any other number does
	 * nothing and the sheet stays open.
	 */
	public static final int TARGET_COLLECTABLE = 1;
	public static final int TARGET_EXHIBITION = 2;
	public static final int TARGET_WEBSITE = 3;
	
	/**
	 * JSON of the sheet currently shown; replaced by changeArtPiece before it is parsed again.
	 */
	String rawData;
	
	Activity activity;
	/**
	 * Parsed form of rawData; the click listeners read it when clicked, not when they are
	 * attached.
	 */
	IBeaconCustomField iBeaconCustomField;
	/**
	 * Reassigned in every ui_type case to the new layout's background view; blurAnimation and
	 * onBackPressed both use it, so a layout must have been set first.
	 */
	ImageView v_ibeacon_sheet_background;
	/**
	 * Blurred backdrop, captured only on the first display and set again on each later layout.
	 */
	BitmapDrawable bitmapDrawable ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// The intent extra "custom_field" holds the JSON that becomes the first sheet.
		rawData = getIntent().getStringExtra("custom_field");	
		
		Gson gson = new Gson();
		
		iBeaconCustomField = gson.fromJson(rawData, IBeaconCustomField.class);
		
		// false marks a first display: the panel slides up and a fresh blur of the screen behind
		// is captured.
		handleCustomField(false);
		
		
	}
	
	
	public void blurAnimation(boolean isChange) {
		
		// The blur is captured only on the first display; on a change the drawable from the first
		// capture is put on the new layout's background view, so the backdrop stays the same
		// across art pieces.
		if (isChange==false) {
			bitmapDrawable = BlurBehind.getInstance()
					.withAlpha(90)
					.withFilterColor(Color.parseColor("#000000"))
					.setBackgroundSheet(activity);
		}
		
		// With a navigation bar the backdrop gets 20dp of top padding; without one it gets 35dp of
		// bottom padding.
		if (hasNavBar()) {
			final float scale = this.getResources().getDisplayMetrics().density;
			// Converts dp to pixels, rounding by adding 0.5 before truncating; at density 2.0 this
			// gives (int)(40 + 0.5) = 40 px.
			int dpAsPixels = (int) (20*scale + 0.5f);
			
			v_ibeacon_sheet_background.setPadding(0, dpAsPixels, 0, 0);
			v_ibeacon_sheet_background.setImageDrawable(bitmapDrawable);
		} else {
			final float scale = this.getResources().getDisplayMetrics().density;
			// Same conversion for 35dp; at density 3.0 it gives (int)(105 + 0.5) = 105 px.
			int dpAsPixels = (int) (35*scale + 0.5f);
			
			v_ibeacon_sheet_background.setPadding(0, 0, 0, dpAsPixels);
			v_ibeacon_sheet_background.setImageDrawable(bitmapDrawable);
		}
		
		
		Animation slow_fade_in =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slow_fade_in);
		v_ibeacon_sheet_background.startAnimation(slow_fade_in);
	}	
	
	public boolean hasNavBar () {
	    // Looks up the framework's bool resource by name; getIdentifier returns 0 when it does not
	    // exist, and the id > 0 check keeps getBoolean from throwing Resources.NotFoundException
	    // on such devices.
	    int id = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
	    return id > 0 && getResources().getBoolean(id);
	}	

	@Override
	public void onBackPressed() {
		// super finishes the activity by default; the fade-out and the overridden exit transition
		// below still apply to that closing.
		super.onBackPressed();
		
		Animation fast_fade_out =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fast_fade_out);
		v_ibeacon_sheet_background.startAnimation(fast_fade_out);		
		
		// Called right after the finish, so the slideup/slidedown pair replaces the default exit
		// transition.
		overridePendingTransition(R.anim.slideup, R.anim.slidedown);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hands this activity to the shared controller each time the sheet comes to the front.
		NeiooController neiooController = NeiooController.getInstance();
		neiooController.setActivity(this);
	}
	
	/**
	 * Swaps the shown sheet for the one described by a new JSON string without leaving the
	 * activity.
	 */
	public void changeArtPiece(String custom_field) {
		
		// screenshot of the current sheet, faded out over the new one
		Bitmap rootViewScreenShot = IBeaconSheetActivity.getBitmapFromView(findViewById(R.id.ibeacon_sheet_root));
		
		// change ui
		rawData = custom_field;

		Gson gson = new Gson();
		iBeaconCustomField = gson.fromJson(rawData, IBeaconCustomField.class);
		
		// true makes the panel fade in instead of sliding, and keeps the first blurred backdrop.
		handleCustomField(true);
		
		// loading animation
		ImageView ibeacon_sheet_root_bg = (ImageView) findViewById(R.id.ibeacon_sheet_root_bg);
		ibeacon_sheet_root_bg.setImageBitmap(rootViewScreenShot);
		
		Animation slow_fade_out =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slow_fade_out);
		ibeacon_sheet_root_bg.startAnimation(slow_fade_out);
		
	}
	
	/**
	 * Renders a view into a new ARGB_8888 bitmap at its current size: the background first, or
	 * plain white if there is none, then the view itself. The view must be laid out, since
	 * createBitmap throws IllegalArgumentException for a width or height of 0. At 4 bytes per
	 * pixel, a 1080x1920 view takes about 8.3 MB.
	 */
	public static Bitmap getBitmapFromView(View view) {
	      Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
	      Canvas canvas = new Canvas(returnedBitmap);
	      Drawable bgDrawable = view.getBackground();
	      if (bgDrawable!=null) 
	          bgDrawable.draw(canvas);
	      else 
	          canvas.drawColor(Color.WHITE);
	      view.draw(canvas);
	      return returnedBitmap;
	  }
	
	
	/**
	 * Builds the whole sheet for iBeaconCustomField: sound, analytics, layout, texts, button
	 * images, listeners and entry animations. isChange is passed on to slidePanel and
	 * blurAnimation.
	 */
	public void handleCustomField(boolean isChange) {
		
		// notification
		try {
			// Plays the default notification sound; any exception is printed and ignored, so a
			// failing sound never stops the sheet from showing.
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(activity.getApplicationContext(), notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Analytics
		GoogleQA googleQA = GoogleQA.getInstance();
		// The screen name joins a fixed prefix with the ga field; ga "A1" is recorded as "iBeacon
		// - A1".
		googleQA.recordScreen("iBeacon - " + iBeaconCustomField.ga);
		
		final CoboApp coboApp = CoboApp.getInstance();
		final SharedPreferences mPrefs = coboApp.getCoboPrefs();		
		// Defaults to an empty string, which matches none of en, tc or sc, so the buttons keep the
		// images their layout declares.
		String lang = mPrefs.getString("language", "");	
		
		// Integer.parseInt throws NumberFormatException if ui_type is not a number.
		switch (Integer.parseInt(iBeaconCustomField.ui_type)) {
		case UI_TYPE_NO_LANDING:
			// setContentView replaces the whole view tree, so every findViewById in this case must
			// come after it.
			setContentView(R.layout.activity_ibeacon_sheet_no_landing);
			
			LinearLayout lo_ibeacon_sheet_no_landing_msg_plane = (LinearLayout) findViewById(R.id.lo_ibeacon_sheet_no_landing_msg_plane);
			TextView tv_ibeacon_sheet_no_landing_title = (TextView) findViewById(R.id.tv_ibeacon_sheet_no_landing_title);
			TextView tv_ibeacon_sheet_no_landing_description = (TextView) findViewById(R.id.tv_ibeacon_sheet_no_landing_description);
			ImageView iv_ibeacon_sheet_no_landing_sure = (ImageView) findViewById(R.id.iv_ibeacon_sheet_no_landing_sure);
			ImageView iv_ibeacon_sheet_no_landing_close = (ImageView) findViewById(R.id.iv_ibeacon_sheet_no_landing_close);
			v_ibeacon_sheet_background = (ImageView) findViewById(R.id.v_ibeacon_sheet_no_landing_background);
			

			if (lang.equals("en")) {
				iv_ibeacon_sheet_no_landing_sure.setImageResource(R.drawable.btn_m01a_sure);
			} else if (lang.equals("tc")) {
				iv_ibeacon_sheet_no_landing_sure.setImageResource(R.drawable.btn_m02_sure_tc);
			} else if (lang.equals("sc")) {
				iv_ibeacon_sheet_no_landing_sure.setImageResource(R.drawable.btn_m02_sure_sc);
			}							
			
			tv_ibeacon_sheet_no_landing_title.setText(iBeaconCustomField.title);
			tv_ibeacon_sheet_no_landing_description.setText(iBeaconCustomField.desc);
			
			// The confirm button, the close button and a tap on the backdrop all dismiss the sheet
			// through onBackPressed, so they get the same fade-out and transition.
			iv_ibeacon_sheet_no_landing_sure.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					onBackPressed();
				}
			});
			iv_ibeacon_sheet_no_landing_close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
			v_ibeacon_sheet_background.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();	
				}
			});

			// The panel animates in first, then the backdrop is set up and fades in under it.
			slidePanel(lo_ibeacon_sheet_no_landing_msg_plane, isChange);
			blurAnimation(isChange);
			
			break;

		
		case UI_TYPE_NO_IMAGE:
			// The no-image type uses the website layout: text plus skip and show-more buttons,
			// with no picture.
			setContentView(R.layout.activity_ibeacon_sheet_website);
			
			LinearLayout lo_ibeacon_sheet_website_msg_plane = (LinearLayout) findViewById(R.id.lo_ibeacon_sheet_website_msg_plane);
			TextView tv_ibeacon_sheet_website_title = (TextView) findViewById(R.id.tv_ibeacon_sheet_website_title);
			TextView tv_ibeacon_sheet_website_description = (TextView) findViewById(R.id.tv_ibeacon_sheet_website_description);
			
			ImageView iv_ibeacon_sheet_website_skip = (ImageView) findViewById(R.id.iv_ibeacon_sheet_website_skip);
			ImageView iv_ibeacon_sheet_website_showmore = (ImageView) findViewById(R.id.iv_ibeacon_sheet_website_showmore);
			ImageView iv_ibeacon_sheet_website_close = (ImageView) findViewById(R.id.iv_ibeacon_sheet_website_close);
			v_ibeacon_sheet_background = (ImageView) findViewById(R.id.v_ibeacon_sheet_website_background);
			
		
			if (lang.equals("en")) {
				iv_ibeacon_sheet_website_skip.setImageResource(R.drawable.btn_m02a_skip);
				iv_ibeacon_sheet_website_showmore.setImageResource(R.drawable.btn_m02a_showmemore);
			} else if (lang.equals("tc")) {
				iv_ibeacon_sheet_website_skip.setImageResource(R.drawable.btn_m02_skip_tc);
				iv_ibeacon_sheet_website_showmore.setImageResource(R.drawable.btn_m02_showmemore_tc);
			} else if (lang.equals("sc")) {
				iv_ibeacon_sheet_website_skip.setImageResource(R.drawable.btn_m02_skip_sc);
				iv_ibeacon_sheet_website_showmore.setImageResource(R.drawable.btn_m02_showmemore_sc);
			}				
			
			tv_ibeacon_sheet_website_title.setText(iBeaconCustomField.title);
			tv_ibeacon_sheet_website_description.setText(iBeaconCustomField.desc);
			
			iv_ibeacon_sheet_website_skip.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					onBackPressed();
				}
			});
			iv_ibeacon_sheet_website_close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
			v_ibeacon_sheet_background.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();	
				}
			});
			// target_type is parsed at click time; each matching case opens its page with the
			// target value and then calls finish, not onBackPressed, so the sheet's exit
			// animations are skipped.
			iv_ibeacon_sheet_website_showmore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					switch (Integer.parseInt(iBeaconCustomField.target_type)) {
					case IBeaconSheetActivity.TARGET_COLLECTABLE:
						AppFlowController.openCollectablePage(activity, iBeaconCustomField.target);
						finish();
						break;
					case IBeaconSheetActivity.TARGET_EXHIBITION:
						AppFlowController.openExhibitionPage(activity, iBeaconCustomField.target);
						finish();
						break;
					case IBeaconSheetActivity.TARGET_WEBSITE:
						AppFlowController.openIBeaconBrowserPage(activity, iBeaconCustomField.target);
						finish();
						break;
					}
				}
			});			

			slidePanel(lo_ibeacon_sheet_website_msg_plane, isChange);
			blurAnimation(isChange);
			
			break;	
		

		// Same as the website case, plus a picture loaded from the img URL.
		case UI_TYPE_NEARBY_ART:
			
			setContentView(R.layout.activity_ibeacon_sheet_nearby_art);
			
			LinearLayout lo_ibeacon_sheet_nearby_art_msg_plane = (LinearLayout) findViewById(R.id.lo_ibeacon_sheet_nearby_art_msg_plane);
			TextView tv_ibeacon_sheet_nearby_art_title = (TextView) findViewById(R.id.tv_ibeacon_sheet_nearby_art_title);
			TextView tv_ibeacon_sheet_nearby_art_description = (TextView) findViewById(R.id.tv_ibeacon_sheet_nearby_art_description);
			ImageView iv_ibeacon_sheet_nearby_art_skip = (ImageView) findViewById(R.id.iv_ibeacon_sheet_nearby_art_skip);
			ImageView iv_ibeacon_sheet_nearby_art_showmore = (ImageView) findViewById(R.id.iv_ibeacon_sheet_nearby_art_showmore);
			ImageView iv_ibeacon_sheet_nearby_art_close = (ImageView) findViewById(R.id.iv_ibeacon_sheet_nearby_art_close);
			v_ibeacon_sheet_background = (ImageView) findViewById(R.id.v_ibeacon_sheet_nearby_art_background);
			// final because the image-loading listener below refers to it.
			final ImageView lo_ibeacon_sheet_nearby_art_image = (ImageView) findViewById(R.id.lo_ibeacon_sheet_nearby_art_image);
			
			
			if (lang.equals("en")) {
				iv_ibeacon_sheet_nearby_art_skip.setImageResource(R.drawable.btn_m02a_skip);
				iv_ibeacon_sheet_nearby_art_showmore.setImageResource(R.drawable.btn_m02a_showmemore);
			} else if (lang.equals("tc")) {
				iv_ibeacon_sheet_nearby_art_skip.setImageResource(R.drawable.btn_m02_skip_tc);
				iv_ibeacon_sheet_nearby_art_showmore.setImageResource(R.drawable.btn_m02_showmemore_tc);
			} else if (lang.equals("sc")) {
				iv_ibeacon_sheet_nearby_art_skip.setImageResource(R.drawable.btn_m02_skip_sc);
				iv_ibeacon_sheet_nearby_art_showmore.setImageResource(R.drawable.btn_m02_showmemore_sc);
			}							
			
			tv_ibeacon_sheet_nearby_art_title.setText(iBeaconCustomField.title);
			tv_ibeacon_sheet_nearby_art_description.setText(iBeaconCustomField.desc);
			
			iv_ibeacon_sheet_nearby_art_skip.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					onBackPressed();
				}
			});
			iv_ibeacon_sheet_nearby_art_close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
			v_ibeacon_sheet_background.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();	
				}
			});
			iv_ibeacon_sheet_nearby_art_showmore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					switch (Integer.parseInt(iBeaconCustomField.target_type)) {
					case IBeaconSheetActivity.TARGET_COLLECTABLE:
						AppFlowController.openCollectablePage(activity, iBeaconCustomField.target);
						finish();
						break;
					case IBeaconSheetActivity.TARGET_EXHIBITION:
						AppFlowController.openExhibitionPage(activity, iBeaconCustomField.target);
						finish();
						break;
					case IBeaconSheetActivity.TARGET_WEBSITE:
						AppFlowController.openIBeaconBrowserPage(activity, iBeaconCustomField.target);
						finish();
						break;
					}
				}
			});				
			
			slidePanel(lo_ibeacon_sheet_nearby_art_msg_plane, isChange);
			blurAnimation(isChange);
			
			// Universal Image Loader fetches img asynchronously; only onLoadingComplete is
			// overridden, so the picture is shown and faded in only after a successful load, and a
			// failed load leaves the view as the layout declares it.
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.loadImage(iBeaconCustomField.img, new SimpleImageLoadingListener() {
			    @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { 
			    	// The listener's own view argument is not used; the bitmap goes into the image
			    	// view captured from this layout.
			    	lo_ibeacon_sheet_nearby_art_image
						.setImageBitmap(loadedImage);
			    	lo_ibeacon_sheet_nearby_art_image.setVisibility(View.VISIBLE);
					Animation slow_fade_in =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slow_fade_in);
					lo_ibeacon_sheet_nearby_art_image.startAnimation(slow_fade_in);					
			    }
			});			
			
			break;			
		
			
		// Mirrors the nearby-art case with the exhibition layout and its own view ids.
		case UI_TYPE_NEARBY_EXHIBITION:
			
			setContentView(R.layout.activity_ibeacon_sheet_nearby_exhibition);
			
			LinearLayout lo_ibeacon_sheet_nearby_exhibition_msg_plane = (LinearLayout) findViewById(R.id.lo_ibeacon_sheet_nearby_exhibition_msg_plane);
			TextView tv_ibeacon_sheet_nearby_exhibition_title = (TextView) findViewById(R.id.tv_ibeacon_sheet_nearby_exhibition_title);
			TextView tv_ibeacon_sheet_nearby_exhibition_description = (TextView) findViewById(R.id.tv_ibeacon_sheet_nearby_exhibition_description);
			ImageView iv_ibeacon_sheet_nearby_exhibition_skip = (ImageView) findViewById(R.id.iv_ibeacon_sheet_nearby_exhibition_skip);
			ImageView iv_ibeacon_sheet_nearby_exhibition_showmore = (ImageView) findViewById(R.id.iv_ibeacon_sheet_nearby_exhibition_showmore);
			ImageView iv_ibeacon_sheet_nearby_exhibition_close = (ImageView) findViewById(R.id.iv_ibeacon_sheet_nearby_exhibition_close);
			v_ibeacon_sheet_background = (ImageView) findViewById(R.id.v_ibeacon_sheet_nearby_exhibition_background);
			final ImageView lo_ibeacon_sheet_nearby_exhibition_image = (ImageView) findViewById(R.id.lo_ibeacon_sheet_nearby_exhibition_image);
			
			
			if (lang.equals("en")) {
				iv_ibeacon_sheet_nearby_exhibition_skip.setImageResource(R.drawable.btn_m02a_skip);
				iv_ibeacon_sheet_nearby_exhibition_showmore.setImageResource(R.drawable.btn_m02a_showmemore);
			} else if (lang.equals("tc")) {
				iv_ibeacon_sheet_nearby_exhibition_skip.setImageResource(R.drawable.btn_m02_skip_tc);
				iv_ibeacon_sheet_nearby_exhibition_showmore.setImageResource(R.drawable.btn_m02_showmemore_tc);
			} else if (lang.equals("sc")) {
				iv_ibeacon_sheet_nearby_exhibition_skip.setImageResource(R.drawable.btn_m02_skip_sc);
				iv_ibeacon_sheet_nearby_exhibition_showmore.setImageResource(R.drawable.btn_m02_showmemore_sc);
			}							
			
			tv_ibeacon_sheet_nearby_exhibition_title.setText(iBeaconCustomField.title);
			tv_ibeacon_sheet_nearby_exhibition_description.setText(iBeaconCustomField.desc);
			
			iv_ibeacon_sheet_nearby_exhibition_skip.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					onBackPressed();
				}
			});
			iv_ibeacon_sheet_nearby_exhibition_close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
			v_ibeacon_sheet_background.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();	
				}
			});
			iv_ibeacon_sheet_nearby_exhibition_showmore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					switch (Integer.parseInt(iBeaconCustomField.target_type)) {
					case IBeaconSheetActivity.TARGET_COLLECTABLE:
						AppFlowController.openCollectablePage(activity, iBeaconCustomField.target);
						finish();
						break;
					case IBeaconSheetActivity.TARGET_EXHIBITION:
						AppFlowController.openExhibitionPage(activity, iBeaconCustomField.target);
						finish();
						break;
					case IBeaconSheetActivity.TARGET_WEBSITE:
						AppFlowController.openIBeaconBrowserPage(activity, iBeaconCustomField.target);
						finish();
						break;
					}
				}
			});					

			slidePanel(lo_ibeacon_sheet_nearby_exhibition_msg_plane, isChange);
			blurAnimation(isChange);
			
			// Same asynchronous load as in the nearby-art case, writing into the exhibition image
			// view.
			ImageLoader nearby_exhibition_imageLoader = ImageLoader.getInstance();
			nearby_exhibition_imageLoader.loadImage(iBeaconCustomField.img, new SimpleImageLoadingListener() {
			    @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { 
			    	lo_ibeacon_sheet_nearby_exhibition_image
						.setImageBitmap(loadedImage);
			    	lo_ibeacon_sheet_nearby_exhibition_image.setVisibility(View.VISIBLE);
					Animation slow_fade_in =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slow_fade_in);
					lo_ibeacon_sheet_nearby_exhibition_image.startAnimation(slow_fade_in);					
			    }
			});			
			
			break;			
			
		}	
		
	}
	
	/**
	 * On a change the panel fades in where it stands; on a first display it slides up.
	 */
	public void slidePanel(View view, boolean isChange) {
		if (isChange) {
			Animation slow_fade_in =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slow_fade_in);
			view.startAnimation(slow_fade_in);
		} else {
			Animation slow_slideup =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slow_slideup);
			view.startAnimation(slow_slideup);	
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		NeiooController neiooController = NeiooController.getInstance();
		// The controller is given this activity again before stopNeioo is called, every time the
		// sheet leaves the foreground.
		neiooController.setActivity(this);	
		neiooController.stopNeioo();
	}
	
}
