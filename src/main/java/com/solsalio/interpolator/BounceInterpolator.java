/*
 * Maps a linear animation fraction onto a bouncing curve picked by the easing mode given at
 * construction. bounceOut is the base piecewise curve, bounceIn mirrors it, and bounceInOut joins
 * a half-scaled bounceIn to a half-scaled bounceOut.
 */
package com.solsalio.interpolator;

import android.view.animation.Interpolator;

public class BounceInterpolator implements Interpolator {
	private Easing easing;

	public BounceInterpolator(Easing easing) {
		this.easing = easing;
	}

	// Bounce easing curves; t runs from 0 to 1

	private float bounceOut(float t) {
		 // Four parabolas split at 1, 2 and 2.5 over 2.75, each reaching a lower dip; e.g. t=0.5:
		 // (0.5-0.5455)²·7.5625 ≈ 0.0156, plus 0.75 gives about 0.766.
		 if (t < (1 / 2.75)) {
		   return (7.5625f * t * t);
		} else if (t < (2 / 2.75)) {
			float post_fix = (float) (t - (1.5 / 2.75));
			return (7.5625f * (post_fix) * post_fix + .75f);
		} else if (t < (2.5 / 2.75)) {
			float post_fix = (float) (t - (2.25 / 2.75));
			return (7.5625f * (post_fix) * post_fix + .9375f);
		} else {
		    float post_fix = (float) (t - (2.625 / 2.75));
		    return (7.5625f * (post_fix) * post_fix + .984375f);
		}
	}
	private float bounceIn(float t) {
		return 1f - bounceOut(1f - t);
	}


	private float bounceInOut(float t) {
		if (t < 0.5) return bounceIn(t * 2) * .5f;
		return bounceOut(t * 2 - 1) * .5f + .5f;
	}
	@Override
	public float getInterpolation(float input) {
		// Any other easing, including null, yields 0 for every input.
		return easing == Easing.IN ? bounceIn(input) :
			   easing == Easing.OUT ? bounceOut(input) :
			   easing == Easing.INOUT ? bounceInOut(input) : 0;
	}

}
