package com.teldelio.meishidr.activity;

import static com.teldelio.meishidr.main.news.NewsActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class UserLatestActivityTest {

	@Test
	public void profileCheckinRowListsMyCheckinsWithTheRefreshedToTime() throws Exception {
		Host.server().reset();
		Host.prepare();
		Account ab = new Account();
		ab.setAccount("xiaomei@example.com");
		ab.setPassword("xm123456");
		assertEquals(1, AccountFactory.checkAccount(ab, RuntimeEnvironment.getApplication()));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.profile).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Activity profile = main.getLocalActivityManager().getCurrentActivity();
		waitFor(() -> "小美".equals(((TextView) profile.findViewById(R.id.name)).getText().toString()));

		profile.findViewById(R.id.checkin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		UserLatestActivity latest = (UserLatestActivity) main.getLocalActivityManager().getCurrentActivity();
		waitFor(() -> latest.getListAdapter().getCount() == 2);
		assertEquals("c40003", ((Activity) latest.getListAdapter().getItem(0)).getCheckinId());
		assertEquals("c40001", ((Activity) latest.getListAdapter().getItem(1)).getCheckinId());
		String status = ((TextView) latest.findViewById(R.id.empty_textview)).getText().toString();
		assertTrue(status, status.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}
