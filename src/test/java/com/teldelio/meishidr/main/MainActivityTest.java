/*
 * Tests MainActivity's tab host against the test server. It checks that there are four tabs, each
 * showing its own page activity. A notification intent opens events inside the tab, and back
 * returns through the tab factory's history. Two pages of one kind that differ only in extras are
 * kept apart. Back on a tab root asks whether to exit, and the options menu covers exit and
 * feedback. launch builds the activity before each test; page() returns the tab's current activity
 * only if its window is shown; askedToExit() returns the latest dialog after checking that it
 * carries the exit question.
 */
package com.teldelio.meishidr.main;

import static host.Ui.currentPage;
import static host.Ui.idle;
import static host.Ui.tabFactory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.event.EventsActivity;
import com.teldelio.meishidr.main.district.DistrictActivity;
import com.teldelio.meishidr.main.guide.GuideActivity;
import com.teldelio.meishidr.main.news.NewsActivity;
import com.teldelio.meishidr.main.profile.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void launch() throws Exception {
		Host.server();
		Host.prepare();
		// setup drives create, start and resume so the tabs exist; idle then flushes work posted
		// to the main looper.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle();
	}

	private Activity page() {
		Activity page = currentPage(main);
		// Fails when the activity is held by the group but is not the visible one.
		assertTrue(page.getWindow().getDecorView().isShown());
		return page;
	}

	@Test
	public void eachOfTheFourTabsOpensItsPage() {
		assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
		int[] buttons = { R.id.news, R.id.district, R.id.guide, R.id.profile };
		Class<?>[] pages = { NewsActivity.class, DistrictActivity.class, GuideActivity.class, ProfileActivity.class };
		// buttons and pages are parallel arrays, so the tab index i must select both the button
		// and its expected page class.
		for (int i = 0; i < 4; i++) {
			main.findViewById(buttons[i]).performClick();
			idle();
			assertEquals(i, main.getTabHost().getCurrentTab());
			assertTrue(main.findViewById(buttons[i]).isSelected());
			assertEquals(pages[i], page().getClass());
		}
	}

	@Test
	public void notificationOpensEventsInTheTabAndBackReturns() {
		// newIntent delivers to the running activity, as a notification tap on a live app would,
		// instead of creating a second one.
		controller.newIntent(new Intent().putExtra("From", "notification"));
		idle();
		assertEquals(EventsActivity.class, page().getClass());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(NewsActivity.class, page().getClass());
		// After one back the history is empty, so the next back reaches the exit question instead
		// of another page.
		assertFalse(tabFactory().hasHistory());

		// 页签根页面上再按返回：询问是否退出，取消则留下
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		askedToExit().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(NewsActivity.class, page().getClass());
		assertFalse(main.isFinishing());
	}

	@Test
	public void twoPagesOfOneKindThatDifferOnlyInExtrasEachShowTheirOwn() {
		// 附近惊喜列表里先后点了两家咖啡馆（页面切换前）：两个意图只差附加数据
		for (String id : new String[] { "ca0001", "ca0002" }) {
			Bundle b = new Bundle();
			b.putString("id", id);
			b.putString("From", "NearSurpriseList");
			// Both intents share action and data URI and differ only in the PeopleBean bundle, so
			// the history must keep both entries rather than merge them.
			tabFactory().startActivity(new Intent("android.intent.action.Cafe", Uri.parse("msdata://Cafe")).putExtra("PeopleBean", b));
		}
		idle();
		assertEquals("ca0002", page().getIntent().getBundleExtra("PeopleBean").getString("id"));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		// The second back lands on the first cafe, which shows that the first cafe was kept as a
		// separate entry.
		assertEquals("ca0001", page().getIntent().getBundleExtra("PeopleBean").getString("id"));
	}

	private AlertDialog askedToExit() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.exit_question), shadowOf(dialog).getMessage());
		return dialog;
	}

	@Test
	public void menuExitAsksThenStopsBothServicesBeforeTheProcessEnds() {
		// Fires the options menu item with id 2, which the test then expects to raise the exit
		// question.
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 2, 0);
		askedToExit().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 测试在进程结束（System.exit）之前停下
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}
			public void checkExit(int status) { throw new SecurityException("exit"); }
		});
		try {
			idle();
			// Reaching fail means idle finished without any attempt to exit the process.
			fail();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The stopped services are read in order: the upload service must be stopped before the
		// location service.
		assertEquals(UploadService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertEquals(LocationService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void menuFeedbackReachesTheAnalytics() {
		// Fires menu item id 3 and looks for the feedback call among the lines logged under the
		// MobclickAgent tag.
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 3, 0);
		assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l -> "openFeedbackActivity".equals(l.msg)));
	}
}
