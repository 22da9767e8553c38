package com.teldelio.meishidr.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityReAccountTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.server().reset();
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void aStoredAccountIsCheckedSilentlyAtStart() throws Exception {
		Account ab = new Account();
		ab.setAccount("laowang@example.com");
		ab.setPassword("lw123456");
		AccountFactory.saveAccount(ab, app);
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> AccountFactory.getAccountBean(app).hasLogged());
		// 保存帐号之后检查线程才把结果交给主线程
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4e2a02", AccountFactory.getAccountBean(app).getUserId());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noStoredAccountToastsUnlogged() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> app.getString(R.string.login_unlogin).equals(ShadowToast.getTextOfLatestToast()));
	}
}
