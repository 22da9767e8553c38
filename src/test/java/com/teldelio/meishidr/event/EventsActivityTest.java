/*
 * Checks EventsActivity, the profile's new-events list, for the logged-in user: how rows read when
 * views are recycled, that tapping an event opens its check-in and removes that check-in's events,
 * paging, delete-all and the profile's event counter. Tests first post a reply as another user
 * through Http.Post so four events exist, then open the list from the profile tab. Two tests force
 * races: a reload while an earlier load is held on the server, and two events of one check-in
 * tapped back to back.
 */
package com.teldelio.meishidr.event;

import static host.Ui.account;
import static host.Ui.enterTouchMode;
import static host.Ui.idle;
import static host.Ui.reloadWhileHeld;
import static host.Ui.text;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.checkin.CheckinInfoActivity;
import com.teldelio.meishidr.main.profile.ProfileTab;

import common.http.Http;
import common.staticvalue.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class EventsActivityTest {

	private static String action(ListActivity events, int position) {
		return text(events.getListAdapter().getView(position, null, events.getListView()), R.id.tvEventAction);
	}

	/** 第 position 条消息在 row（可为复用的行）里显示的动作、对象和结尾 */
	private static String line(ListActivity events, int position, View row) {
		// A null row builds a fresh view; a non-null one is a recycled row from another position,
		// whose old text and listeners must not leak.
		View v = events.getListAdapter().getView(position, row, events.getListView());
		return text(v, R.id.tvEventAction) + text(v, R.id.tvEventGenericName) + text(v, R.id.tvEventObject);
	}

	private static EventsActivity open(ProfileTab tab, Activity profile) throws InterruptedException {
		profile.findViewById(R.id.event).performClick();
		idle();
		EventsActivity events = (EventsActivity) tab.page();
		// The list is ready once all four events are loaded.
		waitFor(() -> events.getListAdapter().getCount() == 4);
		return events;
	}

	@Test
	public void eventsOfMyCheckinsAreListedOpenedDeletedAndCounted() throws Exception {
		ProfileTab tab = new ProfileTab(true);
		Activity profile = tab.page();
		// 大厨老王回复小美在 c40003 上的评论：加上种子里 c40001 的两条评论和一次收藏，共四条消息
		Http.Post(HttpUrl.POST_ITEM_REPLY + "c40003/4e2a01", account("laowang@example.com", "lw123456"), "<comment><comment>谢谢</comment></comment>", false, profile);

		EventsActivity first = open(tab, profile);
		assertEquals(first.getString(R.string.event_reply), action(first, 0));
		assertEquals("评论了你的 “生煎包” 的图片", line(first, 1, null));
		assertEquals("喜欢了你的 “生煎包” 的图片", line(first, 3, null));
		// 复用的行不留上一条的文字和点击：回复行没有“的图片”，喜欢行的菜名打开它自己的签到
		ListView list = first.getListView();
		assertEquals(first.getString(R.string.event_reply) + "葱油拌面", line(first, 0, first.getListAdapter().getView(1, null, list)));
		// Row 3 is drawn into row 0's recycled view; tapping its food name must open row 3's own
		// check-in, c40001.
		first.getListAdapter().getView(3, first.getListAdapter().getView(0, null, list), list).findViewById(R.id.tvEventGenericName).performClick();
		idle();
		assertEquals("c40001", tab.page().getIntent().getBundleExtra("ItemBean").getString("checkinId"));
		tab.back();
		TextView footer = (TextView) first.findViewById(R.id.footerview_textview);
		// Position 4, past the four events, is the footer; tapping it asks for more until data_end
		// shows.
		first.getListView().performItemClick(null, 4, 4);
		waitFor(() -> first.getString(R.string.data_end).equals(footer.getText().toString()));
		tab.back();
		// The profile's counter shows 4 after returning from the list.
		waitFor(() -> "4".equals(text(profile, R.id.event_number)));

		EventsActivity events = open(tab, profile);
		// Opening event 1's check-in removes both events on that check-in, leaving only the reply
		// on c40003.
		events.getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals(CheckinInfoActivity.class, tab.page().getClass());
		waitFor(() -> events.getListAdapter().getCount() == 1);
		assertEquals(events.getString(R.string.event_reply), action(events, 0));
		tab.back();
		assertEquals(events, tab.page());

		// Delete-all is visible here, unlike on the check-in list, and clearing it leaves the list
		// empty and the counter at 0.
		assertEquals(View.VISIBLE, events.findViewById(R.id.delete_all_new_events).getVisibility());
		events.findViewById(R.id.delete_all_new_events).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> events.getListAdapter().getCount() == 0);
		assertEquals(events.getString(R.string.event_no), text(events, R.id.empty_textview));
		tab.back();
		waitFor(() -> "0".equals(text(profile, R.id.event_number)));
	}

	/** 小美的四条消息：老王回复她在 c40003 上的评论，加上种子里 c40001 的两条评论和一次收藏 */
	private static EventsActivity openFour() throws Exception {
		enterTouchMode();
		ProfileTab tab = new ProfileTab(true);
		Activity profile = tab.page();
		Http.Post(HttpUrl.POST_ITEM_REPLY + "c40003/4e2a01", account("laowang@example.com", "lw123456"), "<comment><comment>谢谢</comment></comment>", false, profile);
		return open(tab, profile);
	}

	@Test
	public void aRefreshWhileAnEarlierOneIsStillLoadingListsEachEventOnce() throws Exception {
		EventsActivity events = openFour();
		// The next event request is held, so the refresh tapped next stays in flight while
		// reloadWhileHeld reloads again and expects four events.
		Host.server().holdNext("/rs/event");
		events.findViewById(R.id.empty_textview).performClick();
		reloadWhileHeld(events, R.id.empty_textview, 4);
	}

	@Test
	public void twoEventsOfOneCheckinTappedQuicklyLeaveTheOtherCheckinsEvent() throws Exception {
		EventsActivity events = openFour();
		// The two taps are on events of the same check-in, so both delete it.
		events.getListView().performItemClick(null, 1, 1);
		events.getListView().performItemClick(null, 2, 2);
		// 两次删除的回答都在主线程处理前到达
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(EventsActivity.class.getName() + "$")) {
				t.join();
			}
		}
		idle();
		// Only the event on the other check-in remains.
		assertEquals(1, events.getListAdapter().getCount());
		assertEquals(events.getString(R.string.event_reply), action(events, 0));
	}
}
