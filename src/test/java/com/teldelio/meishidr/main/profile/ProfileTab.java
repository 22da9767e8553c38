/*
 * Wraps a MainActivity opened on its profile tab, so tests can reach the page hosted in the tab,
 * capture activities it starts for result and feed results back. nextStarted records the request
 * code that returnResult reuses, so returnResult must follow the nextStarted call for the same
 * launch.
 */
package com.teldelio.meishidr.main.profile;

import static host.Ui.currentPage;
import static host.Ui.deliverResultToCurrentPage;
import static host.Ui.idle;
import static host.Ui.logIn;
import static host.Ui.nextStartedForResult;
import static host.Ui.openTab;
import static host.Ui.text;
import static host.Ui.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import host.Host;

/** 各页测试共用：从首页的“我的”页签出发（可先以小美登录）。 */
public class ProfileTab {
	public final ActivityController<MainActivity> controller;
	public final MainActivity main;
	/**
	 * Set by nextStarted and read by returnResult; zero until a start has been captured.
	 */
	private int requestCode;

	public ProfileTab(boolean loggedIn) throws Exception {
		// Server data is reset before any login, so every tab starts from the same state.
		Host.resetServerAndPrepare();
		if (loggedIn) {
			logIn("xiaomei@example.com", "xm123456");
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		openTab(main, R.id.profile);
		if (loggedIn) {
			// Waits for the logged-in name, so callers get a loaded page.
			waitFor(() -> "小美".equals(text(page(), R.id.name)));
		}
	}

	public Activity page() {
		return currentPage(main);
	}

	/** 页签里的页面打开的下一个页面 */
	public Intent nextStarted() throws InterruptedException {
		ShadowActivity.IntentForResult started = nextStartedForResult(main);
		requestCode = started.requestCode;
		return started.intent;
	}

	/** 首页暂停时把结果交给页签里的当前页，再回到前台 */
	public void returnResult(int code, Intent data) throws Exception {
		// The page receives the result while the main activity is paused, then the main activity
		// resumes, as happens when a real result comes back.
		controller.pause();
		deliverResultToCurrentPage(main, requestCode, code, data);
		controller.resume();
		idle();
	}

	public void back() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}
}
