/*
 * Tests the district tab's map. A location fix or the refresh button loads check-in markers for
 * the area, and a tap on a marker shows a bubble that opens the check-in. The list button shows
 * the same check-ins. Loads held back by the test server must not let an older answer overwrite a
 * newer area or leave stale rows to tap. markers() counts items only when exactly one
 * ItemizedOverlay is on the map, and fixAtCafe() simulates the first fix at CAFE.
 */
package com.teldelio.meishidr.main.district;

import static host.Ui.currentPage;
import static host.Ui.idle;
import static host.Ui.openTab;
import static host.Ui.simulateLocationFix;
import static host.Ui.startMainActivity;
import static host.Ui.text;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.selvarix.meishitai.R;
import com.teldelio.meishidr.checkin.CheckinInfoActivity;
import com.teldelio.meishidr.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class DistrictActivityTest {
	// 弄堂小馆（c40001、c40005）；外滩点心铺（c40002）在查询框外
	private static final GeoPoint CAFE = new GeoPoint(31230400, 121473700);
	private MainActivity main;
	private Activity district;
	private MapView map;

	@Before
	public void launch() throws Exception {
		Host.resetServerAndPrepare();
		main = startMainActivity();
		district = openTab(main, R.id.district);
		map = (MapView) district.findViewById(R.id.nearby);
	}

	// 标注图层只能有一层：叠着的旧图层算作没有
	private int markers() {
		// size stays -1 with no marker layer, and with two layers the result is -1 even if a size
		// matches, so a stale layer left behind fails any wait for a count.
		int layers = 0, size = -1;
		for (Overlay o : map.getOverlays()) {
			if (o instanceof ItemizedOverlay) {
				layers++;
				size = ((ItemizedOverlay<?>) o).size();
			}
		}
		return layers == 1 ? size : -1;
	}

	// 在餐厅处得到第一次定位
	private void fixAtCafe() {
		// Converts E6 to degrees, for example 31230400 / 1E6 = 31.2304.
		simulateLocationFix(district, CAFE.getLatitudeE6() / 1E6, CAFE.getLongitudeE6() / 1E6);
	}

	@Test
	public void refreshCentresOnTheFixLoadsMarkersAndABubbleOpensTheCheckin() throws Exception {
		fixAtCafe();
		district.findViewById(R.id.refresh).performClick();
		waitFor(() -> markers() == 2);
		// Refresh must centre the map on the fix exactly, compared in E6 units.
		assertEquals(CAFE.getLatitudeE6(), map.getMapCenter().getLatitudeE6());
		assertEquals(CAFE.getLongitudeE6(), map.getMapCenter().getLongitudeE6());

		Point p = map.getProjection().toPixels(CAFE, null);
		long t = SystemClock.uptimeMillis();
		// A tap 5 pixels above the marker's projected point, down then up 50 ms later, lands on
		// the marker's drawn image.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		// The bubble is the parent of its title view, and its visibility shows whether the tap hit
		// a marker.
		View bubble = (View) district.findViewById(R.id.map_bubbleTitle).getParent();
		assertEquals(View.VISIBLE, bubble.getVisibility());
		assertEquals("生煎包", text(district, R.id.map_bubbleTitle));
		assertEquals("弄堂小馆", text(district, R.id.map_bubbleText));

		bubble.performClick();
		waitFor(() -> currentPage(main) instanceof CheckinInfoActivity);
		// The check-in page's data URI carries the id of the tapped check-in, c40001.
		assertEquals("msdata://checkinc40001", currentPage(main).getIntent().getDataString());
	}

	@Test
	public void firstFixLoadsMarkersAndTheSurpriseTipAndTheListButtonListsTheCheckins() throws Exception {
		fixAtCafe();
		// The tip is has_surprise formatted with 2, matching the two markers that the same load
		// adds.
		waitFor(() -> String.format(main.getString(R.string.has_surprise), 2).equals(text(district, R.id.tvTip)) && markers() == 2);

		district.findViewById(R.id.map).performClick();
		ListView list = (ListView) district.findViewById(R.id.NearbyListView);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("红烧肉", ((com.teldelio.meishidr.activity.Activity) list.getAdapter().getItem(0)).getFoodName());
	}

	@Test
	public void aSlowEarlierLoadDoesNotReplaceTheAreaLoadedAfterIt() throws Exception {
		AppServer server = Host.server();
		// holdNext blocks the next request whose URL contains "rs/activity" until release, and
		// awaitHeld returns once that request has arrived.
		server.holdNext("rs/activity");
		fixAtCafe();
		server.awaitHeld();
		// The held load's thread is read by reflection so the test can wait for it to end after
		// the release.
		Thread first = ReflectionHelpers.getField(district, "thread");
		map.getController().setCenter(new GeoPoint(30259000, 120130000)); // 西湖茶餐厅
		district.findViewById(R.id.getdata).performClick();
		// The load for the new centre completes while the first one is still held, giving one
		// marker.
		waitFor(() -> markers() == 1);
		server.release();
		// join and idle let the first load finish and deliver its result; the list must still hold
		// the newer area's single check-in.
		first.join();
		idle();
		assertEquals(1, ((ListView) district.findViewById(R.id.NearbyListView)).getAdapter().getCount());
	}

	@Test
	public void listEmptiesWhileTheAreaReloadsAndThenOpensTheTappedCheckin() throws Exception {
		fixAtCafe();
		waitFor(() -> markers() == 2);
		district.findViewById(R.id.map).performClick();
		ListView list = (ListView) district.findViewById(R.id.NearbyListView);
		AppServer server = Host.server();
		server.holdNext("rs/activity");
		district.findViewById(R.id.getdata).performClick();
		server.awaitHeld();
		// 拉取中列表和标注一样清空，没有指向旧数据的行可点
		assertEquals(0, list.getCount());
		server.release();
		waitFor(() -> list.getCount() == 2);
		// After the reload, row 0 is check-in c40005, the one that must open.
		list.performItemClick(null, 0, 0);
		waitFor(() -> currentPage(main) instanceof CheckinInfoActivity);
		assertEquals("msdata://checkinc40005", currentPage(main).getIntent().getDataString());
	}
}
