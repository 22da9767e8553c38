package com.teldelio.meishidr.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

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
import org.robolectric.android.controller.ActivityController;

import common.framework.tabhost.HistoricalTabContentFactory;
import common.framework.tabhost.Register;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void launch() throws Exception {
		Host.server();
		Host.prepare();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Activity page() {
		Activity page = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(page.getWindow().getDecorView().isShown());
		return page;
	}

	@Test
	public void eachOfTheFourTabsOpensItsPage() {
		assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
		int[] buttons = { R.id.news, R.id.district, R.id.guide, R.id.profile };
		Class<?>[] pages = { NewsActivity.class, DistrictActivity.class, GuideActivity.class, ProfileActivity.class };
		for (int i = 0; i < 4; i++) {
			main.findViewById(buttons[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i, main.getTabHost().getCurrentTab());
			assertTrue(main.findViewById(buttons[i]).isSelected());
			assertEquals(pages[i], page().getClass());
		}
	}

	@Test
	public void notificationOpensEventsInTheTabAndBackReturns() {
		controller.newIntent(new Intent().putExtra("From", "notification"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EventsActivity.class, page().getClass());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NewsActivity.class, page().getClass());
		assertFalse(((HistoricalTabContentFactory) Register.getInstance().get("TAB")).hasHistory());
	}
}
