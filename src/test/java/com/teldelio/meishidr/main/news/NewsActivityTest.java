/*
 * Tests the news tab's feeds: the all feed, the handpicked samecity feed, the focused feed that
 * needs a login, and the city feed opened from its own entry. news() starts MainActivity on first
 * use and returns the tab's page. segment() clicks a segment button and returns the list page now
 * embedded. ids() reads check-in ids from the page's adapter, footer() builds the last row and
 * reads its footer text, and logged() searches the analytics log lines. The server is reset and
 * touch mode entered before each test.
 */
package com.teldelio.meishidr.main.news;

import static host.Ui.account;
import static host.Ui.currentPage;
import static host.Ui.enterTouchMode;
import static host.Ui.idle;
import static host.Ui.logIn;
import static host.Ui.logInWhenAskedFromTab;
import static host.Ui.reloadWhileHeld;
import static host.Ui.startMainActivity;
import static host.Ui.text;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.widget.ListView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.checkin.comment.CommentForCheckinXmlReader;
import com.teldelio.meishidr.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import common.http.Http;
import common.location.LocationFactory;
import common.staticvalue.HttpUrl;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

	private MainActivity main;

	@Before
	public void launch() throws Exception {
		Host.resetServerAndPrepare();
		enterTouchMode();
	}

	private NewsActivity news() {
		// MainActivity is started once per test and reused afterwards, so later segment() calls
		// switch segments within the same tab.
		if (main == null) {
			main = startMainActivity();
			idle();
		}
		return (NewsActivity) currentPage(main);
	}

	private ListActivity segment(int id) {
		news().findViewById(id).performClick();
		idle();
		// The selected state confirms the click changed segment before the embedded page is read.
		assertTrue(news().findViewById(id).isSelected());
		return (ListActivity) news().getCurrentActivity();
	}

	static List<String> ids(ListActivity page) {
		List<String> ids = new ArrayList<String>();
		// getListAdapter items are all cast to check-ins, while footer() reads the last row of
		// ListView.getAdapter, which is the footer.
		for (int i = 0; i < page.getListAdapter().getCount(); i++) {
			ids.add(((com.teldelio.meishidr.activity.Activity) page.getListAdapter().getItem(i)).getCheckinId());
		}
		return ids;
	}

	private static String footer(ListView list) {
		// Builds the last row fresh through the adapter instead of looking for a laid-out child.
		return text(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), R.id.footerview_textview);
	}

	private static boolean logged(String message) {
		return ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l -> message.equals(l.msg));
	}

	@Test
	public void allFeedListsNewestFirstLoadsTheNextPageFromTheFooterAndRefreshes() throws Exception {
		ListActivity all = segment(R.id.all);
		assertEquals(AllActivitiesActivity.class, all.getClass());
		waitFor(() -> ids(all).size() == 5);
		// Newest first: c40005 down to c40001.
		assertEquals(List.of("c40005", "c40004", "c40003", "c40002", "c40001"), ids(all));

		ListView list = all.getListView();
		String loading = all.getString(R.string.loading_data);
		// Waits for the first page to stop loading, so the footer click below starts a new page
		// load.
		waitFor(() -> !loading.equals(footer(list)));
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		// The click sets the loading text at once, before any answer arrives.
		assertEquals(loading, footer(list));
		waitFor(() -> all.getString(R.string.data_end).equals(footer(list)));
		// The second page adds nothing, so the five rows stay and the footer reads data_end.
		assertEquals(5, ids(all).size());

		// Posts a comment on c40003 directly over Http; that check-in is row 2, whose comment
		// count must read "1" after the refresh.
		assertEquals("true", Http.Post(HttpUrl.POST_ITEM_COMMENT + "c40003", account("xiaomei@example.com", "xm123456"), CommentForCheckinXmlReader.getCommentXML("好吃"), false, all).getResult());
		all.findViewById(R.id.all_refresh).performClick();
		waitFor(() -> ids(all).size() == 5 && "1".equals(((com.teldelio.meishidr.activity.Activity) all.getListAdapter().getItem(2)).getCommentCount()));
	}

	@Test
	public void samecitySegmentShowsTheHandpickedFeedAndEachSegmentLeftIsPaused() throws Exception {
		ListActivity handpick = segment(R.id.samecity);
		assertEquals(HandpickActivitiesActivity.class, handpick.getClass());
		waitFor(() -> ids(handpick).size() == 2);
		assertEquals(List.of("c40004", "c40001"), ids(handpick));
		// Leaving a segment pauses its page, which the analytics agent logs as "onPause" plus the
		// class name.
		assertTrue(logged("onPause " + AllActivitiesActivity.class.getName()));
		segment(R.id.focused);
		assertTrue(logged("onPause " + HandpickActivitiesActivity.class.getName()));
	}

	@Test
	public void focusedSegmentAsksALoggedOutUserToLogInThenListsTheFollowedUsersCheckins() throws Exception {
		ListActivity focused = segment(R.id.focused);
		// A logged-out user is asked to log in from the tab, and after logging in the followed
		// users' check-ins load.
		logInWhenAskedFromTab(main, "xiaomei@example.com", "xm123456");
		waitFor(() -> ids(focused).size() == 2);
		assertEquals(List.of("c40005", "c40002"), ids(focused));
	}

	@Test
	public void cityFeedFromItsManifestEntryListsTheGeocodedCitysCheckins() throws Exception {
		// The city feed takes its city from the default location; at 30.27/120.15 it lists only
		// c40004.
		LocationFactory.setDefaultLocation(RuntimeEnvironment.getApplication(), "30.27", "120.15");
		CityActivitiesActivity city = Robolectric.buildActivity(CityActivitiesActivity.class).setup().get();
		waitFor(() -> ids(city).size() == 1);
		assertEquals(List.of("c40004"), ids(city));
	}

	@Test
	public void eachFeedReloadedWhileItsFirstLoadIsHeldListsEachRowOnce() throws Exception {
		logIn("xiaomei@example.com", "xm123456");
		Host.server().holdNext("/rs/activity");
		reloadWhileHeld(Robolectric.buildActivity(FocusedActivitiesActivity.class).setup().get(), R.id.empty_textview, 2);

		// Each pattern matches the first request of its feed: pageNo=1 for all, pageSize=50 for
		// samecity, and city= for the city feed below.
		Host.server().holdNext("pageNo=1");
		reloadWhileHeld(segment(R.id.all), R.id.all_refresh, 5);
		Host.server().holdNext("pageSize=50");
		reloadWhileHeld(segment(R.id.samecity), R.id.all_refresh, 2);

		LocationFactory.setDefaultLocation(RuntimeEnvironment.getApplication(), "30.27", "120.15");
		Host.server().holdNext("city=");
		reloadWhileHeld(Robolectric.buildActivity(CityActivitiesActivity.class).setup().get(), R.id.empty_textview, 1);
	}

	@Test
	public void allFeedFooterAsksAgainForThePageThatFailedOnTheNetwork() throws Exception {
		ListActivity all = segment(R.id.all);
		waitFor(() -> ids(all).size() == 5);
		ListView list = all.getListView();
		// 第2页的回答被扣到读超时，就是网络失败
		int timeout = HttpUrl.TIMEOUT_SOCKET;
		try {
			// With a 300 ms read timeout the held page 2 fails quickly; finally restores the
			// timeout and releases the hold for the code that follows.
			HttpUrl.TIMEOUT_SOCKET = 300;
			Host.server().holdNext("pageNo=2");
			list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
			waitFor(() -> all.getString(R.string.error_net_refresh).equals(footer(list)));
		} finally {
			HttpUrl.TIMEOUT_SOCKET = timeout;
			Host.server().release();
		}
		// 再点页脚：请求的仍是第2页，服务器才扣得住它
		Host.server().holdNext("pageNo=2");
		// The hold catching this request shows that the footer asked for page 2 again, not for
		// page 3.
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		Host.server().awaitHeld();
		Host.server().release();
		waitFor(() -> all.getString(R.string.data_end).equals(footer(list)));
	}
}
