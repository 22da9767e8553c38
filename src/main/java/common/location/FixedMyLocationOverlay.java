/*
 * Extends the Google Maps MyLocationOverlay and passes the context and map view straight to the
 * superclass constructor; the drawing fields it declares keep their defaults, with bugged set to
 * false.
 */
package common.location;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class FixedMyLocationOverlay extends MyLocationOverlay {

	private Paint accuracyPaint;

	private Point center;

	private Point left;

	private Drawable drawable;

	private int width;

	private int height;

	private boolean bugged = false;

	public FixedMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}
}
