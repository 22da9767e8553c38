/*
 * Opens a user page inside a tab of the main activity through the shared tab factory, waits for it
 * to read the user's info, then taps the medal row to reach MedalsActivity. One test checks the
 * grid's contents and the dialog for a tapped medal. The other registers a new account with no
 * medals and checks the empty text.
 */
package com.teldelio.meishidr.medal;

import static host.Ui.currentPage;
import static host.Ui.idle;
import static host.Ui.startMainActivity;
import static host.Ui.tabFactory;
import static host.Ui.text;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MedalsActivityTest {
	private MainActivity main;

	@Before
	public void launch() throws Exception {
		// Fresh server data and a new main activity for each test.
		Host.resetServerAndPrepare();
		main = startMainActivity();
	}

	// 在页签里打开用户页，读完用户信息后点勋章一行
	private MedalsActivity open(String userId, String userName, String count) throws Exception {
		Bundle b = new Bundle();
		b.putString("id", userId);
		b.putString("name", userName);
		// The user id goes both into the extras bundle and into the data URI.
		tabFactory().startActivity(new Intent("android.intent.action.User", Uri.parse("msdata://user" + userId)).putExtra("PeopleBean", b));
		idle();
		Activity user = currentPage(main);
		View row = user.findViewById(R.id.medal);
		// The row gets its click listener only after the user info is read, so that serves as the
		// loaded signal.
		waitFor(row::hasOnClickListeners);
		// The count on the user page is checked before opening, so it can be compared with the
		// grid size.
		assertEquals(count, text(user, R.id.medal_number));
		row.performClick();
		idle();
		assertTrue(currentPage(main) instanceof MedalsActivity);
		return (MedalsActivity) currentPage(main);
	}

	@Test
	public void gridShowsTheMedalsAndATapShowsOne() throws Exception {
		MedalsActivity medals = open("4e2a02", "大厨老王", "2");
		assertEquals("大厨老王的勋章", text(medals, R.id.title));
		GridView grid = medals.getGridView();
		assertEquals(2, grid.getAdapter().getCount());
		// Position 1 is the second medal; position 0 is tapped below and its dialog shows the
		// first.
		assertEquals("活动达人", text(grid.getAdapter().getView(1, null, grid), R.id.medalTextView));
		grid.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("初来乍到", shadowOf(dialog).getTitle().toString());
		assertEquals("完成了第一次签到", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void noMedalShowsNoMedal() throws Exception {
		// register returns 1 here, and the new account then becomes the current one, so its id is
		// read from AccountFactory.
		assertEquals(1, AccountFactory.register("xinren@example.com", "新人", "xr123456", RuntimeEnvironment.getApplication()));
		MedalsActivity medals = open(AccountFactory.getAccountBean(main).getUserId(), "新人", "0");
		assertEquals(0, medals.getGridView().getAdapter().getCount());
		assertEquals("新人还没有勋章", text(medals, R.id.empty_textview));
	}
}
