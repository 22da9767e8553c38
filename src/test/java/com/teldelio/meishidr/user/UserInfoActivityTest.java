/*
 * Robolectric tests of the user page opened inside a main-screen tab. They cover its name, counts,
 * description, scaled avatar and paged check-ins, following and unfollowing, the followers and
 * following lists, and a failed follow check after a login prompt. They also check that late
 * first-page replies on four list pages add no rows twice. The server is reset to its seed data
 * before each test, and pages are opened through the tab factory with app-style intents. Every
 * result posted by a background thread is awaited with waitFor.
 */
package com.teldelio.meishidr.user;

import static host.Ui.currentPage;
import static host.Ui.idle;
import static host.Ui.logIn;
import static host.Ui.logInWhenAskedFromTab;
import static host.Ui.startMainActivity;
import static host.Ui.tabFactory;
import static host.Ui.text;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.checkin.CheckinInfoActivity;
import com.teldelio.meishidr.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import common.http.Http;
import common.staticvalue.HttpUrl;
import host.Host;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
	private MainActivity main;

	@Before
	public void launch() throws Exception {
		// Reset before every test, so a follow made in one test is not seen by the next.
		Host.resetServerAndPrepare();
	}

	// 与签到页的用户一行相同的意图
	private static Intent userIntent(String id, String name) {
		Bundle b = new Bundle();
		b.putString("id", id);
		b.putString("name", name);
		b.putString("From", "checkin");
		return new Intent("android.intent.action.User", Uri.parse("msdata://user" + id)).putExtra("PeopleBean", b);
	}

	// 在主界面的页签里打开用户页
	private UserInfoActivity openUser(String id, String name) throws Exception {
		main = startMainActivity();
		tabFactory().startActivity(userIntent(id, name));
		waitFor(() -> currentPage(main) instanceof UserInfoActivity);
		UserInfoActivity user = (UserInfoActivity) currentPage(main);
		// A check-in count other than "0" is taken as the sign that the counts have loaded, so a
		// user with no check-ins would make this wait time out.
		waitFor(() -> !"0".equals(text(user, R.id.checkin_number)));
		return user;
	}

	// 列表有 rows 行，点底部读下一页后到底
	private static void pagedTo(ListActivity a, int rows) throws Exception {
		ListView list = a.getListView();
		// The count includes the footer: rows 2 means 3 entries, with the footer at position 2,
		// which is the position clicked next.
		waitFor(() -> list.getAdapter().getCount() == rows + 1);
		list.performItemClick(null, rows, 0);
		waitFor(() -> a.getString(R.string.data_end).equals(text(list, R.id.footerview_textview)));
		// The count is unchanged after the footer tap, so the second page added no rows.
		assertEquals(rows + 1, list.getAdapter().getCount());
	}

	@Test
	public void showsAvatarNameCountsAndPagedCheckinsThatOpen() throws Exception {
		UserInfoActivity user = openUser("4e2a02", "大厨老王");
		assertEquals("大厨老王", text(user, R.id.name));
		// The counts and the description come from the server's seeded record for user 4e2a02.
		assertEquals("2", text(user, R.id.checkin_number));
		assertEquals("1", text(user, R.id.followed_number));
		assertEquals("1", text(user, R.id.followuser_number));
		assertEquals("男 ,上海 ,上海", text(user, R.id.description));
		ImageView avatar = user.findViewById(R.id.image);
		// 头像下载后按视图大小缩放，布局里的默认头像小于视图
		waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == avatar.getLayoutParams().width);
		pagedTo(user, 2);
		assertEquals("红烧肉", text(user.getListAdapter().getView(0, null, user.getListView()), R.id.food));
		// Position 1 is the second check-in row, and c40002 is the checkinId that the opened page
		// must receive.
		user.getListView().performItemClick(null, 1, 0);
		waitFor(() -> currentPage(main) instanceof CheckinInfoActivity);
		assertEquals("c40002", currentPage(main).getIntent().getBundleExtra("ItemBean").getString("checkinId"));
	}

	@Test
	public void loggedInUserFollowsAndUnfollows() throws Exception {
		// Logs in through the app's own account check before the page opens, unlike the
		// failed-check test, which logs in only when the page asks.
		logIn("aqiang@example.com", "aq123456");
		UserInfoActivity user = openUser("4e2a02", "大厨老王");
		View follow = user.findViewById(R.id.follow);
		waitFor(() -> follow.getVisibility() == View.VISIBLE);
		assertEquals(user.getString(R.string.follow), text(user, R.id.follow));
		// Round 0 follows and round 1 unfollows, so each index pairs the expected toast with the
		// follow state the server should then report.
		String[] toasts = { user.getString(R.string.follow_done), user.getString(R.string.unfollow_done) };
		String[] followed = { "true", "false" };
		for (int i = 0; i < 2; i++) {
			follow.performClick();
			String toast = toasts[i];
			waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && follow.getVisibility() == View.VISIBLE);
			// Asks the server directly whether 4e2a02 is followed, so the test checks the stored
			// state and not only the toast.
			assertEquals(followed[i], Http.Get(HttpUrl.CHECK_FRIEND_FOLLOWED + "4e2a02", AccountFactory.getAccountBean(user), false, user).getResult());
		}
		// After one follow and one unfollow, the button shows its starting label again.
		assertEquals(user.getString(R.string.follow), text(user, R.id.follow));
	}

	@Test
	public void followersAndFollowingListsArePagedAndRowsOpenThatUser() throws Exception {
		UserInfoActivity user = openUser("4e2a01", "小美");
		user.findViewById(R.id.followed).performClick();
		waitFor(() -> currentPage(main) instanceof UserListenersActivity);
		ListActivity fans = (ListActivity) currentPage(main);
		assertEquals("小美的粉丝", text(fans, R.id.title));
		pagedTo(fans, 2);
		assertEquals("吃货阿强", text(fans.getListAdapter().getView(1, null, fans.getListView()), R.id.user));
		fans.getListView().performItemClick(null, 1, 0);
		// The page must be a new one, because the page it was opened from is also a
		// UserInfoActivity.
		waitFor(() -> currentPage(main) instanceof UserInfoActivity && currentPage(main) != user);
		assertEquals("4e2a03", currentPage(main).getIntent().getBundleExtra("PeopleBean").getString("id"));

		// Waits until the second user's following count is shown before tapping that entry.
		waitFor(() -> "1".equals(text(currentPage(main), R.id.followuser_number)));
		currentPage(main).findViewById(R.id.followuser).performClick();
		waitFor(() -> currentPage(main) instanceof UsersActivity);
		ListActivity following = (ListActivity) currentPage(main);
		// This user follows one person, so the list has one row plus the footer at position 1.
		pagedTo(following, 1);
		assertEquals("小美", text(following.getListAdapter().getView(0, null, following.getListView()), R.id.user));
		following.getListView().performItemClick(null, 0, 0);
		waitFor(() -> currentPage(main) instanceof UserInfoActivity);
		assertEquals("4e2a01", currentPage(main).getIntent().getBundleExtra("PeopleBean").getString("id"));
	}

	@Test
	public void aFailedFollowCheckAfterLoggingInToFollowSaysSoAndShowsTheButton() throws Exception {
		UserInfoActivity user = openUser("4e2a02", "大厨老王");
		View follow = user.findViewById(R.id.follow);
		waitFor(() -> follow.getVisibility() == View.VISIBLE);
		// CHECK_FRIEND_FOLLOWED is a shared static field, so its value is saved here and restored
		// in finally for the tests that follow.
		String check = HttpUrl.CHECK_FRIEND_FOLLOWED;
		// 登录后的关注状态查询连不上
		HttpUrl.CHECK_FRIEND_FOLLOWED = "http://127.0.0.1:1/";
		try {
			// The tap must lead to a login page. logInWhenAskedFromTab fills that page in and
			// hands its result back to this page.
			follow.performClick();
			logInWhenAskedFromTab(main, "aqiang@example.com", "aq123456");
			waitFor(() -> user.getString(R.string.error_net).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			HttpUrl.CHECK_FRIEND_FOLLOWED = check;
		}
		// Even when the check fails, the button stays visible and keeps its follow label.
		assertEquals(View.VISIBLE, follow.getVisibility());
		assertEquals(user.getString(R.string.follow), text(user, R.id.follow));
	}

	// 第一页还在读时点了页脚（同一页读两次）：先发的读取晚到，结果被丢弃，行不重复
	private void footerTapWhileTheFirstPageLoads(String held, Intent open, int rows) throws Exception {
		AppServer server = Host.server();
		server.holdNext(held);
		Activity before = currentPage(main);
		tabFactory().startActivity(open);
		// Comparing against the page shown before the call lets this helper run several times on
		// the same main activity.
		waitFor(() -> currentPage(main) != before);
		server.awaitHeld();
		ListActivity page = (ListActivity) currentPage(main);
		// Read while the first load is held, so this is the thread whose reply will arrive late.
		Thread first = ReflectionHelpers.getField(page, "thread");
		page.getListView().performItemClick(null, 0, 0);
		waitFor(() -> page.getListView().getAdapter().getCount() == rows + 1);
		server.release();
		// Joins the held thread and idles, so its late result is handled before the count is
		// checked again.
		first.join();
		idle();
		assertEquals(rows + 1, page.getListView().getAdapter().getCount());
	}

	@Test
	public void aFooterTapWhileTheFirstPageLoadsAddsNoRowTwice() throws Exception {
		// One main activity serves all four calls, and each call opens its page on top of the
		// previous one.
		main = startMainActivity();
		// Each call passes a piece of the held request path, the intent that opens the page, and
		// its row count. The four pages are the user's check-ins, the user's fans, the users they
		// follow, and a cafe's followers.
		footerTapWhileTheFirstPageLoads("producerId=4e2a01", userIntent("4e2a01", "小美"), 2);
		footerTapWhileTheFirstPageLoads("fans/4e2a01", new Intent("android.intent.action.UserFollowed", Uri.parse("msdata://userfollowed4e2a01"))
				.putExtra("userName", "小美").putExtra("userId", "4e2a01"), 2);
		footerTapWhileTheFirstPageLoads("follow/user/4e2a01", new Intent("android.intent.action.FollowUser", Uri.parse("msdata://followuser4e2a01"))
				.putExtra("userName", "小美").putExtra("otherUserId", "4e2a01"), 1);
		footerTapWhileTheFirstPageLoads("cafe-follower/ca0001", new Intent("android.intent.action.CafeFollowed", Uri.parse("msdata://cafefollowedca0001"))
				.putExtra("cafeName", "弄堂小馆").putExtra("cafeId", "ca0001"), 2);
	}
}
