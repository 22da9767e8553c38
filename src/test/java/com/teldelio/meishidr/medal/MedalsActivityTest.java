package com.teldelio.meishidr.medal;

import static host.Ui.currentPage;
import static host.Ui.idle;
import static host.Ui.startMainActivity;
import static host.Ui.tabFactory;
import static host.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import common.http.Http;
import common.staticvalue.HttpUrl;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MedalsActivityTest {
	private MainActivity main;

	@Before
	public void launch() throws Exception {
		Host.resetServerAndPrepare();
		main = startMainActivity();
	}

	// 用户页传来的勋章数据就是 GET_USER 的回复，按清单里的 Medal 动作在页签里打开
	private MedalsActivity open(String userId, String userName) {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("android.intent.action.Medal", Uri.parse("msdata://medal" + userId));
		intent.putExtra("userName", userName);
		intent.putExtra("medalsXmlString", Http.Get(HttpUrl.GET_USER + userId, true, ctx).getResult());
		intent.putExtra("From", "user");
		tabFactory().startActivity(intent);
		idle();
		assertTrue(currentPage(main) instanceof MedalsActivity);
		return (MedalsActivity) currentPage(main);
	}

	@Test
	public void gridShowsTheMedalsAndATapShowsOne() {
		MedalsActivity medals = open("4e2a02", "大厨老王");
		assertEquals("大厨老王的勋章", text(medals, R.id.title));
		GridView grid = medals.getGridView();
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("活动达人", text(grid.getAdapter().getView(1, null, grid), R.id.medalTextView));
		grid.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("初来乍到", shadowOf(dialog).getTitle().toString());
		assertEquals("完成了第一次签到", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void noMedalShowsNoMedal() {
		assertEquals(1, AccountFactory.register("xinren@example.com", "新人", "xr123456", RuntimeEnvironment.getApplication()));
		MedalsActivity medals = open(AccountFactory.getAccountBean(main).getUserId(), "新人");
		assertEquals(0, medals.getGridView().getAdapter().getCount());
		assertEquals("新人还没有勋章", text(medals, R.id.empty_textview));
	}
}
