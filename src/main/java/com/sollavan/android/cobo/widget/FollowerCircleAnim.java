/*
 * Moves a view once around a circle of radius r centered on the view's starting center. The start
 * angle is offset by pos out of total, so several views can be spread evenly around the ring.
 * initialize records the center and the first orbit point. applyTransformation then computes each
 * frame's orbit point and translates by the step from the previous point. During the first
 * RADIUS_ANIM_DURATION of interpolated time, the radius and alpha follow a dip-and-return curve
 * that runs only once per instance.
 */
package com.sollavan.android.cobo.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.nineoldandroids.view.ViewHelper;

public class FollowerCircleAnim extends Animation {
	private static final String TAG = FollowerCircleAnim.class.getName();
	private View view;
	private float r;
	private int total, pos;
	private float cx, cy;
	private float prevX, prevY;
	private boolean firstLoop;

	public boolean isHasShownInitAnim(){
		return this.hasShownInitAnim;
	}
	
	private boolean hasShownInitAnim;
	private final double MIN_R_PERCENTAGE = 0.7071067690849304;
	public final double RADIUS_ANIM_DURATION = 0.25;
	// chosen so the zoom curve dips to MIN_R_PERCENTAGE halfway through the init phase
	private final double zoomInOutA = 1.1715729236602783
			/ (RADIUS_ANIM_DURATION * RADIUS_ANIM_DURATION);

	public FollowerCircleAnim(View view, float r, int pos, int total) {
		this.view = view;
		this.r = r;
		this.pos = pos;
		this.total = total;
		this.hasShownInitAnim=false;
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		int cxImage = width / 2;
		int cyImage = height / 2;
		cx = view.getLeft() + cxImage;
		cy = view.getTop() + cyImage;
		// plot the first frame
		float degrees = ((90 + 360f / total * pos) % 360);
		float radian = (float) Math.toRadians(degrees);
		float x = (float) (cx + r * Math.cos(radian));
		float y = (float) (cy + r * Math.sin(radian));

		float dx = cx - x;
		float dy = cy - y;

		ViewHelper.setTranslationX(view, dx);
		ViewHelper.setTranslationY(view, dy);

		prevX = x;
		prevY = y;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// A zero time is skipped, so the first frame keeps the offset set in initialize. The angle
		// makes one full turn as interpolatedTime goes from 0 to 1, and alpha follows the radius
		// factor.
		if (interpolatedTime != 0) {
			float degrees = ((360 * interpolatedTime + 90 + (360f / total) * pos) % 360);
			float rPercentage = zoomInOutEquation(interpolatedTime);
			float radian = (float) Math.toRadians(degrees);
			float x = (float) (cx + r * rPercentage * Math.cos(radian));
			float y = (float) (cy + r * rPercentage * Math.sin(radian));

			float dx = prevX - x;
			float dy = prevY - y;
			
			prevX = x;
			prevY = y;
			
			t.setAlpha(rPercentage);
			t.getMatrix().setTranslate(dx, dy);
		}
	}

	private float zoomInOutEquation(float a) {
		float output = 1.0f;
		if(!hasShownInitAnim){
			// The curve equals 1 at a = 0 and at a = RADIUS_ANIM_DURATION, so radius and alpha are
			// back to full at the end of the init phase. Once a reaches that value the flag stays
			// set, and every later call, including repeats, returns 1.
			double zoomInOut = (zoomInOutA * a * (a - RADIUS_ANIM_DURATION) + 1.0);
			if (a >= RADIUS_ANIM_DURATION) {
				hasShownInitAnim=true;
			} else {
				output = (float) zoomInOut;
			}
		}
		return output;
	}

}
