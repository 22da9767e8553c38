/*
 * Tests the surprise list reached from the profile tab and the single and multiple exchange pages.
 * The first test walks an exchange end to end: a wrong password is rejected, the right one
 * accepted, the permit recorded on the server, and the list icon updated once the result comes
 * back. The second makes the server refuse the permit by first uploading another status, then
 * checks that the page stays put and returns status "2". The third checks that a logged-out list
 * is empty and that a multiple surprise with no completed foods opens with an empty gallery.
 */
package com.teldelio.meishidr.surprise;

import static host.Ui.idle;
import static host.Ui.logIn;
import static host.Ui.text;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.main.profile.ProfileTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MySurpriseListActivityTest {

	/**
	 * Builds the first row fresh through the adapter and returns the drawable resource its state
	 * icon was created from.
	 */
	private static int stateIcon(ListView list) {
		ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.ivSurprise);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static void enterPassword(Activity exchange, String password) {
		((EditText) exchange.findViewById(R.id.etPassword)).setText(password);
		exchange.findViewById(R.id.btnSurpriseExchangeConfirm).performClick();
	}

	@Test
	public void exchangeChecksThePasswordAcceptsAndTheListShowsTheNewState() throws Exception {
		ProfileTab tab = new ProfileTab(true);
		Activity profile = tab.page();
		waitFor(() -> "1".equals(text(profile, R.id.my_surprise_number)));
		profile.findViewById(R.id.mySurprise).performClick();
		idle();
		ListView list = (ListView) tab.page().findViewById(R.id.lsSurprise);
		// surprise_status2 is the icon shown before any exchange.
		assertEquals(R.drawable.surprise_status2, stateIcon(list));

		list.performItemClick(null, 0, 0);
		Intent toExchange = tab.nextStarted();
		// Started for result and so not launched; built here from the captured intent.
		Activity exchange = Robolectric.buildActivity(SingleSurpriseExchangeActivity.class, toExchange).setup().get();
		assertEquals("弄堂小馆", text(exchange, R.id.tvFood));
		// The cafe confirm step reveals the password panel ll2.
		exchange.findViewById(R.id.btnSurpriseCafeConfirm).performClick();
		assertEquals(View.VISIBLE, exchange.findViewById(R.id.ll2).getVisibility());
		enterPassword(exchange, "1234");
		waitFor(() -> exchange.getString(R.string.verifying_fail).equals(ShadowToast.getTextOfLatestToast()));
		enterPassword(exchange, "8888");
		// The accepted password reveals the permit panel ll3.
		waitFor(() -> exchange.findViewById(R.id.ll3).getVisibility() == View.VISIBLE);
		exchange.findViewById(R.id.btnSurpriseExchangePermit).performClick();
		waitFor(() -> exchange.getString(R.string.has_exchanged).equals(text(exchange, R.id.tvTip)));
		// Reads the list back from the server; polled because the permit upload is asynchronous,
		// until the first entry's status is "1".
		SurpriseInfo server = new SurpriseInfo(exchange);
		waitFor(() -> "1".equals(((List<MySurpriseBean>) server.getMySuprises().get("list")).get(0).getStatus()));

		exchange.findViewById(R.id.btnSurpriseExchangeBack).performClick();
		// The back button sets the result carrying the new status, which the list applies to its
		// row.
		tab.returnResult(shadowOf(exchange).getResultCode(), shadowOf(exchange).getResultIntent());
		// surprise_status1 is the icon matching status "1".
		assertEquals(R.drawable.surprise_status1, stateIcon(list));
	}

	@Test
	public void permitThatTheServerDoesNotRecordLeavesTheSurpriseWaiting() throws Exception {
		// Runs without the tab: logs in directly and reads the first surprise from the server.
		Host.resetServerAndPrepare();
		logIn("xiaomei@example.com", "xm123456");
		Context app = RuntimeEnvironment.getApplication();
		MySurpriseBean msb = ((List<MySurpriseBean>) new SurpriseInfo(app).getMySuprises().get("list")).get(0);
		Activity exchange = Robolectric.buildActivity(SingleSurpriseExchangeActivity.class, new Intent().putExtra("msb", msb)).setup().get();
		exchange.findViewById(R.id.btnSurpriseCafeConfirm).performClick();
		enterPassword(exchange, "8888");
		waitFor(() -> exchange.findViewById(R.id.ll3).getVisibility() == View.VISIBLE);
		// 另一台设备上已放弃了这个惊喜，服务器不再接受
		assertTrue(SurpriseUpload.uploadSurpriseExchange(app, "8888", msb.getId(), "0"));
		exchange.findViewById(R.id.btnSurpriseExchangePermit).performClick();
		// The permit then fails with the verifying_fail toast and the permit panel stays visible.
		waitFor(() -> exchange.getString(R.string.verifying_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, exchange.findViewById(R.id.ll3).getVisibility());
		exchange.onBackPressed();
		exchange.onBackPressed();
		// Even after two back presses the result still carries status "2".
		assertEquals("2", shadowOf(exchange).getResultIntent().getStringExtra("status"));
	}

	@Test
	public void loggedOutHasNoSurprisesAndAMultipleSurpriseWithNoFoodYetOpens() throws Exception {
		Host.resetServerAndPrepare();
		// With no login the server returns an empty list.
		assertEquals(0, ((List<?>) new SurpriseInfo(RuntimeEnvironment.getApplication()).getMySuprises().get("list")).size());
		MySurpriseBean msb = new MySurpriseBean();
		// An empty completed-foods string must give a gallery with no items, not a failure to
		// open.
		msb.setCompleteFoods("");
		Activity exchange = Robolectric.buildActivity(MultipleSurpriseExchangeActivity.class, new Intent().putExtra("msb", msb)).setup().get();
		assertEquals(0, ((Gallery) exchange.findViewById(R.id.glPic)).getAdapter().getCount());
	}
}
