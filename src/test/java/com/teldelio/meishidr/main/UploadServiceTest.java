/*
 * Tests UploadService's handling of its queue. queue() drives the photo screen until an upload row
 * is stored and returns the service intent. run() starts a fresh service, waits for its worker
 * thread to end and drains the main looper. The cases are a new user's first check-in earning a
 * medal, a check-in that completes a cafe surprise and opens the exchange screen, and a refused
 * account that leaves the row queued behind a notification. A final case checks that two starts in
 * a row share one worker. The tests read the service's thread and runFlag fields directly.
 */
package com.teldelio.meishidr.main;

import static com.teldelio.meishidr.main.photo.PhotoActivityTest.photo;
import static com.teldelio.meishidr.main.photo.PhotoActivityTest.pick;
import static com.teldelio.meishidr.main.photo.PhotoActivityTest.post;
import static com.teldelio.meishidr.main.photo.PhotoActivityTest.queued;
import static com.teldelio.meishidr.main.photo.PhotoActivityTest.row;
import static host.Ui.currentPage;
import static host.Ui.idle;
import static host.Ui.logIn;
import static host.Ui.nextStartedForResult;
import static host.Ui.startMainActivity;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.cafe.CafeInfoActivity;
import com.teldelio.meishidr.main.photo.PhotoActivity;
import com.teldelio.meishidr.main.photo.PhotoActivityTest;
import com.teldelio.meishidr.surprise.MySurpriseBean;
import com.teldelio.meishidr.surprise.SingleSurpriseExchangeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = PhotoActivityTest.prepare();
	}

	@Test
	public void newUsersFirstCheckinEarnsAMedalAndShowsInTheFeed() throws Exception {
		// register returns 1 for the new account, which then becomes the uploader of the queued
		// row.
		assertEquals(1, AccountFactory.register("newbie@example.com", "新来的", "nb123456", app));
		Intent service = queue(PhotoActivityTest.uploadButton(), "弄堂小馆", "小馄饨");
		// The path is read before run because the row is gone after success, and the file check
		// below still needs it.
		File file = new File(queued().getAsString("filePath"));
		run(service);
		// The medal toast is the prefix, the upload_medal string and the medal name; showedToast
		// searches every toast, since upload_done comes last.
		assertTrue(ShadowToast.showedToast("完成了第一次签到" + app.getString(R.string.upload_medal) + "初来乍到"));
		assertEquals(app.getString(R.string.upload_done), ShadowToast.getTextOfLatestToast());
		// On success there is no notification with id 1, the id that the failure test reads.
		assertNull(notification());
		assertNull(queued());
		assertFalse(file.exists());

		// The news tab's current page is itself an ActivityGroup, and its current page holds the
		// feed, where the new user's row must come first.
		ActivityGroup news = (ActivityGroup) currentPage(startMainActivity());
		ListView feed = currentPage(news).findViewById(android.R.id.list);
		waitFor(() -> row(feed, "新来的") == 0);
	}

	@Test
	public void checkinThatCompletesACafeSurpriseOpensTheExchange() throws Exception {
		logIn("laowang@example.com", "lw123456");
		Bundle people = new Bundle();
		people.putString("id", "ca0001");
		people.putString("name", "弄堂小馆");
		Activity cafe = Robolectric.buildActivity(CafeInfoActivity.class, new Intent(app, CafeInfoActivity.class).putExtra("PeopleBean", people)).setup().get();
		ListView surprises = cafe.findViewById(R.id.listSurprise);
		waitFor(() -> row(surprises, "生煎包惊喜") >= 0);
		// The row is built through the adapter's getView rather than taken from laid-out children,
		// and its join button starts the photo screen for result.
		surprises.getAdapter().getView(row(surprises, "生煎包惊喜"), null, surprises).findViewById(R.id.btnJoin).performClick();
		// The intent from the join button already names the cafe, so only the food is picked.
		Intent service = queue(nextStartedForResult(cafe).intent, null, "生煎包");
		// Clears earlier starts so the next started activity is the one the upload launches.
		shadowOf(app).clearNextStartedActivities();
		run(service);
		Intent exchange = shadowOf(app).getNextStartedActivity();
		assertEquals(SingleSurpriseExchangeActivity.class.getName(), exchange.getComponent().getClassName());
		assertEquals("签到生煎包即可获得免费饮料一杯", ((MySurpriseBean) exchange.getSerializableExtra("msb")).getDescription());
	}

	@Test
	public void refusedAccountStopsTheQueueWithTheAccountMessage() throws Exception {
		logIn("laowang@example.com", "lw123456");
		queue(PhotoActivityTest.uploadButton(), "弄堂小馆", "红烧肉");
		Account account = AccountFactory.getAccountBean(app);
		account.setPassword("changed");
		AccountFactory.saveAccount(account, app);
		// The password changed after queueing, so the server refuses the stored credentials when
		// the service sends the row.
		run(null); // 进程被杀后重启的服务收到的 Intent 为 null
		assertEquals(app.getString(R.string.upload_failed_account), notification().extras.getString(Notification.EXTRA_TEXT));
		// 点通知重启本服务；targetSdk 31 起的系统只接受标明可变与否的 PendingIntent
		assertTrue(shadowOf(notification().contentIntent).isImmutable());
		assertEquals(app.getString(R.string.error_account), ShadowToast.getTextOfLatestToast());
		// The row stays in the queue for a later try.
		assertNotNull(queued());
	}

	@Test
	public void startedTwiceInARowRunsOneWorker() throws Exception {
		logIn("laowang@example.com", "lw123456");
		Intent intent = queue(PhotoActivityTest.uploadButton(), "弄堂小馆", "红烧肉");
		UploadService service = Robolectric.buildService(UploadService.class).create().get();
		// 第一个上传线程还没跑起来就又启动一次；它抢先跑起来时看不出，所以试几回
		for (int i = 0; i < 5; i++) {
			// startIds 2i+1 and 2i+2 give each of the ten starts its own id.
			service.onStartCommand(intent, 0, 2 * i + 1);
			Thread first = service.thread;
			service.onStartCommand(intent, 0, 2 * i + 2);
			// The second start must keep the worker that the first one created, not replace it.
			assertSame(first, service.thread);
			// Each round waits for the worker to end and drains its posts, so the next round
			// starts with no live worker.
			waitFor(() -> !first.isAlive());
			idle();
		}
		assertTrue(ShadowToast.showedToast(app.getString(R.string.upload_done)));
		// Across the rounds, upload_done was shown at least once and the queue ended empty.
		assertNull(queued());
	}

	// 照片页里选好餐厅（入口没带时）和美食后上传，返回照片页启动上传服务的 Intent
	private Intent queue(Intent start, String cafe, String food) throws Exception {
		PhotoActivity photo = photo(start);
		if (cafe != null) pick(photo, R.id.cafe_layout, cafe);
		pick(photo, R.id.food_layout, food);
		return post(photo);
	}

	private void run(Intent intent) throws Exception {
		// A new instance per run starts with a null thread, which the wait's null check covers
		// until onStartCommand sets it.
		UploadService service = Robolectric.buildService(UploadService.class).create().get();
		service.onStartCommand(intent, 0, 1);
		waitFor(() -> service.thread != null && !service.thread.isAlive());
		// 上传线程结束前发给主线程的提示
		idle();
		// runFlag must be false once the worker has ended.
		assertFalse(service.runFlag);
	}

	private Notification notification() {
		// Reads the notification posted with id 1, or null if none was posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}
}
