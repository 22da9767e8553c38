/*
 * Opens the profile tab's check-in row and checks the UserLatestActivity it shows, which lists two
 * check-ins in the order c40003 then c40001, shows a timestamp as its status text and hides the
 * delete-all button.
 */
package com.teldelio.meishidr.activity;

import static host.Ui.idle;
import static host.Ui.text;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.main.profile.ProfileTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserLatestActivityTest {

	@Test
	public void profileCheckinRowListsMyCheckinsWithTheRefreshedToTime() throws Exception {
		ProfileTab tab = new ProfileTab(true);
		tab.page().findViewById(R.id.checkin).performClick();
		idle();
		UserLatestActivity latest = (UserLatestActivity) tab.page();
		waitFor(() -> latest.getListAdapter().getCount() == 2);
		assertEquals("c40003", ((Activity) latest.getListAdapter().getItem(0)).getCheckinId());
		assertEquals("c40001", ((Activity) latest.getListAdapter().getItem(1)).getCheckinId());
		String status = text(latest, R.id.empty_textview);
		// The status must have the form yyyy-MM-dd HH:mm:ss; the text is passed as the failure
		// message so a mismatch shows what was displayed.
		assertTrue(status, status.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// 清空只属于新消息页
		assertEquals(View.GONE, latest.findViewById(R.id.delete_all_new_events).getVisibility());
	}
}
