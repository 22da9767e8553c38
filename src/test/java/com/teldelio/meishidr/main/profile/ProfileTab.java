package com.teldelio.meishidr.main.profile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import host.Host;

/** 各页测试共用：从首页的“我的”页签出发（可先以小美登录），并等待主线程处理后台结果。 */
public class ProfileTab {
	public final ActivityController<MainActivity> controller;
	public final MainActivity main;
	private int requestCode;

	public ProfileTab(boolean loggedIn) throws Exception {
		Host.server().reset();
		Host.prepare();
		if (loggedIn) {
			Account xiaomei = new Account();
			xiaomei.setAccount("xiaomei@example.com");
			xiaomei.setPassword("xm123456");
			assertTrue(1 == AccountFactory.checkAccount(xiaomei, RuntimeEnvironment.getApplication()));
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		main.findViewById(R.id.profile).performClick();
		idle();
		if (loggedIn) {
			waitFor(() -> "小美".equals(text(page(), R.id.name)));
		}
	}

	public Activity page() {
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** 页签里的页面打开的下一个页面 */
	public Intent nextStarted() throws InterruptedException {
		ShadowActivity shadow = shadowOf((Activity) main);
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		requestCode = started.requestCode;
		return started.intent;
	}

	/** 像 ActivityThread 一样把结果交给首页，由 ActivityGroup 按嵌入 id 转给当前页（Robolectric 的 receiveResult 到不了那里） */
	public void returnResult(int code, Intent data) throws Exception {
		controller.pause();
		Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class, int.class, Intent.class,
				ComponentCaller.class, String.class);
		dispatch.setAccessible(true);
		dispatch.invoke(main, main.getLocalActivityManager().getCurrentId(), requestCode, code, data, null, "ACTIVITY_RESULT");
		controller.resume();
		idle();
	}

	public void back() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
