/*
 * Shows a map with at most one marker, which the user can move by tapping the map, by pressing the
 * current-location button, or by opening the page with coordinates. The point field of
 * SelectedOverlay is the only selection state: select, onTap and the confirm button all read or
 * write it, and confirm will not finish while it is null. Coordinates come in and go out as
 * decimal-degree strings and are held as integer microdegrees inside GeoPoint.
 */
package com.teldelio.meishidr.main.photo;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.selvarix.meishitai.R;

import common.framework.ToastFactory;
import common.framework.activity.stat.StatMapActivity;
import common.location.LocationFactory;

/**
 * 在地图上手动选择位置：传入lat、lon（度，可为空，空时用默认位置），点地图改变选中点，
 * 确定后以RESULT_OK返回选中点的lat、lon（度）
 */
public class PhotoDetailLocationActivity extends StatMapActivity {
	private MapView mapView;
	private SelectedOverlay selectedOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.checkin_detail_map_activity);
		mapView = (MapView) findViewById(R.id.emptymap);
		mapView.getController().setZoom(15);
		mapView.setBuiltInZoomControls(true);
		selectedOverlay = new SelectedOverlay(getResources().getDrawable(R.drawable.map_selected));
		mapView.getOverlays().add(selectedOverlay);

		// If either extra is missing or is not a number, this yields null and the default location
		// is tried instead; if that also fails, select(null) leaves no marker on the map.
		GeoPoint geoPoint = getGeoByLocation(getIntent().getStringExtra("lat"), getIntent().getStringExtra("lon"));
		select(geoPoint != null ? geoPoint : getDefaultGeoPoint());

		findViewById(R.id.CheckinDetailMapCurrentButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GeoPoint current = getDefaultGeoPoint();
				if (current == null) {
					ToastFactory.Toast(R.string.location_error, PhotoDetailLocationActivity.this);
				} else {
					select(current);
				}
			}
		});
		findViewById(R.id.CheckinDetailMapComfirmButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GeoPoint selected = selectedOverlay.point;
				if (selected == null) {
					ToastFactory.Toast(R.string.location_error, PhotoDetailLocationActivity.this);
					return;
				}
				Intent intent = new Intent();
				// Converts microdegrees back to degrees: 39900000 / 1E6 gives 39.9, which is sent
				// as the string "39.9".
				intent.putExtra("lat", String.valueOf(selected.getLatitudeE6() / 1E6));
				intent.putExtra("lon", String.valueOf(selected.getLongitudeE6() / 1E6));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	// 选中该点并移到地图中央；null时不选中任何点
	private void select(GeoPoint geoPoint) {
		selectedOverlay.setPoint(geoPoint);
		if (geoPoint != null) {
			mapView.getController().animateTo(geoPoint);
		}
		mapView.invalidate();
	}

	private GeoPoint getDefaultGeoPoint() {
		return getGeoByLocation(LocationFactory.getDefaultLat(this), LocationFactory.getDefaultLon(this));
	}

	// 度转为微度；为空或不是数字时返回null
	private GeoPoint getGeoByLocation(String lat, String lon) {
		try {
			// Double.valueOf throws on null or non-numeric text, and the catch turns that into
			// null. The cast truncates, so "39.9" becomes 39900000.
			return new GeoPoint((int) (Double.valueOf(lat) * 1e6), (int) (Double.valueOf(lon) * 1e6));
		} catch (Exception e) {
			return null;
		}
	}

	// 选中点的标记，点地图任意处即改选该处
	private class SelectedOverlay extends ItemizedOverlay<OverlayItem> {
		private GeoPoint point;

		public SelectedOverlay(Drawable marker) {
			super(boundCenterBottom(marker));
			// ItemizedOverlay needs populate after every change to its items. Calling it here
			// while size is 0 lets the overlay draw before any point has been set.
			populate();
		}

		void setPoint(GeoPoint point) {
			this.point = point;
			populate();
		}

		@Override
		protected OverlayItem createItem(int index) {
			return new OverlayItem(point, "", "");
		}

		@Override
		public int size() {
			return point == null ? 0 : 1;
		}

		@Override
		public boolean onTap(GeoPoint geoPoint, MapView mapView) {
			setPoint(geoPoint);
			mapView.invalidate();
			return true;
		}
	}
}
