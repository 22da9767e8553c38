/*
 * Covers the account check that MainActivity runs at start against a server reset to its seed
 * before each test. A stored account the server accepts ends logged in with the server's user id
 * and shows no toast. A stored account with a changed password is cleared with the login_timeout
 * toast. With no stored account, the login_unlogin toast is shown.
 */
package com.teldelio.meishidr.main;

import static host.Ui.account;
import static host.Ui.idle;
import static host.Ui.startMainActivity;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityReAccountTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.resetServerAndPrepare();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aStoredAccountIsCheckedSilentlyAtStart() throws Exception {
		AccountFactory.saveAccount(account("laowang@example.com", "lw123456"), app);
		startMainActivity();
		// hasLogged turns true before the check thread hands its result to the main thread, which
		// is why the sleep and idle follow.
		waitFor(() -> AccountFactory.getAccountBean(app).hasLogged());
		// 保存帐号之后检查线程才把结果交给主线程
		Thread.sleep(200);
		idle();
		// "4e2a02" is the user id the seeded server gives this account, and the missing toast
		// shows the check stayed silent.
		assertEquals("4e2a02", AccountFactory.getAccountBean(app).getUserId());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStoredAccountThatTheServerRefusesIsLoggedOutWithLoginTimeout() throws Exception {
		Account refused = account("laowang@example.com", "changed");
		refused.setUserId("4e2a02");
		AccountFactory.saveAccount(refused, app);
		startMainActivity();
		waitFor(() -> app.getString(R.string.login_timeout).equals(ShadowToast.getTextOfLatestToast()));
		// Refusal clears the stored user id to the empty string, even though it was set to
		// "4e2a02" before the start.
		assertEquals("", AccountFactory.getAccountBean(app).getUserId());
	}

	@Test
	public void noStoredAccountToastsUnlogged() throws Exception {
		startMainActivity();
		waitFor(() -> app.getString(R.string.login_unlogin).equals(ShadowToast.getTextOfLatestToast()));
	}
}
