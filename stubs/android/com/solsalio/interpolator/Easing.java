// Stand-in for the ad-exchange SDK (com.solsalio): which end of an easing curve the interpolators shape.
package com.solsalio.interpolator;

public enum Easing {
	IN, OUT, INOUT
}
