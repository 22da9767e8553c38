/*
 * Shows one item's position on a map and overlays the device's own position on it. The item's
 * latitude and longitude arrive as decimal-degree strings in the "lat" and "lon" intent extras.
 * onCreate reads them and sets zoom 15. It then adds the item marker overlay, centering the map on
 * it, and adds the my-location overlay after it. On the first location fix, the device position is
 * turned back into decimal-degree strings and stored through LocationFactory. onResume and onPause
 * switch the location and compass updates on and off, and they rely on onCreate having already
 * created myOverlay.
 */
package com.teldelio.meishidr.main;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.selvarix.meishitai.R;

import common.framework.tabhost.child.AbstractMapActivity;
import common.location.FixedMyLocationOverlay;
import common.location.LocationFactory;

import java.util.ArrayList;
import java.util.List;

public class ItemMapActivity extends AbstractMapActivity {
	
	// 经纬度
	private String lon = null;
	/**
	 * Both are kept as the raw extra strings and are also used as the marker item's title and
	 * snippet.
	 */
	private String lat = null;
	
	// 返回按钮 
	Button backButton = null;
	// 定位按钮 
	Button targetButton = null;
	// 我自己的按钮
	Button meButton = null;
	// 地图控件
	private MapView mapView = null;
	private MapController mapController = null;
	private ItemOverlay itemOverlay = null;
	private FixedMyLocationOverlay myOverlay = null;
	GeoPoint geoPoint = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 绑定数据
		lon = getIntent().getExtras().getString("lon");
		lat = getIntent().getExtras().getString("lat");
		
		// 初始化地图
		setContentView(R.layout.itemmap_activity);
		mapView = (MapView) findViewById(R.id.emptymap);
		mapController = mapView.getController();
		mapController.setZoom(15);
		mapView.setBuiltInZoomControls(true);
		
		// The item overlay is added before the my-location overlay, so it sits earlier in the
		// map's overlay list.
		refreshItemLocation();
		refreshMyLocation();
	}

	// 刷新我的位置
	private void refreshMyLocation() {
		myOverlay = new FixedMyLocationOverlay(this, mapView);
		myOverlay.enableMyLocation();
		myOverlay.enableCompass();
		myOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				GeoPoint myGeoPoint = myOverlay.getMyLocation();
				// GeoPoint stores micro-degrees, so dividing by 1E6 gives degrees; for example,
				// 31230416 becomes "31.230416".
				String myLatitude = String.valueOf(myGeoPoint.getLatitudeE6() / 1E6);
				String myLongitude = String.valueOf(myGeoPoint.getLongitudeE6() / 1E6);
				LocationFactory.setDefaultLocation(ItemMapActivity.this, myLatitude, myLongitude);
			}
		});
		mapView.getOverlays().add(myOverlay);
	}

	// 刷新Item位置
	private void refreshItemLocation() {
		geoPoint = getGeoByLocation(lat, lon);
		mapController.setCenter(geoPoint);
		Drawable drawable = this.getResources().getDrawable(R.drawable.map_unselected);
		itemOverlay = new ItemOverlay(drawable, geoPoint);
		mapView.getOverlays().add(itemOverlay);
	}
	
	 @Override
	public void onResume() {
		// onResume always follows onCreate, so myOverlay exists here. Location and compass are
		// re-enabled because onPause turned them off.
		myOverlay.enableMyLocation();
		myOverlay.enableCompass();
		super.onResume();
	 }

	 @Override
	public void onPause() {
		myOverlay.disableCompass();
		myOverlay.disableMyLocation();
		super.onPause();
	 }

	// 获取地图上的点
	private GeoPoint getGeoByLocation(String lat, String lon) {
		// The method returns null when either string is null or fails to parse as a number.
		GeoPoint geoPoint = null;
		if (lat != null && lon != null) {
			try {
				// Degrees are scaled to micro-degrees, so "31.2304" becomes 31230400.0; the int
				// cast then drops any fraction.
				double geoLatitude = Double.valueOf(lat) * 1e6;
				double geoLongitude = Double.valueOf(lon) * 1e6;
				geoPoint = new GeoPoint((int) geoLatitude, (int) geoLongitude);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return geoPoint;
	}

	// 自定义图标
	private class ItemOverlay extends ItemizedOverlay<OverlayItem> {
		private Drawable marker = null;
		private List<OverlayItem> items = new ArrayList<OverlayItem>();

		public ItemOverlay(Drawable marker, GeoPoint geoPoint) {
			// The marker passed to super becomes the default drawable for every item.
			super(marker);
			this.marker = marker;
			items.add(new OverlayItem(geoPoint, lat, lon));
			// populate must follow filling the list, because it reads size() and createItem() to
			// build the overlay's items.
			populate();
		}

		@Override
		protected OverlayItem createItem(int index) {
			return items.get(index);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			// This sets the marker's bounds so that its bottom-center point sits on the geographic
			// point.
			boundCenterBottom(marker);
		}

		// 获取item数量
		public int size() {
			// The size reported to ItemizedOverlay is always 1, because the constructor adds one
			// item.
			return items.size();
		}

	}

}
