// Stand-in for the Google Maps v1 add-on (com.google.android.maps): one marked place of an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.Arrays;

/**
 * Always null in this stub, which has no setMarker; the library returns the marker set there, if
 * any.
 */
public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	// null：用图层的默认标记
	public Drawable getMarker(int stateBitset) {
		return null;
	}

	// stateBitset: 1 按下, 2 选中, 4 焦点
	public static void setState(Drawable drawable, int stateBitset) {
		int[] states = new int[3];
		int n = 0;
		if ((stateBitset & 1) != 0) states[n++] = android.R.attr.state_pressed;
		if ((stateBitset & 2) != 0) states[n++] = android.R.attr.state_selected;
		if ((stateBitset & 4) != 0) states[n++] = android.R.attr.state_focused;
		drawable.setState(Arrays.copyOf(states, n));
	}
}
