/*
 * Exercises CafeInfoActivity opened inside the main screen's tabs with the same intent a check-in
 * row uses, covering header text, contact dialing, paged check-ins, the map marker popup,
 * surprises, and following with a login in between. Before each test the host server is reset,
 * touch mode entered, MainActivity started and cafe ca0001 opened; tests needing another cafe open
 * ca0002 on top of it. Races are forced by having Host.server() hold a request, and server state
 * after UI actions is confirmed with Http.Get.
 */
package com.teldelio.meishidr.cafe;

import static host.Ui.currentPage;
import static host.Ui.enterTouchMode;
import static host.Ui.idle;
import static host.Ui.logInWhenAskedFromTab;
import static host.Ui.startMainActivity;
import static host.Ui.tabFactory;
import static host.Ui.text;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.maps.MapView;
import com.selvarix.meishitai.R;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.checkin.CheckinInfoActivity;
import com.teldelio.meishidr.main.MainActivity;
import com.teldelio.meishidr.main.photo.PhotoActivity;
import com.teldelio.meishidr.user.CafeListenersActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import common.http.Http;
import common.staticvalue.HttpUrl;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class CafeInfoActivityTest {
	private MainActivity main;
	private CafeInfoActivity cafe;

	@Before
	public void launch() throws Exception {
		Host.resetServerAndPrepare();
		enterTouchMode();
		main = startMainActivity();
		// Every test starts from this ca0001 page, already showing its check-in count of 2.
		cafe = openCafeAsTheCheckinRowDoes("ca0001", "弄堂小馆", "2");
	}

	// 与签到页的餐厅一行相同的意图，在主界面的页签里打开
	private CafeInfoActivity openCafeAsTheCheckinRowDoes(String id, String name, String checkins) throws Exception {
		Bundle b = new Bundle();
		b.putString("id", id);
		b.putString("name", name);
		b.putString("From", "checkin");
		tabFactory().startActivity(new Intent("android.intent.action.Cafe", Uri.parse("msdata://cafe" + id)).putExtra("PeopleBean", b));
		// Waits for a CafeInfoActivity other than the one from setUp; on the first call cafe is
		// still null, so any cafe page passes.
		waitFor(() -> currentPage(main) instanceof CafeInfoActivity && currentPage(main) != cafe);
		CafeInfoActivity page = (CafeInfoActivity) currentPage(main);
		// The page counts as loaded once its check-in number shows the expected value.
		waitFor(() -> checkins.equals(text(page, R.id.checkin_number)));
		return page;
	}

	private static Intent started() {
		// Reads and consumes the next intent started anywhere in the application.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void showsNameCountsAndContactRowsDial() {
		assertEquals("弄堂小馆", text(cafe, R.id.tv_cafe_info_header));
		assertEquals("2", text(cafe, R.id.followed_number));
		assertEquals("黄浦区南京东路100号", text(cafe, R.id.cafeNamePlace));
		cafe.findViewById(R.id.segment_contact).performClick();
		assertEquals("021-63210002", text(cafe, R.id.call2));
		// The first contact row starts ACTION_DIAL with a tel: URI, so the number is dialed by the
		// user, not called directly.
		cafe.findViewById(R.id.call1_layout).performClick();
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:021-63210001", dial.getDataString());
	}

	@Test
	public void checkinsArePagedAndARowOpensTheCheckin() throws Exception {
		ListView list = cafe.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("红烧肉", text(list.getAdapter().getView(0, null, list), R.id.food));
		// Tapping position 2 asks for the next page; once the footer says data_end the count must
		// still be 3, showing nothing was appended twice.
		list.performItemClick(null, 2, 0);
		waitFor(() -> cafe.getString(R.string.data_end).equals(text(list, R.id.footerview_textview)));
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 1, 0);
		waitFor(() -> currentPage(main) instanceof CheckinInfoActivity);
		assertEquals("c40001", currentPage(main).getIntent().getBundleExtra("ItemBean").getString("checkinId"));
	}

	@Test
	public void aFooterTapWhileTheFirstPageLoadsListsEachCheckinOnce() throws Exception {
		// The server holds the first check-in request for ca0002, so the page's first load is
		// stuck in flight.
		Host.server().holdNext("activity?cafeId=ca0002");
		CafeInfoActivity other = openCafeAsTheCheckinRowDoes("ca0002", "外滩点心铺", "1");
		Host.server().awaitHeld();
		// The private "thread" field is taken now so the held load can be joined after release.
		Thread first = ReflectionHelpers.getField(other, "thread");
		ListView list = other.findViewById(R.id.list);
		// A footer tap while the first load is held starts a second load, which alone brings the
		// list to two rows.
		list.performItemClick(null, 0, 0);
		waitFor(() -> list.getAdapter().getCount() == 2);
		Host.server().release();
		// Joining the first load and idling lets its late reply be applied; the count staying at 2
		// shows it did not add the same rows again.
		first.join();
		idle();
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void mapMarkerShowsPopupThatOpensMaps() throws Exception {
		cafe.findViewById(R.id.segment_map).performClick();
		MapView map = cafe.findViewById(R.id.map);
		// The map is ready once its single marker overlay is added; the popup is its first child
		// and starts hidden.
		waitFor(() -> map.getOverlays().size() == 1);
		View pop = map.getChildAt(0);
		assertEquals(View.GONE, pop.getVisibility());
		// The tap aims at the horizontal centre and half the marker's height above the vertical
		// centre, the middle of a marker whose bottom sits on the map centre: a 40px marker on a
		// 480px-high map gives y = 220.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f - cafe.getResources().getDrawable(R.drawable.map_marker).getIntrinsicHeight() / 2f;
		// DOWN at time 0 and UP at time 50 on the same point form a single tap.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(View.VISIBLE, pop.getVisibility());
		assertEquals("黄浦区南京东路100号", text(pop, R.id.map_bubbleTitle));
		assertEquals(cafe.getString(R.string.goto_map), text(pop, R.id.map_bubbleText));
		pop.performClick();
		// The popup opens a maps URL built from the cafe's latitude and longitude.
		assertEquals("http://map.google.com/maps?q=31.2304,121.4737", started().getDataString());
	}

	@Test
	public void surprisesListAndJoinOpensPhotoWithTheirFoods() throws Exception {
		cafe.findViewById(R.id.segment_surprise).performClick();
		ListView list = cafe.findViewById(R.id.listSurprise);
		// Waits for the adapter and at least two laid-out rows before reading them.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() >= 2);
		assertEquals(3, list.getAdapter().getCount());
		// 复用第一条的行显示第二条，参加的是第二条的惊喜
		View second = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals("双拼惊喜", text(second, R.id.tvTitle));
		second.findViewById(R.id.btnJoin).performClick();
		Intent photo = started();
		assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
		// The cafe id and name travel as one comma-joined extra, and the assigned foods as a
		// comma-joined list.
		assertEquals("ca0001,弄堂小馆", photo.getStringExtra("cafe_id&cafe_name"));
		assertEquals("生煎包,小馄饨", photo.getStringExtra("assigned_foods"));
	}

	@Test
	public void cafeWithoutSurprisesSaysSo() throws Exception {
		CafeInfoActivity other = openCafeAsTheCheckinRowDoes("ca0002", "外滩点心铺", "1");
		other.findViewById(R.id.segment_surprise).performClick();
		ListView list = other.findViewById(R.id.listSurprise);
		// With no surprises the list holds just the footer, which carries the cafe_no_surprise
		// text.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
		assertEquals(other.getString(R.string.cafe_no_surprise), text(list, R.id.footerview_textview));
	}

	@Test
	public void loggedOutUserLogsInFollowsSeesFollowersAndUnfollows() throws Exception {
		View follow = loginAfterFollowTap("aqiang@example.com", "aq123456");
		waitFor(() -> cafe.getString(R.string.follow_done).equals(ShadowToast.getTextOfLatestToast()));
		// The follow button's own label switches to the done text as well as the toast.
		assertEquals(cafe.getString(R.string.follow_done), text(cafe, R.id.follow));

		cafe.findViewById(R.id.followed).performClick();
		waitFor(() -> currentPage(main) instanceof CafeListenersActivity);
		ListView list = ((CafeListenersActivity) currentPage(main)).getListView();
		// The followers page lists four users, the newly followed one at index 2.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("吃货阿强", text(list.getAdapter().getView(2, null, list), R.id.user));
		tabFactory().backToPrevious();
		waitFor(() -> currentPage(main) == cafe);
		follow.performClick();
		waitFor(() -> cafe.getString(R.string.unfollow_done).equals(ShadowToast.getTextOfLatestToast()));
		// The server confirms the cafe is no longer followed after the second tap.
		assertEquals("false", Http.Get(HttpUrl.CHECK_CAFE_FOLLOWED + "ca0001", AccountFactory.getAccountBean(cafe), false, cafe).getResult());
	}

	@Test
	public void followerWhoLogsInToFollowStaysFollowing() throws Exception {
		loginAfterFollowTap("xiaomei@example.com", "xm123456");
		String done = cafe.getString(R.string.follow_done), undone = cafe.getString(R.string.unfollow_done);
		// Either toast ends the wait, so a wrong toggle fails the next assertion instead of timing
		// out.
		waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()) || undone.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(cafe.getString(R.string.follow_done), ShadowToast.getTextOfLatestToast());
		// A user who already followed the cafe and logs in to follow must stay following, not be
		// toggled off.
		assertEquals("true", Http.Get(HttpUrl.CHECK_CAFE_FOLLOWED + "ca0001", AccountFactory.getAccountBean(cafe), false, cafe).getResult());
	}

	/** 未登录时点关注，在登录页登录，结果照平台的做法交回餐厅页 */
	private View loginAfterFollowTap(String email, String password) throws Exception {
		View follow = cafe.findViewById(R.id.follow);
		// The follow button is only tapped once the page has made it visible.
		waitFor(() -> follow.getVisibility() == View.VISIBLE);
		follow.performClick();
		logInWhenAskedFromTab(main, email, password);
		return follow;
	}
}
