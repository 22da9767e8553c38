/*
 * Shows food activity posts inside the map's current area, either as markers on a map or as rows
 * in a list, plus a tip counting nearby surprises. On create it starts the location service,
 * centers on a saved default position and adds a my-location overlay. When that overlay gets its
 * first position, it sends a message to the handler, which recenters the map and fetches. A fetch
 * (getFoods) clears the view and queries the server on a background thread by a bounding box
 * around the map center. It posts the parsed list into the shared items field, then sends a status
 * code that makes the handler rebuild the marker overlay and the list. items is only reassigned on
 * the UI thread, and marker taps and list rows open a detail screen by position in items.
 */
package com.teldelio.meishidr.main.district;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.activity.Activity;
import com.teldelio.meishidr.activity.ActivityAdapter;
import com.teldelio.meishidr.activity.ActivityXmlReader;
import com.teldelio.meishidr.main.LocationService;
import com.teldelio.meishidr.surprise.SurpriseInfo;
import com.teldelio.meishidr.surprise.SurpriseMapSer;
import com.selvarix.meishitai.R;

import common.framework.tabhost.child.AbstractMapActivity;
import common.http.Http;
import common.location.FixedMyLocationOverlay;
import common.location.LocationFactory;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DistrictActivity extends AbstractMapActivity {
	private Button btnBack;
	private ListView lsSurprise;
	private ListView list = null;
	private MapView mapView = null;
	private View popView = null;
	private MapController mapController = null;
	/**
	 * 内部自己定义的覆盖层，用来给出代表美食地点的标志
	 */
	private SitesOverlay sites = null;
	/**
	 * 我的位置图层
	 */
	private FixedMyLocationOverlay myOverlay = null;
	/**
	 * 美食的活动信息列表
	 */
	private List<Activity> items = new ArrayList<Activity>();
	/**
	 * 适配器
	 */
	private ActivityAdapter adapter = null;
	boolean firstRefreshFlag = false;
	/**
	 * Holds the newest fetch thread; volatile so that a running thread, comparing itself with this
	 * field after its request, sees a replacement made on the UI thread.
	 */
	volatile Thread thread = null;// 刷新线程

	private boolean isListFlag = false;// 用来列表显示和地图的切换
	/**
	 * Map center at the last load-button press; pressing again with the same center does nothing.
	 */
	private GeoPoint preGeo = null;

	/**
	 * 该片区的活动refresh按钮，定位到我的位置并刷新该视图
	 */
	View.OnClickListener btnRefreshClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// If no location is known yet, myGeo is null and the label stays at "locating" with
			// the spinner shown.
			ensureDescription(0);// 处理界面底部说明
			GeoPoint myGeo = myOverlay.getMyLocation();// 得到的是安卓对象的经纬度乘以1E6
			if (myGeo != null) {
				mapController.setCenter(myGeo);
				mapController.setZoom(15);
				ensureDescription(1);
				
				if (!firstRefreshFlag) {
					firstRefreshFlag = true;
				}
				Map<String, Double> spanPoint = getSpan();// 得到以中间点为基点的四边界
				getFoods(spanPoint);// 处理当前视图四边界内的美食活动信息
			}
		}
	};
	/**
	 * 地图/列表按钮的点击监听器，此监听器是切换是用地图显示活动信息，还是列表显示活动信息
	 */
	View.OnClickListener btnMapClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Switching to the list needs at least one item; otherwise code 98, which
			// ensureDescription has no case for, leaves the label unchanged and the map stays.
			if (!isListFlag) {// 如果当前是地图，则切换为列表显示
				if (items.size() > 0) {
					refreshList();
					list.setVisibility(View.VISIBLE);
					isListFlag = true;
				} else {
					ensureDescription(98);
					isListFlag = false;
				}
				// The surprise tip and refresh button are hidden whenever this branch runs, even
				// if the list could not be shown.
				findViewById(R.id.rlSurpriseTip).setVisibility(View.GONE);
				findViewById(R.id.refresh).setVisibility(View.GONE);
			} else {// 用地图显示最新美食活动
				list = (ListView) findViewById(R.id.NearbyListView);
				list.setVisibility(View.INVISIBLE);
				isListFlag = false;
				findViewById(R.id.rlSurpriseTip).setVisibility(View.VISIBLE);
				findViewById(R.id.refresh).setVisibility(View.VISIBLE);
			}
			// Keeps the button's selected state matching the mode: selected while the map is
			// showing.
			ensureListButton();// 更改列表或者地图按钮状态
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Sent once from the first-location callback; this handler belongs to the UI thread,
			// so the map work runs there even if the callback does not.
			if (message.obj == "goToRefreshFoodsAndEnsureSurprise") {
				mapController.setCenter(myOverlay.getMyLocation());
				mapController.setZoom(15);
				Map<String, Double> spanPoint = getSpan();
				getFoods(spanPoint);
				ensureSurprise();
			} else if (message.obj == "goToRefreshList") {
				// what carries the code chosen by the fetch thread. The overlay and the list are
				// both rebuilt from items, which the fetch thread's earlier post has just replaced.
				ensureDescription(message.what);
				new OverlayTask().execute();
				refreshList();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this order is required.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.district_activity);
		mapView = (MapView) findViewById(R.id.nearby);
		popView = LayoutInflater.from(this).inflate(R.layout.overlay_popup,
				null);
		// The popup bubble is a child of the map with no geo point yet and bottom-center
		// alignment; it stays hidden until a marker tap gives it a position.
		mapView.addView(popView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		popView.setVisibility(View.GONE);
		mapController = mapView.getController();
		mapController.setZoom(15);
		mapView.setBuiltInZoomControls(true);
		ensureButton();
		ensureListButton();
		// defaultPoint runs before refreshMyLocation and ensureSurprise, so the first surprise
		// query uses the box around the saved position rather than the map's initial center.
		defaultPoint();
		refreshMyLocation();
		ensureSurprise();
	}

	/**
	 * Hides the surprise list and gives the header back its district title and the locate-style
	 * refresh button.
	 */
	private void switchToMap() {
		if (lsSurprise == null) {
			lsSurprise = (ListView) findViewById(R.id.lsSurprise);
		}
		lsSurprise.setVisibility(View.INVISIBLE);
		// Cleared after hiding, so the next call looks the view up again.
		lsSurprise = null;
		Button btnRefresh = (Button) findViewById(R.id.refresh);
		btnRefresh.setOnClickListener(btnRefreshClick);
		btnRefresh.setBackgroundResource(R.drawable.header_locate);
		Button btnMap = (Button) findViewById(R.id.map);
		btnMap.setVisibility(View.VISIBLE);
		TextView tvHeader = (TextView) findViewById(R.id.tvHeader);
		tvHeader.setText(R.string.district);
		findViewById(R.id.rlSurpriseTip).setVisibility(View.VISIBLE);
	}

	/**
	 * 处理刷新按钮上的描述，例如定位中，加载中等描述信息
	 * 
	 * @param headerFlag
	 */
	private void ensureDescription(int headerFlag) {
		ProgressBar loading = (ProgressBar) findViewById(R.id.loading);
		Button button = (Button) findViewById(R.id.getdata);
		// Codes: 0 locating, 1 loading nearby, 2 loading map area, 99 results found, 97 none
		// found, -1 network error, -2 location error; the spinner shows only for 0, 1 and 2, and
		// any other value changes nothing.
		switch (headerFlag) {
		case 99:
			loading.setVisibility(View.INVISIBLE);
			button.setText(R.string.district_search);
			break;
		case 97:
			loading.setVisibility(View.INVISIBLE);
			button.setText(R.string.activity_district_no);
			break;
		case -1:
			loading.setVisibility(View.INVISIBLE);
			button.setText(R.string.error_net);
			break;
		case -2:
			loading.setVisibility(View.INVISIBLE);
			button.setText(R.string.error_location);
			break;
		case 1:
			loading.setVisibility(View.VISIBLE);
			button.setText(R.string.loading_data_nearby);
			break;
		case 0:
			loading.setVisibility(View.VISIBLE);
			button.setText(R.string.locating);
			break;
		case 2:
			loading.setVisibility(View.VISIBLE);
			button.setText(R.string.loading_data_map);
			break;
		default:
			break;
		}
	}

	/**
	 * 启动定位服务，并以保存的默认坐标作为地图中心
	 */
	private void defaultPoint() {
		Intent service = new Intent();
		service.setClass(this, LocationService.class);
		// Starts the location service on every call; the saved default coordinates below come from
		// LocationFactory as strings.
		startService(service);
		String myLatitude = LocationFactory.getDefaultLat(this);
		String myLongitude = LocationFactory.getDefaultLon(this);
		System.out.println(myLatitude + "," + myLongitude);
		// A blank saved value, or one getGeoByLocation cannot parse, leaves the map at its current
		// center.
		if (!StringFactory.isBlank(myLatitude)
				&& !StringFactory.isBlank(myLongitude)) {
			GeoPoint defaultGeo = getGeoByLocation(myLatitude, myLongitude);
			if (defaultGeo != null) {
				mapController.setCenter(defaultGeo);
			}
		}
	}

	private void ensureSurprise() {
		// The surprise query runs on a worker thread; publishProgress then moves to the UI thread,
		// where onProgressUpdate reads the stored result and updates the tip.
		new AsyncTask() {
			private SurpriseMapSer surprise;

			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
				// A missing count or "0" gives the grey no-surprise style; "3", for example, is
				// formatted into has_surprise with a white label.
				String totalSurpriseCount = (String) surprise.get("totalCount");
				FrameLayout rlSurprise = (FrameLayout) findViewById(R.id.rlSurpriseTip);
				TextView tvSurprise = (TextView) findViewById(R.id.tvTip);
				rlSurprise.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent("android.intent.action.NearSurpriseList");
						intent.putExtra("surprise_type", "near_surprise");
						// The click opens the surprise list with the "list" entry of this same
						// result, so the listener is replaced on each refresh.
						intent.putExtra("data", (Serializable) surprise.get("list"));
						intent.setData(Uri.parse("msdata://distric"));
						factory.startActivity(intent);
					}
				});
				TextView tvTip = ((TextView) findViewById(R.id.tvTip));
				if (totalSurpriseCount == null || "0".equals(totalSurpriseCount)) {
					tvTip.setText(R.string.no_surprise);
					tvSurprise.setTextColor(getResources().getColor(R.color.grey));
					rlSurprise.setBackgroundResource(R.drawable.no_surprise);
				} else {
					tvTip.setText(String.format(
							getString(R.string.has_surprise),
							totalSurpriseCount));
					tvSurprise.setTextColor(getResources().getColor(R.color.white));
					rlSurprise.setBackgroundResource(R.drawable.has_surprise);
				}
			}

			@Override
			protected Object doInBackground(Object... params) {
				SurpriseInfo si = new SurpriseInfo(DistrictActivity.this);
				Map<String, Double> map = getSpan();
				// getSpan always fills all four keys, so each string is a decimal degree value.
				String latBegin = "" + String.valueOf(map.get("latBegin"));
				String latEnd = "" + String.valueOf(map.get("latEnd"));
				String lonBegin = "" + String.valueOf(map.get("lonBegin"));
				String lonEnd = "" + String.valueOf(map.get("lonEnd"));
				GeoPoint centerGeoPoint = mapView.getMapCenter();
				surprise = si.getSuprises(latBegin, latEnd, lonBegin, lonEnd,
						centerGeoPoint);
				publishProgress();
				return null;
			}

		}.execute();
	}

	/**
	 * 该片区页面的刷新按钮和拉取地图上美食活动按钮监听。
	 * 拉取按钮会判断视图是否位移，只有视图位移之后才拉取该视图底下的美食活动信息
	 */
	private void ensureButton() {
		// The refresh button recenters on the user; the load button below fetches for wherever the
		// map has been moved.
		Button refreshButton = (Button) findViewById(R.id.refresh);
		Button getDataButton = (Button) findViewById(R.id.getdata);
		refreshButton.setOnClickListener(btnRefreshClick);
		getDataButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mapView != null && preGeo != null) {
					GeoPoint currentGeo = mapView.getMapCenter();
					Log.i("Distric_current",
							currentGeo.getLatitudeE6() + ","
									+ currentGeo.getLongitudeE6());
					Log.i("Distric_pre",
							preGeo.getLatitudeE6() + ","
									+ preGeo.getLongitudeE6());
					// Example: last press at (39900000, 116400000) and the center still equal in
					// both E6 values, so nothing reloads; the first press, with preGeo null,
					// always loads.
					if (currentGeo.getLatitudeE6() == preGeo.getLatitudeE6()
							&& currentGeo.getLongitudeE6() == preGeo
									.getLongitudeE6()) {
						return;
					}
				}
				preGeo = mapView.getMapCenter();
				ensureDescription(2);// 点击加载的描述
				if (popView != null) {
					popView.setVisibility(View.GONE);
				}
				if (!firstRefreshFlag) {
					firstRefreshFlag = true;
				}
				Map<String, Double> map = getSpan();// 得到中间点的东西南北四个边界点坐标
				getFoods(map);// 得到以该中间点为基准，四边界内的美食活动信息
				ensureSurprise();
			}
		});
	}

	/**
	 * 得到中间点的四个边界点坐标
	 */
	private Map<String, Double> getSpan() {
		// Spans are in microdegrees; each bound is the center minus or plus a full span, so the
		// box is twice the visible area in each direction.
		GeoPoint centerGeoPoint = mapView.getMapCenter();
		int height = mapView.getLatitudeSpan();
		int width = mapView.getLongitudeSpan();
		// Example: center longitude 116400000 with a span of 20000 gives lonBegin 116.38 and
		// lonEnd 116.42.
		double lonBegin = (centerGeoPoint.getLongitudeE6() - width) / 1E6;
		double lonEnd = (centerGeoPoint.getLongitudeE6() + width) / 1E6;
		double latBegin = (centerGeoPoint.getLatitudeE6() - height) / 1E6;
		double latEnd = (centerGeoPoint.getLatitudeE6() + height) / 1E6;
		Map<String, Double> map = new HashMap<String, Double>();
		map.put("lonBegin", lonBegin);
		map.put("lonEnd", lonEnd);
		map.put("latBegin", latBegin);
		map.put("latEnd", latEnd);
		return map;
	}

	/**
	 * 该片区的地图或列表按钮监听
	 */
	private void ensureListButton() {
		Button button = (Button) findViewById(R.id.map);
		if (!isListFlag) {
			button.setSelected(true);
		} else {
			button.setSelected(false);
		}
		button.setOnClickListener(btnMapClick);
	}

	/**
	 * 刷新列表的方法，用来显示该四边界内美食活动的数据列表
	 */
	private void refreshList() {
		// A new adapter over the current items is built on every call, so a row's position is also
		// its index in items for goToDetail.
		list = (ListView) findViewById(R.id.NearbyListView);
		adapter = new ActivityAdapter(DistrictActivity.this, items, list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> view, View v, int position,
					long id) {
				goToDetail(position);
			}
		});
	}

	/**
	 * 添加我的位置图层，并启动定位和指南针
	 */
	private void refreshMyLocation() {
		ensureDescription(0);
		// The overlay must exist before onResume, which enables location and compass on it.
		myOverlay = new FixedMyLocationOverlay(this, mapView);
		myOverlay.getMyLocation();
		myOverlay.enableMyLocation();
		myOverlay.enableCompass();
		mapView.getOverlays().add(myOverlay);
		// Runs once a first location is known; only a message is sent from here, and the handler
		// does the map and fetch work.
		myOverlay.runOnFirstFix(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
				message.obj = "goToRefreshFoodsAndEnsureSurprise";
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * 拉取美食活动的具体信息，并在该线程执行后，发送消息到handler进行美食活动信息标注在地图上。
	 * 
	 * @param spanPoint
	 *            ：以视图中间点为基准的四边界坐标
	 */
	private void getFoods(Map<String, Double> spanPoint) {
		// The loading label and spinner are set before any request; error codes below replace
		// them.
		ensureDescription(1);
		if (popView != null) {
			popView.setVisibility(View.GONE);
		}
		// A new empty items and OverlayTask remove the old markers and rows while the new request
		// is in flight; the old list stays as it was for an overlay task still reading it. A second
		// OverlayTask runs when the result arrives.
		items = new ArrayList<Activity>();
		// Clears the list and the markers right away, so results from the old area are not shown
		// while the new request runs.
		refreshList();
		new OverlayTask().execute();
		// A null map or any missing bound ends with the network-error label and no request.
		if (spanPoint == null) {
			ensureDescription(-1);
		} else {
			final Double lonBegin = spanPoint.get("lonBegin");
			final Double lonEnd = spanPoint.get("lonEnd");
			final Double latBegin = spanPoint.get("latBegin");
			final Double latEnd = spanPoint.get("latEnd");
			if (lonBegin == null || lonEnd == null || latBegin == null
					|| latEnd == null) {
				ensureDescription(-1);
				return;
			}
			// Only the newest fetch thread is kept in the field. Interrupting does not stop an
			// earlier one's request; its result is dropped when it returns.
			try {
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
			} catch (Exception e) {
			}
			thread = new Thread() {
				@Override
				public void run() {
					// Bounds are sent as decimal degrees in the query string of the latest-items
					// URL.
					String url = HttpUrl.GET_LATEST_ITEMS + "?lonBegin="
							+ String.valueOf(lonBegin) + "&lonEnd="
							+ String.valueOf(lonEnd) + "&latBegin="
							+ String.valueOf(latBegin) + "&latEnd="
							+ String.valueOf(latEnd);
					// Blocking request on this background thread; its result is checked only if
					// this thread is still the newest.
					String inputString = Http.Get(url,true,DistrictActivity.this).getResult();
					if (thread != this) return; // 已有新的拉取替换本线程
					Message message = Message.obtain();
					message.obj = "goToRefreshList";// 发送到handler的是refreshList
					// Status codes: blank response, no ItemsList entry or an exception while
					// reading it gives -1; a non-empty list gives 99, an empty one 97.
					if (!StringFactory.isBlank(inputString)) {
						Object object = ActivityXmlReader
								.xmlReader(inputString).get("ItemsList");
						if (object != null) {
							try {
								final List<Activity> result = (List<Activity>) object;
								// 列表在主线程换上，先于下面的消息；界面和图层任务不会读到正被换掉的列表
								handler.post(new Runnable() {
									public void run() {
										items = result;
									}
								});
								if (result.size() > 0) {
									message.what = 99;
								} else {
									message.what = 97;
								}
							} catch (Exception e) {
								message.what = -1;
							}
						} else {
							message.what = -1;
						}
					} else {
						message.what = -1;
					}
					handler.sendMessage(message);
				}
			};
			thread.start();
		}
	}

	@Override
	public void onResume() {
		// Paired with onPause, which turns location and compass off while the screen is hidden;
		// myOverlay is created in onCreate, which runs earlier.
		myOverlay.enableMyLocation();
		myOverlay.enableCompass();
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onEvent(this, "district");
	}

	@Override
	public void onPause() {
		myOverlay.disableCompass();
		myOverlay.disableMyLocation();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 后台运行填充美食地图Overlay
	 */
	class OverlayTask extends AsyncTask<Void, Void, SitesOverlay> {
		@Override
		public void onPreExecute() {
			// Removes the previous marker layer on the UI thread before the new one is built.
			if (sites != null) {
				mapView.getOverlays().remove(sites);
				mapView.invalidate();
				sites = null;
			}
		}

		@Override
		public SitesOverlay doInBackground(Void... unused) {
			// The overlay is built off the UI thread from the current items. Adding it to the map
			// happens in onPostExecute, on the UI thread, in place of one an overlapping task added.
			return new SitesOverlay();
		}

		@Override
		public void onPostExecute(SitesOverlay overlay) {
			// Removes whatever sites now points to, which may be a layer added by an overlapping
			// task, so only one marker layer stays on the map.
			mapView.getOverlays().remove(sites);
			sites = overlay;
			mapView.getOverlays().add(sites);
			mapView.invalidate();
		}
	}

	/**
	 * 不显示路线
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return (false);
	}

	/**
	 * 得到美食点的经纬度对象
	 * 
	 * @param lat
	 * @param lon
	 * @return
	 */
	private GeoPoint getGeoByLocation(String lat, String lon) {
		// 得到美食点的经纬度
		GeoPoint geoPoint = null;
		if (lat != null && lon != null) {// 位置坐标字段不为空时才来更新坐标项
			try {
				// Example: "39.9" becomes 39900000 microdegrees; the int cast truncates toward
				// zero, and a non-numeric string is caught here and returns null.
				double geoLatitude = Double.valueOf(lat) * 1e6;
				double geoLongitude = Double.valueOf(lon) * 1e6;
				geoPoint = new GeoPoint((int) geoLatitude, (int) geoLongitude);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return geoPoint;
	}

	/**
	 * 跳转到地图上点击位置的美食信息详情界面
	 * 
	 * @param i
	 *            ：i就是刷新美食时加在地图上美食的遍历序号，第几个，位置从0开始
	 */
	private void goToDetail(int i) {
		// i must be a valid index into the current items; every field is passed as a string in the
		// "ItemBean" bundle.
		Activity item = items.get(i);
		Bundle b = new Bundle();
		b.putString("id", item.getId()); // id
		b.putString("img", item.getImg()); // 图片
		b.putString("type", item.getType()); // 类型
		b.putString("time", item.getTime()); // 时间
		b.putString("foodId", item.getFoodId()); // 美食id
		b.putString("foodName", item.getFoodName()); // 美食 name
		b.putString("userId", item.getUserId()); // 用户id
		b.putString("userName", item.getUserName()); // 用户name
		b.putString("cafeId", item.getCafeId()); // 餐厅id
		b.putString("cafeName", item.getCafeName()); // 餐厅name
		b.putString("rate", item.getRate()); // 评分
		b.putString("clientName", item.getClientName()); // 设备名称
		b.putString("description", item.getDescription()); // 描述
		b.putString("userLogo", item.getUserLogo()); // logo头像
		b.putString("checkinId", item.getCheckinId()); // 美食分享id
		b.putString("lat", item.getLat()); // 纬度
		b.putString("lon", item.getLon()); // 经度
		b.putString("commentCount", item.getCommentCount()); // 评论数
		b.putString("likeCount", item.getLikeCount()); // 喜欢数
		b.putString("favoriteCount", item.getFavoriteCount()); // 收藏数
		b.putString("huodong", item.getHuodong());
		Intent intent = new Intent("android.intent.action.Checkin");
		// The data URI carries the checkin id appended directly after the "checkin" path.
		intent.setData(Uri.parse("msdata://checkin" + item.getCheckinId()));
		intent.putExtra("ItemBean", b);
		intent.putExtra("From", "main");
		factory.startActivity(intent);
	}

	/**
	 * 自定义的图层展示类，此类显示在载入地图图层(MapView)上
	 */
	private class SitesOverlay extends ItemizedOverlay<CustomItem> {
		private List<CustomItem> citems = new ArrayList<CustomItem>();

		public SitesOverlay() {
			// No default marker is passed; each item supplies its own through
			// CustomItem.getMarker.
			super(null);
			List<Activity> items = DistrictActivity.this.items; // 只读一次：主线程可能同时换上新列表
			Activity food;
			GeoPoint geoPoint;
			CustomItem bestOverlayItem;
			// Items without a usable position get no marker, so marker positions in citems can
			// differ from positions in items; index keeps the link.
			for (int i = 0; i < items.size(); i++) {
				food = items.get(i);
				// 得到美食点的经纬度
				geoPoint = DistrictActivity.this.getGeoByLocation(food.getLat(), food.getLon());
				if (geoPoint == null) continue; // 坐标缺失或不是数字的不标注
				// 生成标记点
				bestOverlayItem = new CustomItem(geoPoint, food.getFoodName(),
						food.getCafeName(), getMarker(R.drawable.map_marker));
				bestOverlayItem.index = i;
				citems.add(bestOverlayItem);
			}
			// ItemizedOverlay reads items through size and createItem only after populate, so it
			// must follow the loop.
			populate();
		}

		@Override
		protected CustomItem createItem(int i) {
			return citems.get(i);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
		}

		@Override
		protected boolean onTap(final int i) {
			// i indexes citems, the markers actually drawn.
			CustomItem item = getItem(i);
			if (popView != null) {
				popView.setVisibility(View.GONE);
			}
			MapView.LayoutParams geoLP = (MapView.LayoutParams) popView.getLayoutParams();
			Point point = mapView.getProjection().toPixels(item.getPoint(),
					new Point(0, 0));
			// 向上移动一个标志图的高度，让气泡显示在标志上方
			int y = getResources().getDrawable(R.drawable.map_marker)
					.getIntrinsicHeight();
			// Example: marker 40 px high at pixel y 300 puts the bubble's anchor at y 260; with
			// bottom-center alignment, the bubble sits on top of the marker.
			geoLP.point = mapView.getProjection().fromPixels(point.x,
					point.y - y);
			TextView tapTextView1 = (TextView) popView
					.findViewById(R.id.map_bubbleTitle);
			TextView tapTextView2 = (TextView) popView
					.findViewById(R.id.map_bubbleText);
			tapTextView1.setText(item.getTitle());
			if (item.getSnippet() == null || item.getSnippet().length() == 0) {
				tapTextView2.setVisibility(View.GONE);
			} else {
				tapTextView2.setVisibility(View.VISIBLE);
				tapTextView2.setText(item.getSnippet());
			}
			// 给弹出气泡布局设置响应监听器
			popView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// i indexes citems; the item keeps its own index in items, since items with no
					// position have no marker.
					goToDetail(item.index);
				}
			});
			mapView.updateViewLayout(popView, geoLP);
			// 判断点击的点，靠近地图顶部，让地图屏幕下移，气泡不会在隐藏在地图外
			Point myPoint = mapView.getProjection().toPixels(item.getPoint(),
					new Point(0, 0));
			int h = myPoint.y;
			// A marker within 50 px of the map's top gets the map animated to the bubble's point,
			// so the bubble is not cut off above the view.
			if (h < 50)
				mapController.animateTo(geoLP.point);
			popView.setVisibility(View.VISIBLE);
			// Returning true marks the tap as handled by this overlay.
			return (true);
		}

		public int size() {
			// populate uses this count to decide how many times to call createItem.
			return citems.size();
		}

		private Drawable getMarker(int resource) {
			Drawable marker = getResources().getDrawable(resource);
			// Bounds the drawable so its bottom-center sits on the geo point, making the marker's
			// tip mark the location.
			boundCenterBottom(marker);
			return marker;
		}
	}

	/**
	 * 自定义图层覆盖放置标志
	 */
	class CustomItem extends OverlayItem {
		Drawable marker = null;
		boolean isHeart = false;
		int index; // 在items中的序号

		CustomItem(GeoPoint pt, String name, String snippet, Drawable marker) {
			super(pt, name, snippet);
			this.marker = marker;
		}

		@Override
		public Drawable getMarker(int stateBitset) {
			Drawable result = marker;
			// Applies the focus and press state bits to the drawable before it is drawn.
			setState(result, stateBitset);
			return result;
		}

		void toggleHeart() {
			isHeart = !isHeart;
		}
	}

}
