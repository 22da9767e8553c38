/*
 * Opens check-ins from the main screen's news feed and checks CheckinInfoActivity: details and
 * photo, paged comments, favoriting, the logged-out favorite and comment paths that log in first,
 * replies, and the rows leading to the user, cafe, huodong and map pages. open() starts
 * MainActivity afresh, so a logIn call made before it applies to the page, and page() idles before
 * reading the current tab page. Server state after clicks is confirmed with Http.Get against the
 * host.
 */
package com.teldelio.meishidr.checkin;

import static host.Ui.currentPage;
import static host.Ui.enterTouchMode;
import static host.Ui.idle;
import static host.Ui.logIn;
import static host.Ui.logInWhenAskedFromTab;
import static host.Ui.startMainActivity;
import static host.Ui.text;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.selvarix.meishitai.R;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.cafe.CafeInfoActivity;
import com.teldelio.meishidr.checkin.comment.CommentForCheckin;
import com.teldelio.meishidr.huodong.HuodongActivity;
import com.teldelio.meishidr.main.ItemMapActivity;
import com.teldelio.meishidr.main.MainActivity;
import com.teldelio.meishidr.main.news.NewsActivity;
import com.teldelio.meishidr.user.UserInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import common.http.Http;
import common.staticvalue.HttpUrl;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class CheckinInfoActivityTest {

	private MainActivity main;

	@Before
	public void launch() throws Exception {
		Host.resetServerAndPrepare();
		enterTouchMode();
	}

	private Activity page() {
		// Idling first lets a page started by the previous click become current before it is read.
		idle();
		return currentPage(main);
	}

	// 从“全部”新鲜事里点开这条签到
	private CheckinInfoActivity open(String checkinId) throws Exception {
		main = startMainActivity();
		// The first tab page is a NewsActivity whose current child lists the feed; five entries
		// are expected.
		ListActivity all = (ListActivity) ((NewsActivity) page()).getCurrentActivity();
		waitFor(() -> all.getListAdapter().getCount() == 5);
		// Every row whose id matches is clicked; if none matches nothing opens and the cast below
		// fails with ClassCastException.
		for (int i = 0; i < 5; i++) {
			// The fully qualified name avoids a clash with android.app.Activity imported above.
			if (checkinId.equals(((com.teldelio.meishidr.activity.Activity) all.getListAdapter().getItem(i)).getCheckinId())) {
				all.getListView().performItemClick(null, i, 0);
			}
		}
		return (CheckinInfoActivity) page();
	}

	private static List<String> comments(CheckinInfoActivity info) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < info.getListAdapter().getCount(); i++) {
			// getColumn1 holds the comment text compared by the tests.
			texts.add(((CommentForCheckin) info.getListAdapter().getItem(i)).getColumn1());
		}
		return texts;
	}

	@Test
	public void feedRowOpensDetailsPhotoAndThePagedComments() throws Exception {
		CheckinInfoActivity info = open("c40001");
		assertEquals("生煎包", text(info.getWindow().getDecorView(), R.id.food));
		assertEquals("小美", text(info.detailView, R.id.user));
		assertEquals("弄堂小馆", text(info.detailView, R.id.cafe));
		ImageView photo = (ImageView) info.detailView.findViewById(R.id.image);
		// Waits for both the decoded photo and the first two comments, since they load separately.
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && info.getListAdapter().getCount() == 2);
		assertEquals(List.of("下次一起去", "看着就好吃"), comments(info));
		assertEquals(String.format(info.getString(R.string.data_page), 1), text(info.footerView, R.id.footerview_textview));

		ListView list = info.getListView();
		// The last position is the footer; tapping it asks for more, and data_end with the count
		// still 2 shows there were no more comments.
		list.performItemClick(info.footerView, list.getAdapter().getCount() - 1, 0);
		waitFor(() -> info.getString(R.string.data_end).equals(text(info.footerView, R.id.footerview_textview)));
		assertEquals(2, info.getListAdapter().getCount());
	}

	@Test
	public void favoriteThenUnfavoriteAndTheCountFollows() throws Exception {
		logIn("aqiang@example.com", "aq123456");
		CheckinInfoActivity info = open("c40001");
		// Waiting for followThread to finish means the first click starts from the page's loaded
		// favorite state.
		waitFor(() -> info.followThread != null && !info.followThread.isAlive());
		View favorite = info.detailView.findViewById(R.id.favorite);
		// The expected count after each click: the first favorites (1 to 2), the second
		// unfavorites (2 to 1).
		String[] counts = { "2", "1" };
		for (String count : counts) {
			favorite.performClick();
			waitFor(() -> String.format(info.getString(R.string.favorite_count), count).equals(text(info.detailView, R.id.favorite_number)));
			// Selection and the server's followed flag track the count: "2" means favorited and
			// "true".
			assertEquals("2".equals(count), favorite.isSelected());
			assertEquals("2".equals(count) + "", Http.Get(HttpUrl.CHECK_CHECKIN_FOLLOWED + "c40001", AccountFactory.getAccountBean(info), false, info).getResult());
		}
	}

	@Test
	public void loggedOutFavoriteByAUserWhoHadFavoritedStaysFavorited() throws Exception {
		CheckinInfoActivity info = open("c40001");
		View favorite = info.detailView.findViewById(R.id.favorite);
		// The initial count must be loaded before the tap that asks for a login.
		waitFor(() -> String.format(info.getString(R.string.favorite_count), "1").equals(text(info.detailView, R.id.favorite_number)));
		favorite.performClick();
		logInWhenAskedFromTab(main, "laowang@example.com", "lw123456");
		waitFor(() -> info.getString(R.string.checkin_favorite_done).equals(ShadowToast.getTextOfLatestToast()));
		// A user who had favorited logs in through the favorite tap and stays favorited, so the
		// count stays at 1.
		assertEquals(String.format(info.getString(R.string.favorite_count), "1"), text(info.detailView, R.id.favorite_number));
		assertTrue(favorite.isSelected());
		assertEquals("true", Http.Get(HttpUrl.CHECK_CHECKIN_FOLLOWED + "c40001", AccountFactory.getAccountBean(info), false, info).getResult());
	}

	@Test
	public void loggedOutCommentLogsInFirstThenPostsAndARepliesFollow() throws Exception {
		CheckinInfoActivity info = open("c40001");
		waitFor(() -> info.getListAdapter().getCount() == 2);
		info.detailView.findViewById(R.id.commentLayout).performClick();
		logInWhenAskedFromTab(main, "aqiang@example.com", "aq123456");

		say("真香");
		waitFor(() -> comments(info).contains("真香"));
		// The comment count rises from 2 to 3 with the new comment.
		assertEquals(String.format(info.getString(R.string.comment_count), "3"), text(info.detailView, R.id.comment_number));
		// 回复大厨老王的评论
		info.getListAdapter().getView(comments(info).indexOf("看着就好吃"), null, info.getListView()).findViewById(R.id.reply).performClick();
		say("同去");
		// A reply is shown with the reply_user prefix naming the replied user before the text.
		waitFor(() -> comments(info).contains(String.format(info.getString(R.string.reply_user), "大厨老王") + "同去"));
	}

	private static void say(String text) {
		// Fills the latest dialog's text field and confirms it, the comment dialog opened by the
		// previous click.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text)).setText(text);
		dialog.findViewById(R.id.confirm).performClick();
	}

	@Test
	public void userCafeAndHuodongRowsOpenTheirPagesAndTheMapIsCentredOnTheCheckin() throws Exception {
		CheckinInfoActivity info = open("c40002");
		// rows and pages are parallel arrays: each row's click must open the page at the same
		// index.
		int[] rows = { R.id.user_layout, R.id.cafe_layout, R.id.huodong_layout, R.id.map };
		Class<?>[] pages = { UserInfoActivity.class, CafeInfoActivity.class, HuodongActivity.class, ItemMapActivity.class };
		for (int i = 0; i < rows.length; i++) {
			info.findViewById(rows[i]).performClick();
			assertEquals(pages[i], page().getClass());
			if (i == 2) {
				// 活动页的“刷新至”是列表游标（这条签到的时间），不是活动自己的开始时间（5 天前）
				TextView status = (TextView) page().findViewById(R.id.empty_textview);
				waitFor(() -> status.getText().toString().matches("\\d{4}-.*"));
				long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(status.getText().toString()).getTime();
				// The huodong status must lie within 86400000 ms (one day) of now, which a start
				// time five days back would not.
				assertTrue(Instant.now().toEpochMilli() - at < 86400000L);
			}
			// Back returns to the same check-in page for the first three rows; the map page is
			// left open so its centre is read.
			if (i < 3) {
				main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				assertSame(info, page());
			}
		}
		GeoPoint centre = ((MapView) page().findViewById(R.id.emptymap)).getMapCenter();
		// The centre is stored in microdegrees, so dividing by 1e6 gives degrees, compared within
		// 1e-5.
		assertEquals(31.24, centre.getLatitudeE6() / 1e6, 1e-5);
		assertEquals(121.49, centre.getLongitudeE6() / 1e6, 1e-5);
	}
}
