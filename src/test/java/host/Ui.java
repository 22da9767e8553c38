/*
 * Helpers shared by the tests. They poll the main looper while background work finishes, read view
 * text, and find the page shown in the home tab. They also log in, deliver a login result the way
 * the platform does, fake a location fix, and check that a late first-page reply adds no rows. The
 * waiting helpers go through waitFor, which runs idle between checks, so results posted from
 * background threads reach the UI while a test waits.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.ComponentCaller;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.account.LoginActivity;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import common.framework.tabhost.HistoricalTabContentFactory;
import common.framework.tabhost.Register;

/** 各测试共用：等主线程处理后台结果、读界面文字、首页页签里的页面、登录并像平台一样交回结果。 */
public class Ui {

	/** 让主线程处理已发来的消息 */
	public static void idle() {
		// Runs only the messages already queued on the main looper; it does not wait for work
		// still running on other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 一边让主线程处理后台线程发回的消息，一边等条件成立（至少 10 秒） */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds with a 50 ms sleep each give at least 10 seconds of waiting; a condition that
		// is already true returns at once without idling.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		// The condition is checked once more, so a timeout fails the test with the message "超时".
		assertTrue("超时", condition.getAsBoolean());
	}

	public static String text(Activity a, int id) {
		// Throws if the id is missing or the view is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** 用手指操作的手机处于触摸模式：列表不会把选中项移到页脚上 */
	public static void enterTouchMode() {
		ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
	}

	public static MainActivity startMainActivity() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** 首页页签里当前的页面 */
	public static Activity currentPage(ActivityGroup main) {
		// Tab pages live in the main activity's LocalActivityManager, so its current activity is
		// the page on screen.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** 点首页下方的页签按钮，返回页签打开的页面 */
	public static Activity openTab(MainActivity main, int tabButton) {
		main.findViewById(tabButton).performClick();
		// Idling lets the work posted by the click open the tab before its page is read.
		idle();
		return currentPage(main);
	}

	/** 首页页签的内容工厂，页签里的页面由它打开 */
	public static HistoricalTabContentFactory tabFactory() {
		// Looked up under the key TAB in the app's Register.
		return (HistoricalTabContentFactory) Register.getInstance().get("TAB");
	}

	public static Account account(String email, String password) {
		Account ab = new Account();
		ab.setAccount(email);
		ab.setPassword(password);
		return ab;
	}

	/** 经程序自己的帐号检查登录 */
	public static void logIn(String email, String password) {
		// Fails unless the account check returns 1.
		assertEquals(1, AccountFactory.checkAccount(account(email, password), RuntimeEnvironment.getApplication()));
	}

	/** 等某页用 startActivityForResult 打开下一页 */
	public static IntentForResult nextStartedForResult(Activity from) throws InterruptedException {
		// Peeks first so the wait does not consume the request; the get that follows then takes
		// it.
		waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		return shadowOf(from).getNextStartedActivityForResult();
	}

	/** 在被要求打开的登录页上登录，等它以 RESULT_OK 结束 */
	public static LoginActivity logInOnLoginPage(Intent asked, String email, String password) throws InterruptedException {
		// The intent must target LoginActivity. The page is built with that intent so it sees the
		// same extras.
		assertEquals(LoginActivity.class.getName(), asked.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
		((TextView) login.findViewById(R.id.account)).setText(email);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.confirm).performClick();
		// Waits for the login page to finish after its background check, then requires RESULT_OK.
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		return login;
	}

	/**
	 * 同 ActivityThread.deliverResults：结果交回持有真令牌的首页，由 ActivityGroup 按嵌入 id 转给页签里当前的页面
	 * （Robolectric 的 receiveResult 到不了那里）
	 */
	public static void deliverResultToCurrentPage(MainActivity main, int requestCode, int resultCode, Intent data) {
		// The current tab's id is passed as the embedded id that ActivityGroup uses to route the
		// result; the ComponentCaller is null.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult", from(String.class, main.getLocalActivityManager().getCurrentId()),
				from(int.class, requestCode), from(int.class, resultCode), from(Intent.class, data), from(ComponentCaller.class, null),
				from(String.class, "ACTIVITY_RESULT"));
	}

	/** 页签里的页面要求登录：在它打开的登录页上登录，结果交回那个页面 */
	public static void logInWhenAskedFromTab(MainActivity main, String email, String password) throws InterruptedException {
		// The request is read from main, and the login result is later handed back through main to
		// the page in the current tab.
		IntentForResult asked = nextStartedForResult(main);
		LoginActivity login = logInOnLoginPage(asked.intent, email, password);
		deliverResultToCurrentPage(main, asked.requestCode, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		// Idling runs the page's handling of the result before the caller continues.
		idle();
	}

	/** 在 lat,lon 处得到一次网络定位 */
	public static void simulateLocationFix(Context ctx, double lat, double lon) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// Stamped with the current time, because MyLocationOverlay.enableMyLocation only takes a
		// last known location that is newer than the fix it already holds.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
	}

	/** 页面第一次加载的回答被服务器扣住时又点 reload 再加载一次：先发的回答晚到，不再添行 */
	public static void reloadWhileHeld(ListActivity page, int reload, int rows) throws Exception {
		// isRefreshing turning true shows that the first load has started; only then does the
		// helper wait for the server to hold the request.
		waitFor(() -> ReflectionHelpers.getField(page, "isRefreshing"));
		Host.server().awaitHeld();
		Thread first = ReflectionHelpers.getField(page, "thread");
		page.findViewById(reload).performClick();
		// Unlike in pagedTo, rows here is the whole adapter count.
		waitFor(() -> page.getListAdapter().getCount() == rows);
		Host.server().release();
		first.join();
		idle();
		// The late reply, once released and joined, must leave the count where the reload set it.
		assertEquals(rows, page.getListAdapter().getCount());
	}
}
