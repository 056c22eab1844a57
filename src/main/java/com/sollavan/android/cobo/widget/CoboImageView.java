/*
 * Displays a user's network image through Volley's NetworkImageView, using the bundled avatar
 * drawable as both default and error image. setUser stores the user and loads its target image URL
 * through the loader from VolleySingleton, and a tap then shows the loading screen and opens that
 * user's profile. onDraw paints a copy of the loaded bitmap, scaled to cover the view and
 * centre-cropped, without calling the superclass drawing. The static getRoundedCroppedBitmap
 * separately turns any bitmap into a circle-masked square.
 */
package com.sollavan.android.cobo.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.VolleySingleton;

/**
 * Cobo ImageView <br/>
 * <br/>
 * <p/>
 * Note: Use Volley's ImageLoader
 */
public class CoboImageView extends NetworkImageView {

    public CoboImageView(Context context) {
        super(context);
    }

    /**
     * Filled by setImageUrl(String) and setUser; it stays null until one of them has run.
     */
    ImageLoader mImageLoader;

    public CoboImageView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);

        // The constructor sets its own WRAP_CONTENT layout params, which a parent may later
        // replace when the view is added to it.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        setLayoutParams(layoutParams);
        setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // setOnClickListener already marks the view clickable, so in practice the
                // long-clickable flag decides whether a tap navigates, unless setClickable(false)
                // is called later.
                if ( CoboImageView.this.isClickable() && CoboImageView.this.isLongClickable() ) {                    
                    Log.d("CoboAvatarImageView", "Clicked!! going to profile");
                    // Both calls cast the constructor's context, so a tap on a view created with
                    // any non-Activity context throws ClassCastException.
                    LoadingScreen.getInstance(context).show((Activity) context);
                    AppFlowController.openProfilePage((Activity) context, _user);
                }
            }
        });

        setDefaultImageResId(R.drawable.com_sollavan_profile_pic_avatar);
        setErrorImageResId(R.drawable.com_sollavan_profile_pic_avatar);
    }
    /**
     * The user whose profile opens on tap; set through setUser.
     */
    public User _user;

    // draw the image scaled and center-cropped to the view size
    protected void onDraw(Canvas canvas) {

        Drawable drawable = getDrawable();
        if ( drawable == null ) {
            return; // couldn't resolve the URI
        }
        if ( getWidth() == 0 || getHeight() == 0 ) {
            return; // nothing to do!
        }
        // Assumes the drawable is a BitmapDrawable, as NetworkImageView sets for loaded images;
        // any other drawable type throws ClassCastException here.
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        if(b == null){
            return;
        }
        // Each draw makes a mutable ARGB_8888 copy of the bitmap, then scales and crops that copy.
        Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);
        int w = getWidth(), h = getHeight();
        int ww = bitmap.getWidth(), hh = bitmap.getHeight();

        // The larger ratio scales the image until it covers both view sides. For example, a
        // 100x100 view and a 200x100 bitmap give max(0.5, 1.0) = 1.0, so the bitmap stays 200x100.
        float gamma = Math.max((1.0F * w) / (1.0F * ww), (1.0F * h) / (1.0F * hh));
        Bitmap finalBitmap = Bitmap.createScaledBitmap(bitmap, (int) (ww * gamma),
            (int) (hh * gamma), false);
        // The crop axis follows the bitmap's orientation. Continuing the example, the wide 200x100
        // bitmap is cut from x = (200 - 100) / 2 = 50, giving the centre 100x100.
        if(bitmap.getWidth() > bitmap.getHeight()){
            finalBitmap = Bitmap.createBitmap(finalBitmap, (finalBitmap.getWidth() - w) / 2, 0, w, h);
        }else{
            finalBitmap = Bitmap.createBitmap(finalBitmap, 0, (finalBitmap.getHeight() - h) / 2, w, h);
        }

        canvas.drawBitmap(finalBitmap, 0, 0, null);
    }

     /**
        Static method that crops a Bitmap to a square and masks it to a circle.
        @param bitmap The original bitmap.
        @param radius the side length of the resulting square bitmap.
        @return The converted (circle-cropped) image
    */
   public static Bitmap getRoundedCroppedBitmap(Bitmap bitmap, int radius) {
        Bitmap finalBitmap;
       // Cropping and scaling run only when the input is not already radius x radius; otherwise it
       // is masked as it is.
       if (bitmap.getWidth() != radius || bitmap.getHeight() != radius){
            float biggerSideBound;
            // Despite its name, biggerSideBound gets the smaller side, which is the largest square
            // that fits.
            if (bitmap.getWidth() > bitmap.getHeight())
                biggerSideBound = bitmap.getHeight();
            else
                biggerSideBound = bitmap.getWidth();
           
            // The square is centred on the longer axis: a 300x200 input with radius 100 is cut
            // from x = (300 - 200) / 2 = 50 as 200x200, then scaled down to 100x100.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                finalBitmap = Bitmap.createBitmap(bitmap,
                        ((int) (bitmap.getWidth() - biggerSideBound)) / 2, 0,
                        (int) biggerSideBound, (int) biggerSideBound);
            } else {
                finalBitmap = Bitmap
                        .createBitmap(bitmap, 0,
                                ((int) (bitmap.getHeight() - biggerSideBound)) / 2,
                                (int) biggerSideBound, (int) biggerSideBound);
            }
            finalBitmap = Bitmap
                    .createScaledBitmap(finalBitmap, radius, radius, false);
            // Once the cropped copy exists, the caller's bitmap is recycled. In the same-size
            // branch it is recycled further down as finalBitmap, so the argument can never be used
            // after this call.
            bitmap.recycle();
        }else {
            finalBitmap = bitmap;
        }
       Bitmap output = Bitmap.createBitmap(finalBitmap.getWidth(),
                finalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
       
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
       
        final Rect src = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
       
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only the circle's coverage matters: under SRC_IN the next drawBitmap keeps the bitmap's
        // pixels inside the circle and leaves the rest transparent. For a 100-pixel side the
        // circle is centred at 50.7 with radius 50.1.
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(finalBitmap.getWidth() / 2 + 0.7f, finalBitmap.getHeight() / 2 + 0.7f,
                finalBitmap.getWidth() / 2 + 0.1f, paint);
        paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(finalBitmap, src, src, paint);
        finalBitmap.recycle();
        return output;
   }

   public void setImageUrl(String url) {
       // The loader is stored in the field before forwarding, so that setUser can reuse it.
       mImageLoader = VolleySingleton.getInstance(
           this.getContext()
       ).getImageLoader();

       this.setImageUrl(url, mImageLoader);
   }

   @Override
   public void setImageUrl(String url, ImageLoader imageLoader) {
       // This passes the imageLoader argument through to the superclass.
       super.setImageUrl(url, imageLoader);
   }

    /**
     * The user is stored before the null checks, so a null user also clears the profile target for
     * the click handler.
     */
    public void setUser(User user) {
        this._user = user;

        // Exception : Set null image
        if (user == null || user.getTargetImageURL() == null) {
            // Goes through the two-argument overload with whatever loader is stored, which is
            // still null if no URL was ever set on this view.
            this.setImageUrl(null, mImageLoader);
            return;
        }

        // Set Networking default params
        mImageLoader = VolleySingleton.getInstance(
            this.getContext()
        ).getImageLoader();

        // Set image via url
        this.setImageUrl(user.getTargetImageURL(), mImageLoader);

    }
}
