// Stand-in for the Google Maps v1 add-on (com.google.android.maps): follows the platform LocationManager and marks the last fix on the map.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location lastFix;
	private boolean compass;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
		paint.setColor(Color.BLUE);
	}

	// 向网络和 GPS 定位注册，并以最近的已知位置作起点
	public boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			try {
				if (!locationManager.getAllProviders().contains(provider)) continue;
				locationManager.requestLocationUpdates(provider, 0, 0, this);
				enabled = true;
				Location known = locationManager.getLastKnownLocation(provider);
				if (known != null && (lastFix == null || known.getTime() > lastFix.getTime())) onLocationChanged(known);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		try {
			locationManager.removeUpdates(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean enableCompass() {
		// Only records the flag and nothing draws a compass, whereas the library draws one on the
		// map.
		return compass = true;
	}

	public void disableCompass() {
		compass = false;
	}

	public GeoPoint getMyLocation() {
		return lastFix == null ? null : new GeoPoint((int) (lastFix.getLatitude() * 1E6), (int) (lastFix.getLongitude() * 1E6));
	}

	public boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			runnable.run();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		lastFix = location;
		List<Runnable> pending = new ArrayList<Runnable>(firstFixRunnables);
		firstFixRunnables.clear();
		for (Runnable runnable : pending) {
			runnable.run();
		}
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint me = getMyLocation();
		if (me == null) return;
		Point p = mapView.getProjection().toPixels(me, null);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
