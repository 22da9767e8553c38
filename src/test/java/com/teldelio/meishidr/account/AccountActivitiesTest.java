/*
 * Drives the account screens (login, registration, Sina login with account moving, and Sina/Renren
 * binding) under Robolectric by filling their input fields, clicking confirm, and checking the
 * toasts, dialogs, activity results and stored account that follow. Each test first calls
 * Host.resetServerAndPrepare and takes the application context. Helpers start a page, submit its
 * fields in order, and wait for it to finish with RESULT_OK. A page's result is then handed to its
 * caller through receiveResult, because each page is built on its own. Multi-page flows chain
 * these helpers page by page, so each inner page's result must be delivered before the outer
 * page's finish is awaited.
 */
package com.teldelio.meishidr.account;

import static host.Ui.idle;
import static host.Ui.text;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.main.profile.ProfileSynchronismActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountActivitiesTest {

	/**
	 * The Robolectric application, used to build intents, read string resources and look up the
	 * stored account.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.resetServerAndPrepare();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Waits until the latest toast has exactly this text, so a toast raised after a background
	 * reply is still caught rather than missed by an immediate check.
	 */
	private static void toast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so its views are laid
	 * out and clickable when returned.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** 按顺序填写输入框，点确认 */
	private static void submit(Activity a, int[] ids, String... texts) {
		// ids and texts are paired by index: texts must be at least as long as ids or this throws
		// ArrayIndexOutOfBoundsException, extra texts are ignored, and every id must be an
		// EditText or the cast fails.
		for (int i = 0; i < ids.length; i++)
			((EditText) a.findViewById(ids[i])).setText(texts[i]);
		a.findViewById(R.id.confirm).performClick();
	}

	private LoginActivity login(String email, String password) {
		// STATUS 2 is the value the login page must echo back in its result, as the first test
		// checks.
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("STATUS", 2));
		submit(login, new int[] { R.id.account, R.id.password }, email, password);
		return login;
	}

	/** 页面以 RESULT_OK 结束，结果交给上一页 */
	private Intent finishedOk(Activity a, Activity caller) throws InterruptedException {
		// The result code is only read once the page is finishing, so the result it set before
		// finish is in place.
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		// With a caller, the same result is delivered to it as if from the finished page's class;
		// this is how a chain of pages is unwound, while a null caller just gets the intent
		// returned.
		if (caller != null)
			shadowOf(caller).receiveResult(new Intent(app, a.getClass()), Activity.RESULT_OK, result);
		return result;
	}

	/** 等待中的对话框之后弹出的提示 */
	private static AlertDialog alert() throws InterruptedException {
		// ProgressDialog is a subclass of AlertDialog, so waiting until the latest dialog is not
		// one skips past the loading dialog to the message shown after the reply; if no dialog
		// exists yet the check passes at once and null is returned.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Intent next(Activity a, Class<?> type) {
		// getNextStartedActivity consumes the intent, so each started page can be taken only once;
		// if nothing was started the next line throws NullPointerException.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void loginStoresTheAccountAndReturnsTheCallersStatus() throws Exception {
		LoginActivity login = login("xiaomei@example.com", "xm123456");
		assertEquals(2, finishedOk(login, null).getIntExtra("STATUS", 0));
		assertEquals("4e2a01", AccountFactory.getAccountBean(app).getUserId());
	}

	@Test
	public void loginWithAWrongPasswordToastsErrorAccount() throws Exception {
		login("xiaomei@example.com", "wrong");
		toast(app.getString(R.string.error_account));
		// A failed login stores no user id, so the saved account still reports an empty one.
		assertEquals("", AccountFactory.getAccountBean(app).getUserId());
	}

	@Test
	public void registerFromLoginCreatesTheUserAndReportsTheDevice() throws Exception {
		// Opened without STATUS, unlike login(), since only the registration path is checked here.
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		login.findViewById(R.id.regist).performClick();
		// The page is built from the intent the login page actually started, so any extras it set
		// reach RegistActivity.
		RegistActivity regist = start(RegistActivity.class, next(login, RegistActivity.class));
		submit(regist, new int[] { R.id.name, R.id.account, R.id.password1, R.id.password2 }, "新人", "newbie@example.com", "nb123456", "nb123456");
		// Feeding the registration result back to the login page must make the login page finish
		// too, as asserted next.
		finishedOk(regist, login);
		assertTrue(login.isFinishing());
		Account ab = AccountFactory.getAccountBean(app);
		assertEquals("newbie@example.com", ab.getAccount());
		assertEquals(1, AccountFactory.checkAccount(ab, app));
		// Exactly one device report must reach the host server for one registration.
		assertEquals(1, Host.server().deviceLogCount());
	}

	@Test
	public void registerWithAnEmailInUseToastsErrorAccountUsed() throws Exception {
		RegistActivity regist = start(RegistActivity.class, new Intent(app, RegistActivity.class));
		submit(regist, new int[] { R.id.name, R.id.account, R.id.password1, R.id.password2 }, "小美", "xiaomei@example.com", "abc", "abc");
		toast(app.getString(R.string.error_account_used));
	}

	/**
	 * Kept as a field because the Sina flows end by unwinding into this page, which the tests
	 * reach only after several inner pages.
	 */
	private LoginActivity loginPage;

	/** 在登录页点新浪微博登录，在打开的页面上登录 */
	private SinaLoginActivity sinaLogin(String weibo, String password) {
		loginPage = start(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("STATUS", 2));
		loginPage.findViewById(R.id.sina_login).performClick();
		SinaLoginActivity sina = start(SinaLoginActivity.class, next(loginPage, SinaLoginActivity.class));
		submit(sina, new int[] { R.id.account, R.id.password }, weibo, password);
		return sina;
	}

	@Test
	public void sinaLoginOfAnUnmovedWeiboMovesItToANewAccount() throws Exception {
		SinaLoginActivity sina = sinaLogin("weibo_xiaoli", "wb123456");
		// The Sina page moves on only after its network reply, so the test waits for any started
		// page; peek leaves the intent for next() to consume.
		waitFor(() -> shadowOf(sina).peekNextStartedActivity() != null);
		StartToMoveActivity move = start(StartToMoveActivity.class, next(sina, StartToMoveActivity.class));
		move.findViewById(R.id.confirm).performClick();
		PasswordResetActivity reset = start(PasswordResetActivity.class, next(move, PasswordResetActivity.class));
		submit(reset, new int[] { R.id.account, R.id.password1, R.id.password2 }, "xiaoli@example.com", "xl123456", "xl123456");
		AlertDialog shown = alert();
		assertEquals("帐号: xiaoli@example.com\n密码: xl123456", shadowOf(shown).getMessage().toString());
		// The neutral button closes the dialog showing the new credentials and lets the reset page
		// finish.
		shown.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Results unwind innermost first: reset to move, move to Sina page, Sina page to login
		// page, which then returns the STATUS 2 it was opened with.
		finishedOk(reset, move);
		finishedOk(move, sina);
		finishedOk(sina, loginPage);
		assertEquals(2, finishedOk(loginPage, null).getIntExtra("STATUS", 0));
		assertEquals(1, AccountFactory.checkAccount(AccountFactory.getAccountBean(app), app));
	}

	@Test
	public void sinaLoginOfAMovedWeiboAsksForTheAccountsPassword() throws Exception {
		SinaLoginActivity sina = sinaLogin("weibo_xiaomei", "wb654321");
		waitFor(() -> shadowOf(sina).peekNextStartedActivity() != null);
		MovedLoginActivity moved = start(MovedLoginActivity.class, next(sina, MovedLoginActivity.class));
		// The moved weibo's account email is filled in by the page, so only the password is
		// submitted.
		assertEquals("xiaomei@example.com", text(moved, R.id.account));
		submit(moved, new int[] { R.id.password }, "xm123456");
		finishedOk(moved, null);
		assertEquals("4e2a01", AccountFactory.getAccountBean(app).getUserId());
	}

	@Test
	public void sinaLoginOfAWeiboThatNeverUsedTheAppSaysSo() throws Exception {
		sinaLogin("weibo_newbie", "wb111111");
		// alert() waits past the loading dialog so the message checked is the final one.
		assertEquals("该新浪微博帐号从未登录美食达人！", shadowOf(alert()).getMessage().toString());
	}

	/** 从同步设置页点一行，在 SinaAsyncActivity 里绑定，回到同步设置页 */
	private void bind(ActivityController<ProfileSynchronismActivity> profile, int row, String id, String password, String done) throws Exception {
		// row is the profile row id for the service, and done is the toast text expected once
		// binding succeeds.
		profile.get().findViewById(row).performClick();
		SinaAsyncActivity async = start(SinaAsyncActivity.class, next(profile.get(), SinaAsyncActivity.class));
		submit(async, new int[] { R.id.account, R.id.password }, id, password);
		waitFor(async::isFinishing);
		// The toast is read as soon as the page is finishing, without a further wait.
		assertEquals(done, ShadowToast.getTextOfLatestToast());
		// The labels checked next are read after this pause and resume; the profile activity
		// itself is not rebuilt.
		profile.pause().resume();
	}

	@Test
	public void bindingsShowInTheProfileAndUnbindingClearsThem() throws Exception {
		ActivityController<ProfileSynchronismActivity> profile = Robolectric.buildActivity(ProfileSynchronismActivity.class).setup();
		assertEquals(app.getString(R.string.no_asyn), text(profile.get(), R.id.tvSinaSync));
		bind(profile, R.id.rlSina, "weibo_xiaoli", "wb123456", app.getString(R.string.async_done));
		assertEquals(app.getString(R.string.has_asyn), text(profile.get(), R.id.tvSinaSync));
		// The Renren success toast is a literal, unlike Sina's resource string.
		bind(profile, R.id.rlRenRen, "renren_user@example.com", "rr123456", "已同步");
		assertEquals(app.getString(R.string.has_asyn), text(profile.get(), R.id.tvRenRenSync));

		profile.get().findViewById(R.id.rlSina).performClick();
		// Tapping an already bound row asks for confirmation; the positive button unbinds.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.no_asyn), text(profile.get(), R.id.tvSinaSync));
		assertFalse(AccountFactory.getAccountBean(app).sinaAsynced());
	}

	@Test
	public void renrenBindingWithAWrongPasswordToastsIt() throws Exception {
		// The same SinaAsyncActivity binds Renren when the type extra is "renren".
		SinaAsyncActivity async = start(SinaAsyncActivity.class, new Intent(app, SinaAsyncActivity.class).putExtra("type", "renren"));
		submit(async, new int[] { R.id.account, R.id.password }, "renren_user@example.com", "wrong");
		toast("账号或者密码错误！");
	}

	@Test
	public void renrenBindingWhenRenrenSendsBlankTokensSavesNothingAndSaysSo() throws Exception {
		// 人人网回答了，令牌却是空的
		HttpServer renren = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 gives an ephemeral port; every path answers 200 with a body whose access_token
		// and session_key are both empty.
		renren.createContext("/", ex -> {
			byte[] b = "{\"access_token\":\"\",\"renren_token\":{\"session_key\":\"\"}}".getBytes("UTF-8");
			// The length is the UTF-8 byte count, which matches what is written next.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		renren.start();
		// The earlier renren.url is saved so the finally block can put it back for later tests.
		String url = System.getProperty("renren.url");
		System.setProperty("renren.url", "http://127.0.0.1:" + renren.getAddress().getPort());
		try {
			SinaAsyncActivity async = start(SinaAsyncActivity.class, new Intent(app, SinaAsyncActivity.class).putExtra("type", "renren"));
			submit(async, new int[] { R.id.account, R.id.password }, "renren_user@example.com", "rr123456");
			toast("账号或者密码错误！");
			// The page must stay open for a retry rather than finish as it does on success.
			assertFalse(async.isFinishing());
		} finally {
			System.setProperty("renren.url", url);
			// stop(0) shuts the stub down without waiting for exchanges to drain.
			renren.stop(0);
		}
		// Checked after the stub is gone, confirming that the empty tokens left no Renren binding
		// stored.
		assertFalse(AccountFactory.getAccountBean(app).renrenAsynced());
	}
}
