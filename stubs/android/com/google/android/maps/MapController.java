// Stand-in for the Google Maps v1 add-on (com.google.android.maps): moves and zooms a MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoom) {
		mapView.setZoom(zoom);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	// 无动画：直接移到该点
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}
