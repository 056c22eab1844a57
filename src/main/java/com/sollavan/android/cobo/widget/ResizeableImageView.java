/*
 * An image view that fits its bitmap to the view's width, then lets the user drag with one finger
 * and pinch with two without leaving gaps at the sides. init computes the fitting matrix and
 * installs a touch listener. That listener handles drags and taps itself and passes every event to
 * a ScaleGestureDetector. Both paths build a new matrix from prevMatrix, clamp it and report
 * through Callback.onMoving.
 */
package com.sollavan.android.cobo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.sollavan.android.cobo.util.Util;

public class ResizeableImageView extends ImageView {
	
	private static String TAG="ResizeableImageView";
	private ScaleGestureDetector mScaleDetector;
	float initialX,initialY;
	private ImageView img;
	int hh=0,ww=0;
	float minScale;
	/**
	 * Pointer count of the last touch event; scaling is applied only while it is 2.
	 */
	public int touchingPoint=0;
	/**
	 * prevMatrix is the matrix at the start of the current drag or pinch; moves and scales are
	 * computed from it rather than added to the live matrix.
	 */
	Matrix prevMatrix,tmpScale;
	
	/**
	 * Drawable bounds, set by init and by the position helpers. width() and height() read them, so
	 * one of those must have run first.
	 */
	Rect bounds;
	public int width(){
		return bounds.width();
	}
	public int height(){
		return bounds.height();
	}
	
	public ResizeableImageView(Context context) {
		super(context);
		
		
	}
	public ResizeableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ResizeableImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
	}
	
	/**
	 * Index 0 is the x scale, which equals the zoom as long as the matrix only scales and
	 * translates.
	 */
	public float getScale(){
		float[] values = new float[9];
		getNowMatrix().getValues(values);
		return values[0];
	}
	
	/**
	 * Takes a point given as fractions of the image. For example, (0.5, 0.5) on a 540x400 image
	 * scaled by 2 and shifted down by 400 maps to (540, 800).
	 */
	public float[] toView(float[] point){
		float[] f=new float[]{point[0]*width(),point[1]*height()};
		getNowMatrix().mapPoints(f);
		
		return f!=null&&f.length>1?new float[]{f[0],f[1]}:null;
	}
	
	/**
	 * Inverse of toView: maps a view point back through the inverted matrix, then divides by the
	 * image size to give fractions.
	 */
	public float[] toAnno(float[] point){
		float[] f=new float[]{point[0],point[1]};
		
		Matrix m2=new Matrix();
		
		getNowMatrix().invert(m2);
		
		m2.mapPoints(f);
		
		return f!=null&&f.length>1?new float[]{f[0]/width(),f[1]/height()}:null;
	}

	
	public Matrix getNowMatrix(){
		return getImageMatrix();
	}

	/**
	 * getCurrentPos returns the image's bottom-right corner under m, and getCurrentPos2 below
	 * returns its top-left corner.
	 */
	float[] getCurrentPos(ImageView b, Matrix m) {
		bounds = b.getDrawable().getBounds();
		float[] tmp = new float[] { bounds.width(), bounds.height() }; 
		m.mapPoints(tmp);
		return tmp;
	}
	
	float[] getCurrentPos2(ImageView b, Matrix m) {
		bounds = b.getDrawable().getBounds();
		float[] tmp = new float[] { 0, 0 };
		m.mapPoints(tmp);
		
		return tmp;
	}
	
	public void init(final Callback callback){
	    invalidate(); // Invalidate view
	    
		// The view needs to be laid out already, since ww and hh come from getWidth and getHeight.
		if(getDrawable()!=null){
            Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap(); // Get current image displayed
            
            measure(0, 0);//Get this measure
            ww=getWidth();
            hh=getHeight();    
            
            setScaleType(ScaleType.MATRIX);   //required
            
            bounds = getDrawable().getBounds();
         
            //Set calculated image (no stetch image)
            minScale=ww*1.0f/(bounds.width());
            Matrix m=new Matrix();
            m.setScale(minScale,minScale);
            
            //if horizontal image
            if(bounds.width()>bounds.height()){
            	
            }
            
            // Centres a short image vertically: a 540x400 image at scale 2 is 800 tall, so in a
            // 1600-tall view it moves down by 400.
            if(minScale*bounds.height()<hh){
            	m.postTranslate(0, (hh-minScale*bounds.height())/2);
            }
            	
            setImageMatrix(m);
            
            prevMatrix=new Matrix(getImageMatrix());
            
            mScaleDetector = new ScaleGestureDetector(getContext(),
                    new ScaleGestureDetector.OnScaleGestureListener() {

            			
						@Override
						public void onScaleEnd(ScaleGestureDetector detector) {
				            prevMatrix=new Matrix(getImageMatrix());
						}

						@Override
						public boolean onScaleBegin(ScaleGestureDetector detector) {
				            prevMatrix=new Matrix(getImageMatrix());
				            return true;
						}

						@Override
						public boolean onScale(ScaleGestureDetector detector) {
				            
				            if(touchingPoint==2){
				            	// Starts from the matrix captured at scale begin. Because onScale
				            	// returns false, the detector keeps accumulating, so
				            	// getScaleFactor stays relative to the start of the gesture.
				            	tmpScale=new Matrix(prevMatrix);
				            	tmpScale.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				            	
				            	float[] tmp=getCurrentPos(ResizeableImageView.this, tmpScale);
				            	float[] tmp2=getCurrentPos2(ResizeableImageView.this, tmpScale);
				            	
				            	float[] values = new float[9];
				            	tmpScale.getValues(values);
				            	float nowScale=values[0];
				            	
				            	// If the scaled image is narrower than the view, it is scaled back
				            	// to minScale about the same focus point.
				            	boolean neverSmaller=tmp[0]-tmp2[0]<ww;
				            	if(neverSmaller){
				            		tmpScale.postScale(minScale/nowScale,minScale/nowScale, detector.getFocusX(), detector.getFocusY());
				            	}
				            	
				            	tmp=getCurrentPos(ResizeableImageView.this, tmpScale);
				            	tmp2=getCurrentPos2(ResizeableImageView.this, tmpScale);				            	
				            	
				            	// Horizontal clamp: shifts the image right if its right edge is
				            	// inside the view, and left if its left edge is, so no gap shows
				            	// at either side.
				            	if(tmp[0]<ww)
				            		tmpScale.postTranslate(ww-tmp[0], 0);
				            	if(tmp2[0]>0){
				            		tmpScale.postTranslate(-tmp2[0], 0);
				            	}
				            	
				            	
				            	if(tmp[1]<hh){
				            		
				            	}
				            	
				            	if(tmp2[1]>0){
				            		
				            	}
				            	
				            	setImageMatrix(tmpScale);
				            	callback.onMoving();	//To call outside eg. change avatar location
				            }
				           
				            return false;
						}

                    });
            

			setOnTouchListener(new OnTouchListener() {
	        
				@Override
				public boolean onTouch(View view, MotionEvent ev) {
					
		            // Resets the start point when fingers are added or lifted, so the drag does
		            // not jump.
		            if(touchingPoint!=ev.getPointerCount()){
		            	initialX=ev.getX();
		            	initialY=ev.getY();
		            }
					
		            
		            touchingPoint=ev.getPointerCount();
		            
		            if(ev.getPointerCount()==1){
						switch (ev.getActionMasked()) {
			    		case MotionEvent.ACTION_DOWN:
			    			prevMatrix=new Matrix(getImageMatrix());    	//Not null when moving
			    			initialX=ev.getX();
			    			initialY=ev.getY();			        
			                break;
			    		case MotionEvent.ACTION_MOVE:
		            			            	
			            // Offsets are measured from the ACTION_DOWN point and applied to
			            // prevMatrix, so each move sets the total displacement rather than adding
			            // to the last one.
			            float destanceX=initialX-ev.getX();		//Calculate drawing x
			            float destanceY=initialY-ev.getY();		//Calculate drawing y
			            
			         	Matrix tmpScale=new Matrix(prevMatrix);   

			            int dX=(int)(destanceX),dY=(int)(destanceY);
			           
			            tmpScale.postTranslate(-dX, -dY);

			            float[] tmp = getCurrentPos(ResizeableImageView.this, tmpScale);
			        	float[] tmp2 = getCurrentPos2(ResizeableImageView.this, tmpScale);
			        	
			        	if(tmp[0]<ww)
		            		tmpScale.postTranslate(ww-tmp[0], 0);
		            	if(tmp2[0]>0){
		            		tmpScale.postTranslate(-tmp2[0], 0);
		            	}
						
			        		
			        	
			        	//Adjust Y-axis		   
			        	int h=(int)(tmp[1]-tmp2[1]);
			        	int dh=Util.getScreenHeight(getContext());
			        	
			        	
						int DIALOGMARGINTOP=0;
			        			
			        	// Only an image taller than the screen moves vertically, and it is pushed
			        	// back when the drag would open a gap at the top or bottom. Otherwise
			        	// adding dY cancels the vertical part of the earlier translation.
			        	if(dh<h){
							if(tmp[1]<hh&& dY>0)
			            		tmpScale.postTranslate(0, hh-tmp[1]+DIALOGMARGINTOP);
			            	
			            	
			            	if(tmp2[1]>0&& dY<0)
			            		tmpScale.postTranslate(0, -tmp2[1]-DIALOGMARGINTOP);
			        	}
			        	else{
			            	tmpScale.postTranslate(0, dY);
			        	}

			            
			            setImageMatrix(tmpScale);
			            callback.onMoving();	//To call outside eg. change avatar location
			          
			    		break;
			    		case MotionEvent.ACTION_UP:
			    			
			    			//On clicked
			    			float distX=Math.abs((initialX-ev.getX()));
			    			float distY=Math.abs((initialY-ev.getY()));
			    			
			    			// A release within 5 pixels of the start on both axes counts as a tap.
			    			if(distX<=5&&distY<=5)
			    	            callback.onClick();
			                break;
					}    
					
		    			    	
		            }
		            else{
		            	initialX=ev.getX();
		            	initialY=ev.getY();
		            }
		            
		            // Every event also goes to the scale detector.
		            mScaleDetector.onTouchEvent(ev);
		            
			    	return true;
				}
			});
	        	
        }
    }
	
	public interface Callback {
        public void onMoving();
        public void onClick();
	}
}
