package com.teldelio.meishidr.account.storage;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void loginNeedsUserIdAndBasicAuthNeedsAccountAndPassword() {
		Account ab = AccountFactory.getAccountBean(ctx);
		assertFalse(ab.hasLogged());
		ab.setAccount("xiaomei@example.com");
		assertFalse(ab.hasAccounted());
		ab.setPassword("xm123456");
		assertTrue(ab.hasAccounted());
		assertFalse(ab.hasLogged());
		ab.setUserId("4e2a01");
		assertTrue(ab.hasLogged());
		assertEquals(Base64.getEncoder().encodeToString("xiaomei@example.com:xm123456".getBytes(UTF_8)), ab.toBase64());
	}

	@Test
	public void unbindingClearsOnlyTheSecretAndEndsTheSync() {
		Account ab = AccountFactory.getAccountBean(ctx);
		ab.setSinaToken("st");
		ab.setSinaTokenSecret("ss");
		ab.setRenrenToken("rt");
		ab.setRenrenTokenSecret("rs");
		assertTrue(ab.sinaAsynced());
		assertTrue(ab.renrenAsynced());
		ab.setSinaTokenSecret("");
		ab.setRenrenTokenSecret("");
		AccountFactory.saveAccount(ab, ctx);
		ab = AccountFactory.getAccountBean(ctx);
		assertEquals("st", ab.getSinaToken());
		assertFalse(ab.sinaAsynced());
		assertFalse(ab.renrenAsynced());
	}
}
