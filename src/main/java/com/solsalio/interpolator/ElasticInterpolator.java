/*
 * Maps an animation fraction onto an elastic, overshooting curve whose sine oscillation grows or
 * decays exponentially, chosen by the easing mode and shaped by the stored amplitude and period.
 * Each curve pins t=0 to 0 and t>=1 to 1 before computing anything.
 */
package com.solsalio.interpolator;

import android.view.animation.Interpolator;

public class ElasticInterpolator implements Interpolator {
	private Easing easing;
	private float amplitude;
	private float period;

	public ElasticInterpolator(Easing easing, float amplitude, float period) {
		this.easing = easing;
		this.amplitude = amplitude;
		this.period = period;
	}

	// Elastic easing curves; t runs from 0 to 1, a is the amplitude, p the period


	private float elasticIn(float t, float a, float p) {
		if (t == 0f) return 0f;
		if (t >= 1f) return 1f;
		// A period of 0 falls back to 0.3 here and in elasticOut, while elasticInOut uses 0.45.
		if (p == 0) p = 0.3f;
		float s;
		// For amplitude at least 1 the phase offset is p/(2π)·asin(1/a); a=1, p=0.3 gives
		// 0.3/(2π)·π/2 = 0.075. Amplitudes below 1 become 1 with s = p/4, the same 0.075 for
		// p=0.3.
		if (a != 0 && !(a < 1)) {
			s = (float) (p / (2 * Math.PI) * Math.asin(1 / a));
		} else {
			s = p / 4;
			a = 1f;
		}
		// Shifting t to t-1 makes the exponent run from -10 up to 0, so the oscillation grows
		// toward the end.
		double sf = a * Math.pow(2, 10 * (t -= 1));
		sf *= Math.sin((t - s) * (2 * Math.PI) / p);
		return (float) -sf;
	}

	private float elasticOut(float t, float a, float p) {
		if (t == 0f) return 0f;
		if (t >= 1) return 1f;
		if (p == 0.0) p = 0.3f;
		float s;
		if (a != 0 && !(a < 1)) {
			s = (float) (p / (2 * Math.PI) * Math.asin(1 / a));
		} else {
			s = p / 4;
			a = 1f;
		}
		// 2^(-10t) damps the oscillation, and adding 1 lets the curve settle at 1.
		double sf = a * Math.pow(2, -10 * t);
		sf *= Math.sin((t - s) * (2 * Math.PI) / p);
		return (float) (sf + 1f);
	}

	private float elasticInOut(float t, float a, float p) {
		if (t == 0f) return 0f;
		if (t >= 1f) return 1f;
		if (p == 0f) p = .3f * 1.5f;
		float s;
		if (a != 0f && !(a < 1f)) {
			s = (float) (p / (2 * Math.PI) * Math.asin(1f / a));
		} else {
			a = 1;
			s = p / 4;
		}
		// Doubling t lets each half run a full curve over 0..1, then the result is halved and, in
		// the second half, lifted by 0.5.
		float ft = t * 2;
		if (ft < 1f) {
			double sf = a * Math.pow(2, 10 * (ft -= 1f));
			sf *= Math.sin((ft - s) * (2 * Math.PI) / p);
			return (float) (-.5f * sf);
		}
		double sf = a * Math.pow(2, -10 * (ft -= 1f));
		sf *= Math.sin((ft - s) * (2 * Math.PI) / p);

		return (float) (sf * .5f + 1);
	}


	@Override
	public float getInterpolation(float input) {
		return easing == Easing.IN ? elasticIn(input, amplitude, period) :
			   easing == Easing.OUT ? elasticOut(input, amplitude, period)   :
			   easing == Easing.INOUT ? elasticInOut(input, amplitude, period): 0;
	}


}
