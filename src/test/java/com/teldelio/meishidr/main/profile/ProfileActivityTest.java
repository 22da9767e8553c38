/*
 * Robolectric tests drive the profile tab inside the main activity through ProfileTab, which
 * resets the server and can log in before opening the tab. Each test clicks a row or button on the
 * profile page. It hands any result of a started activity back with returnResult, then polls with
 * waitFor until the page shows the server's data. The avatar test builds the edit activity from
 * the captured intent and feeds it a PNG through a registered content stream. It then reads the
 * saved logo back from the server to learn which image the profile should show.
 */
package com.teldelio.meishidr.main.profile;

import static host.Ui.idle;
import static host.Ui.logInOnLoginPage;
import static host.Ui.text;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.account.LoginActivity;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.activity.UserLatestActivity;
import com.teldelio.meishidr.event.EventsActivity;
import com.teldelio.meishidr.surprise.MySurpriseListActivity;
import com.teldelio.meishidr.user.SearchUsersActivity;
import com.teldelio.meishidr.user.UserInfoXmlReader;
import com.teldelio.meishidr.user.UserListenersActivity;
import com.teldelio.meishidr.user.UsersActivity;

import common.http.Http;
import common.staticvalue.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

	/**
	 * Reads the bitmap behind the ImageView with the given id, so the view must hold a
	 * BitmapDrawable when this is called.
	 */
	private static Bitmap shown(Activity a, int id) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	/**
	 * True when the profile avatar was scaled from a bitmap 150 pixels wide, or when the shown
	 * bitmap's description ends with "/" plus the cache file name. Because && binds tighter than
	 * ||, the width check applies only when a source bitmap exists.
	 */
	private static boolean fromPicture(Activity a, String cached) {
		ShadowBitmap shown = shadowOf(shown(a, R.id.image));
		Bitmap source = shown.getCreatedFromBitmap();
		return source != null && source.getWidth() == 150 || String.valueOf(shown.getDescription()).endsWith("/" + cached);
	}

	@Test
	public void loggedOutUserLogsInSeesProfileAndLogsOut() throws Exception {
		// Starts logged out, so the profile shows no account data until the login below.
		ProfileTab tab = new ProfileTab(false);
		Activity profile = tab.page();
		ImageView avatar = (ImageView) profile.findViewById(R.id.image);
		// Kept so the wait below can tell when the avatar drawable has been replaced.
		Drawable none = avatar.getDrawable();
		// The login page is the activity the profile started for result; the finished login
		// activity's result is then forwarded to the profile.
		Activity login = logInOnLoginPage(tab.nextStarted(), "xiaomei@example.com", "xm123456");
		tab.returnResult(shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		// Name, surprise count and avatar load asynchronously, so all three are waited on
		// together.
		waitFor(() -> "小美".equals(text(profile, R.id.name)) && "1".equals(text(profile, R.id.my_surprise_number))
				&& avatar.getDrawable() != none);
		// Joining the fields with "|" lets one assertion check the description and the three
		// counters.
		assertEquals("女 ,上海 ,上海|2|1|2", text(profile, R.id.description) + "|" + text(profile, R.id.followed_number) + "|"
				+ text(profile, R.id.followuser_number) + "|" + text(profile, R.id.checkin_number));

		profile.findViewById(R.id.account).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(profile.getString(R.string.logout_question), shadowOf(ask).getMessage().toString());
		// Confirming the dialog logs out; the page then clears the name and starts the login page
		// again.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(AccountFactory.getAccountBean(profile).hasAccounted());
		assertEquals("", text(profile, R.id.name));
		assertEquals(LoginActivity.class.getName(), tab.nextStarted().getComponent().getClassName());
	}

	@Test
	public void eachRowOpensItsPage() throws Exception {
		ProfileTab tab = new ProfileTab(true);
		Activity profile = tab.page();
		// rows and pages are parallel arrays: rows[i] must open pages[i].
		int[] rows = { R.id.event, R.id.checkin, R.id.followed, R.id.followuser, R.id.search_user, R.id.mySurprise };
		Class<?>[] pages = { EventsActivity.class, UserLatestActivity.class, UserListenersActivity.class, UsersActivity.class,
				SearchUsersActivity.class, MySurpriseListActivity.class };
		// The surprise count appearing shows the profile has finished loading before rows are
		// clicked.
		waitFor(() -> "1".equals(text(profile, R.id.my_surprise_number)));
		for (int i = 0; i < rows.length; i++) {
			profile.findViewById(rows[i]).performClick();
			idle();
			// The opened page replaces the profile inside the tab, and back must bring back the
			// very same profile instance.
			assertEquals(pages[i], tab.page().getClass());
			tab.back();
			assertEquals(profile, tab.page());
		}
		// The sync row starts an activity for result rather than a page inside the tab, so it is
		// checked through nextStarted.
		profile.findViewById(R.id.synchronism).performClick();
		assertEquals(ProfileSynchronismActivity.class.getName(), tab.nextStarted().getComponent().getClassName());
	}

	@Test
	public void galleryAvatarNameAndSexReachTheServerAndShowOnProfile() throws Exception {
		ProfileTab tab = new ProfileTab(true);
		Activity profile = tab.page();
		profile.findViewById(R.id.edit).performClick();
		// The edit page is started for result and not launched, so it is built here from the
		// captured intent.
		Activity edit = Robolectric.buildActivity(EditActivity.class, tab.nextStarted()).setup().get();
		assertEquals("小美", text(edit, R.id.name));

		edit.findViewById(R.id.logo).performClick();
		// Item 1 of the picture-source dialog opens the gallery, as the ACTION_GET_CONTENT check
		// confirms.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent gallery = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The 300×200 source must show as 150 pixels wide on the edit page, so waiting for width
		// 150 proves the picked image was processed.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Lets the content resolver serve the PNG bytes for the picked URI.
		shadowOf(edit.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		waitFor(() -> shown(edit, R.id.logo).getWidth() == 150);

		((EditText) edit.findViewById(R.id.name)).setText("小美 美");
		edit.findViewById(R.id.male).performClick();
		edit.findViewById(R.id.confirm).performClick();
		// Confirm uploads asynchronously, and the page finishes only after that.
		waitFor(edit::isFinishing);
		assertEquals(edit.getString(R.string.set_done), ShadowToast.getTextOfLatestToast());
		tab.returnResult(shadowOf(edit).getResultCode(), null);
		// 服务器上的新头像：个人页显示的是由它（150 像素方图）缩放来的图，或其本地缓存
		String logo = UserInfoXmlReader.xmlReader(Http.Get(HttpUrl.GET_USER + "4e2a01", true, profile).getResult()).get(0).getLogo();
		assertNotEquals("/img/u4e2a01.jpg", logo);
		// The cache name is the last path segment plus ".dat"; for example "/img/x.jpg" gives
		// "x.jpg.dat".
		String cached = logo.substring(logo.lastIndexOf('/') + 1) + ".dat";
		waitFor(() -> "小美美".equals(text(profile, R.id.name)) && fromPicture(profile, cached));
		assertTrue(text(profile, R.id.description).startsWith("男"));
	}

	@Test
	public void recommendationsRowRunsTheExchangeStandIn() throws Exception {
		ProfileTab tab = new ProfileTab(true);
		tab.page().findViewById(R.id.umeng).performClick();
		idle();
		// The click is shown to have run by an "exchange" log entry reporting that request data
		// could not be fetched.
		assertTrue(ShadowLog.getLogsForTag("exchange").stream().anyMatch(l -> l.msg.equals("failed to get request data")));
	}
}
