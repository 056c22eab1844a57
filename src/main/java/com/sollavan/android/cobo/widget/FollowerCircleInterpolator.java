/*
 * Speeds up the start of a FollowerCircleAnim so that its init phase plays four times faster, then
 * maps the remaining time linearly. The remapping applies only until an input of exactly 1 is
 * seen.
 */
package com.sollavan.android.cobo.widget;

import android.view.animation.Interpolator;

public class FollowerCircleInterpolator implements Interpolator {
	private final float RATIO = 4;
	private final FollowerCircleAnim anim;
	private boolean firstLoopEnd;
	private float FASTDURATION;
	private static final String TAG = FollowerCircleInterpolator.class.getName();

	public FollowerCircleInterpolator(FollowerCircleAnim anim) {
		this.anim = anim;
		this.firstLoopEnd = false;
		this.FASTDURATION = (float) (anim.RADIUS_ANIM_DURATION / RATIO);
	}

	@Override
	public float getInterpolation(float a) {
		if (!firstLoopEnd) {
			if (a == 1) {
				firstLoopEnd = true;
			}
			if (a < FASTDURATION) {
				a *= RATIO;
			} else {
				// With RADIUS_ANIM_DURATION 0.25, FASTDURATION is 0.0625 and input 0.0625 maps to
				// 0.25 on both branches. s2 = 0.8 and yStart = 0.2 send input 1 to 1, so the curve
				// stays continuous.
				float s2 = (1 - FASTDURATION * RATIO) / (1 - FASTDURATION);
				float yStart = FASTDURATION * (RATIO - s2);
				a *= s2;
				a += yStart;
			}
		}
		return a;
	}
}
