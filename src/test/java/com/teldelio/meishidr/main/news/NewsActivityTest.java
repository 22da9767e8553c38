package com.teldelio.meishidr.main.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.ComponentCaller;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.account.LoginActivity;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.checkin.comment.CommentForCheckinXmlReader;
import com.teldelio.meishidr.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import common.http.Http;
import common.location.LocationFactory;
import common.staticvalue.HttpUrl;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

	private MainActivity main;

	@Before
	public void launch() throws Exception {
		Host.server().reset();
		Host.prepare();
		// 用手指操作的手机处于触摸模式：列表不会把选中项移到页脚上
		ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("超时", i < 200);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private NewsActivity news() {
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (NewsActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private ListActivity segment(int id) {
		news().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(news().findViewById(id).isSelected());
		return (ListActivity) news().getCurrentActivity();
	}

	static List<String> ids(ListActivity page) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < page.getListAdapter().getCount(); i++) {
			ids.add(((com.teldelio.meishidr.activity.Activity) page.getListAdapter().getItem(i)).getCheckinId());
		}
		return ids;
	}

	private static String footer(ListView list) {
		return ((TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.footerview_textview)).getText().toString();
	}

	private static boolean logged(String message) {
		return ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l -> message.equals(l.msg));
	}

	@Test
	public void allFeedListsNewestFirstLoadsTheNextPageFromTheFooterAndRefreshes() throws Exception {
		ListActivity all = segment(R.id.all);
		assertEquals(AllActivitiesActivity.class, all.getClass());
		waitFor(() -> ids(all).size() == 5);
		assertEquals(List.of("c40005", "c40004", "c40003", "c40002", "c40001"), ids(all));

		ListView list = all.getListView();
		String loading = all.getString(R.string.loading_data);
		waitFor(() -> !loading.equals(footer(list)));
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		assertEquals(loading, footer(list));
		waitFor(() -> all.getString(R.string.data_end).equals(footer(list)));
		assertEquals(5, ids(all).size());

		Account ab = new Account();
		ab.setAccount("xiaomei@example.com");
		ab.setPassword("xm123456");
		assertEquals("true", Http.Post(HttpUrl.POST_ITEM_COMMENT + "c40003", ab, CommentForCheckinXmlReader.getCommentXML("好吃"), false, all).getResult());
		all.findViewById(R.id.all_refresh).performClick();
		waitFor(() -> ids(all).size() == 5 && "1".equals(((com.teldelio.meishidr.activity.Activity) all.getListAdapter().getItem(2)).getCommentCount()));
	}

	@Test
	public void samecitySegmentShowsTheHandpickedFeedAndEachSegmentLeftIsPaused() throws Exception {
		ListActivity handpick = segment(R.id.samecity);
		assertEquals(HandpickActivitiesActivity.class, handpick.getClass());
		waitFor(() -> ids(handpick).size() == 2);
		assertEquals(List.of("c40004", "c40001"), ids(handpick));
		assertTrue(logged("onPause " + AllActivitiesActivity.class.getName()));
		segment(R.id.focused);
		assertTrue(logged("onPause " + HandpickActivitiesActivity.class.getName()));
	}

	@Test
	public void focusedSegmentAsksALoggedOutUserToLogInThenListsTheFollowedUsersCheckins() throws Exception {
		ListActivity focused = segment(R.id.focused);
		waitFor(() -> shadowOf((Activity) main).peekNextStartedActivityForResult() != null);
		IntentForResult asked = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
		deliver(main, asked.requestCode, logIn(asked.intent, "xiaomei@example.com", "xm123456"));
		waitFor(() -> ids(focused).size() == 2);
		assertEquals(List.of("c40005", "c40002"), ids(focused));
	}

	public static Intent logIn(Intent asked, String email, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
		((EditText) login.findViewById(R.id.account)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.confirm).performClick();
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		return shadowOf(login).getResultIntent();
	}

	// 同 ActivityThread.deliverResults：结果交回持有真令牌的主页面，按发出请求的页签页面的 id 分给它
	public static void deliver(MainActivity main, int requestCode, Intent data) {
		Activity page = main.getLocalActivityManager().getCurrentActivity();
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult", from(String.class, ReflectionHelpers.getField(page, "mEmbeddedID")),
				from(int.class, requestCode), from(int.class, Activity.RESULT_OK), from(Intent.class, data), from(ComponentCaller.class, null), from(String.class, "result"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cityFeedFromItsManifestEntryListsTheGeocodedCitysCheckins() throws Exception {
		LocationFactory.setDefaultLocation(RuntimeEnvironment.getApplication(), "30.27", "120.15");
		CityActivitiesActivity city = Robolectric.buildActivity(CityActivitiesActivity.class).setup().get();
		waitFor(() -> ids(city).size() == 1);
		assertEquals(List.of("c40004"), ids(city));
	}
}
