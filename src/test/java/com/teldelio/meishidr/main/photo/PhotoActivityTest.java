/*
 * Tests the photo upload screen and its pickers, and provides static helpers that
 * UploadServiceTest and LocationServiceTest reuse. prepare() sets up the seeded server, mounted
 * storage, a default location and a 1200x900 JPEG served at PIC. photo() opens the screen and
 * picks that image from the gallery, and pick() opens a picker row, taps the matching item and
 * returns the result. post() confirms and returns the started UploadService intent, and queued()
 * reads the first unsent row of the Upload database. The tests cover login on confirm, save
 * failure, sina sync, the order of validation, shared images, filtering and map picks, and held
 * loads that must not duplicate rows or put them out of step.
 */
package com.teldelio.meishidr.main.photo;

import static host.Ui.idle;
import static host.Ui.logIn;
import static host.Ui.logInOnLoginPage;
import static host.Ui.nextStartedForResult;
import static host.Ui.startMainActivity;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.selvarix.meishitai.R;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.main.MainActivity;
import com.teldelio.meishidr.main.UploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import common.location.LocationFactory;
import host.Host;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

	/**
	 * Only a content URI; its bytes come from the supplier that prepare registers.
	 */
	static final Uri PIC = Uri.parse("content://media/external/images/media/7");

	@Before
	public void setUp() throws Exception {
		prepare();
	}

	// 服务器回到种子状态，SD 卡已挂载，默认位置在弄堂小馆，相册里有一张 1200x900 的图
	public static Application prepare() throws Exception {
		Host.resetServerAndPrepare();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		LocationFactory.setDefaultLocation(app, "31.2304", "121.4737");
		// Encoded once and served as a new stream on each open, because every read consumes its
		// stream.
		byte[] jpeg = jpeg(1200, 900);
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(PIC, () -> new ByteArrayInputStream(jpeg));
		return app;
	}

	@Test
	public void uploadButtonTakesPhotoLogsInAndQueuesCheckin() throws Exception {
		MainActivity main = startMainActivity();
		main.findViewById(R.id.upload).performClick();
		PhotoActivity photo = (PhotoActivity) open(nextStartedForResult(main));
		// Item 0 of the image source dialog is the camera, while photo() uses item 1, the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = nextStartedForResult(photo);
		// Writes a 2400x1800 JPEG where the camera intent's EXTRA_OUTPUT points, then reports
		// RESULT_OK without data.
		Files.write(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), jpeg(2400, 1800));
		shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// shown() returns 600 only for a square 600 px bitmap, which both the 2400x1800 photo and
		// the 1200x900 gallery image become.
		waitFor(() -> shown(photo) == 600);

		pick(photo, R.id.cafe_layout, "弄堂小馆");
		pick(photo, R.id.food_layout, "生煎包");
		photo.findViewById(R.id.confirm).performClick();
		// No one is logged in, so confirm first starts the login page for result.
		IntentForResult login = nextStartedForResult(photo);
		// The login page's result goes back to the photo screen, which then queues the upload and
		// starts the service.
		back(photo, login, logInOnLoginPage(login.intent, "laowang@example.com", "lw123456"));

		assertEquals(UploadService.class.getName(), lastService().getComponent().getClassName());
		assertTrue(photo.isFinishing());
		assertEquals(photo.getString(R.string.upload_save), ShadowToast.getTextOfLatestToast());
		ContentValues row = queued();
		// The row stores the ids of the picked cafe and food.
		assertEquals("ca0001", row.getAsString("cafeId"));
		assertEquals("f00001", row.getAsString("foodId"));
		// The saved image file must exist and must not be empty.
		assertTrue(new File(row.getAsString("filePath")).length() > 0);
	}

	@Test
	public void photoThatCannotBeSavedStaysOnTheScreen() throws Exception {
		logIn("laowang@example.com", "lw123456");
		PhotoActivity photo = photo(uploadButton());
		pick(photo, R.id.cafe_layout, "弄堂小馆");
		pick(photo, R.id.food_layout, "生煎包");
		// Storage is removed after picking, so saving at confirm fails.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		photo.findViewById(R.id.confirm).performClick();
		// The failure toast arrives from background work, hence the wait before the assertions.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(photo.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(photo.isFinishing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().isEmpty());
	}

	@Test
	public void sinaBoundAccountPostsWithSinaSyncOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		logIn("laowang@example.com", "lw123456");
		Account account = AccountFactory.getAccountBean(app);
		// With a sina token and secret on the account, the post sets sync_sina.
		account.setSinaToken("sina-token");
		account.setSinaTokenSecret("sina-secret");
		AccountFactory.saveAccount(account, app);
		PhotoActivity photo = photo(uploadButton());
		pick(photo, R.id.cafe_layout, "弄堂小馆");
		pick(photo, R.id.food_layout, "生煎包");
		assertTrue(post(photo).getBooleanExtra("sync_sina", false));
	}

	@Test
	public void missingCafeFoodOrImageIsRefused() throws Exception {
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, uploadButton()).setup().get();
		// Gallery chosen and then cancelled, so the screen has no image.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(photo).receiveResult(nextStartedForResult(photo).intent, Activity.RESULT_CANCELED, null);
		// Validation runs cafe and food before the image: no cafe gives cafe_food_noempty, a cafe
		// alone gives it again, and both picked give no_image.
		photo.findViewById(R.id.confirm).performClick();
		assertEquals(photo.getString(R.string.cafe_food_noempty), ShadowToast.getTextOfLatestToast());
		pick(photo, R.id.cafe_layout, "弄堂小馆");
		photo.findViewById(R.id.confirm).performClick();
		assertEquals(photo.getString(R.string.cafe_food_noempty), ShadowToast.getTextOfLatestToast());
		pick(photo, R.id.food_layout, "生煎包");
		photo.findViewById(R.id.confirm).performClick();
		assertEquals(photo.getString(R.string.no_image), ShadowToast.getTextOfLatestToast());
		// Nothing, neither login nor upload, was started for result.
		assertNull(shadowOf(photo).peekNextStartedActivityForResult());
	}

	@Test
	public void imageSentFromAnotherAppIsShownWithoutPicker() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, PIC);
		Application app = RuntimeEnvironment.getApplication();
		// Resolves the manifest activity that takes ACTION_SEND image/jpeg and targets it
		// explicitly, as the share sheet would.
		send.setClassName(app, app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, send).setup().get();
		waitFor(() -> shown(photo) == 600);
		// The image source dialog must not appear when the image comes with the intent.
		assertNull(shadowOf(photo).getDialogById(1));
	}

	@Test
	public void cafePickerFiltersAndItsMapFooterPicksAnotherPlace() throws Exception {
		PhotoActivity photo = photo(uploadButton());
		photo.findViewById(R.id.cafe_layout).performClick();
		IntentForResult start = nextStartedForResult(photo);
		Activity picker = open(start);
		ListView list = picker.findViewById(android.R.id.list);
		// The list has loaded once that cafe sits at row 2.
		waitFor(() -> row(list, "徐家汇面馆") == 2);
		((TextView) picker.findViewById(R.id.name)).setText("面馆");
		// The filter applies at once, leaving one cafe row plus the footer.
		assertEquals(2, list.getAdapter().getCount());

		// With one cafe left, row 1 is the footer that opens the map picker.
		list.performItemClick(null, 1, 0);
		pickWestLakeOnMap(picker);
		((TextView) picker.findViewById(R.id.name)).setText("");
		waitFor(() -> row(list, "西湖茶餐厅") == 0);
		list.performItemClick(null, 0, 0);
		// The picker's result returns to the photo screen, whose cafe field then shows the pick.
		back(photo, start, picker);
		assertEquals("西湖茶餐厅", ((TextView) photo.findViewById(R.id.cafe)).getText().toString());
	}

	@Test
	public void placePickedOnTheMapKeepsItsCafesWhenTheEarlierLoadEndsLater() throws Exception {
		PhotoActivity photo = photo(uploadButton());
		AppServer server = Host.server();
		// Holds the first nearby load at the default location, so the load for the map pick
		// finishes before it.
		server.holdNext("cafeName?lat=31.2304");
		photo.findViewById(R.id.cafe_layout).performClick();
		Activity picker = open(nextStartedForResult(photo));
		server.awaitHeld();
		ListView list = picker.findViewById(android.R.id.list);
		list.performItemClick(null, 0, 0); // 列表还空着，第 0 行是去地图选点的页脚
		pickWestLakeOnMap(picker);
		waitFor(() -> row(list, "西湖茶餐厅") == 0);
		server.release();
		// Joining the picker's workers lets the held load end, and idle then processes its posted
		// result, which must not replace the newer list.
		joinWorkers(PhotoDetailCafeNamesActivity.class);
		idle();
		assertEquals(0, row(list, "西湖茶餐厅"));
	}

	@Test
	public void typingWhileLaterFoodPagesLoadKeepsTheListInStepWithItsRows() throws Exception {
		// Synchronized on the server because it serves requests on other threads; adds ten foods
		// by reflection.
		synchronized (Host.server()) { // 弄堂小馆再加 10 道菜，共两页
			Map<String, Object> foods = ReflectionHelpers.getField(Host.server(), "foods");
			for (int i = 0; i < 10; i++) {
				Object food = ReflectionHelpers.callConstructor(Class.forName("server.AppServer$Food"));
				// Ids run from f00100 to f00109, with names 家常菜0 to 家常菜9.
				ReflectionHelpers.setField(food, "id", "f0010" + i);
				ReflectionHelpers.setField(food, "cafeId", "ca0001");
				ReflectionHelpers.setField(food, "name", "家常菜" + i);
				foods.put("f0010" + i, food);
			}
		}
		AppServer server = Host.server();
		// Page 2 of the foods is held, so the typing below happens while it is outstanding.
		server.holdNext("pageNo=2");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailFoodNamesActivity.class).putExtra("cafeId", "ca0001").putExtra("cafeName", "弄堂小馆");
		Activity picker = Robolectric.buildActivity(PhotoDetailFoodNamesActivity.class, start).setup().get();
		server.awaitHeld();
		TextView name = picker.findViewById(R.id.name);
		// Filters and then clears while the page is held, changing the adapter's data twice before
		// the page arrives.
		name.setText("家常");
		name.setText("");
		server.release();
		joinWorkers(PhotoDetailFoodNamesActivity.class);
		// 适配器的数据背着列表变了，列表记的行数就对不上：下次布局时抛 IllegalStateException
		ListView list = picker.findViewById(android.R.id.list);
		// ListView's recorded count must equal the adapter's, or the next layout would throw.
		assertEquals(list.getAdapter().getCount(), list.getCount());
		// The last added food ends at row 12 once every page is in.
		waitFor(() -> row(list, "家常菜9") == 12);
	}

	@Test
	public void huodongsReloadedWhileTheFirstLoadIsOutShowOnce() throws Exception {
		AppServer server = Host.server();
		server.holdNext("tag/huodong");
		Activity picker = Robolectric.buildActivity(PhotoDetailHuodongsActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhotoDetailHuodongsActivity.class)).setup().get();
		server.awaitHeld();
		// The first load's thread is kept so the test can wait for it after the release.
		Thread first = ReflectionHelpers.getField(picker, "thread");
		picker.findViewById(R.id.empty_textview).performClick(); // 点“加载中”重新加载
		ListView list = picker.findViewById(android.R.id.list);
		waitFor(() -> row(list, "春季美食节") >= 0);
		int shown = list.getAdapter().getCount();
		server.release();
		first.join();
		idle();
		// When the first load ends, the count must stay the same rather than grow by a second
		// copy.
		assertEquals(shown, list.getAdapter().getCount());
	}

	@Test
	public void surpriseFoodsAreListedAndPickedBeforeTheCafesFoodsArrive() throws Exception {
		AppServer server = Host.server();
		server.holdNext("foodName?cafeId=ca0001");
		// The assinged_foods extra names the surprise food, which is listed before the cafe's own
		// foods.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailFoodNamesActivity.class).putExtra("cafeId", "ca0001").putExtra("cafeName", "弄堂小馆").putExtra("assinged_foods", "红烧肉");
		Activity picker = Robolectric.buildActivity(PhotoDetailFoodNamesActivity.class, start).setup().get();
		ListView list = picker.findViewById(android.R.id.list);
		// Row 0 is present at once, while the cafe's food request is still held.
		assertEquals(0, row(list, "红烧肉"));
		list.performItemClick(null, 0, 0);
		assertEquals("红烧肉", shadowOf(picker).getResultIntent().getStringExtra("foodName"));
		// Released so that the held request does not keep its thread waiting.
		server.release();
	}

	@Test
	public void foodPickerTakesANewNameAndHuodongPickerATag() throws Exception {
		logIn("laowang@example.com", "lw123456");
		PhotoActivity photo = photo(uploadButton());
		pick(photo, R.id.cafe_layout, "弄堂小馆");
		photo.findViewById(R.id.food_layout).performClick();
		IntentForResult start = nextStartedForResult(photo);
		Activity picker = open(start);
		// The list has loaded once 红烧肉 is at row 2.
		waitFor(() -> row(picker.findViewById(android.R.id.list), "红烧肉") == 2);
		((TextView) picker.findViewById(R.id.name)).setText("蟹粉小笼");
		// A typed name that is not in the list is confirmed as a new food.
		picker.findViewById(R.id.confirm).performClick();
		back(photo, start, picker);
		pick(photo, R.id.huodong_layout, "春季美食节");
		post(photo);
		ContentValues row = queued();
		assertEquals("蟹粉小笼", row.getAsString("foodName"));
		// A new food has no id, so foodId is the empty string.
		assertEquals("", row.getAsString("foodId"));
		// The picked huodong tag is stored in expand1.
		assertEquals("春季美食节", row.getAsString("expand1"));
	}

	// 主页上传按钮启动照片页所用的 Intent
	public static Intent uploadButton() {
		// The huodong extra is present but empty, with no huodong chosen.
		return new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra("huodong", "");
	}

	// 打开照片页，从相册选图，等图片显示出来
	public static PhotoActivity photo(Intent start) throws Exception {
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, start).setup().get();
		// Item 1 is the gallery, which is answered with PIC.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(photo).receiveResult(nextStartedForResult(photo).intent, Activity.RESULT_OK, new Intent().setData(PIC));
		waitFor(() -> shown(photo) == 600);
		return photo;
	}

	// 已登录时确认上传，返回照片页启动 UploadService 的 Intent
	public static Intent post(PhotoActivity photo) throws Exception {
		photo.findViewById(R.id.confirm).performClick();
		// Finishing shows that the row was queued and the service started.
		waitFor(photo::isFinishing);
		return lastService();
	}

	static Intent lastService() {
		List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		// Only the most recent start counts, and earlier ones are ignored.
		return all.get(all.size() - 1);
	}

	// 上传队列里第一条待传的记录
	public static ContentValues queued() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "Upload");
		// deletableFlag = 0 selects rows still to send, and the first returned row is used.
		Cursor c = db.getReadableDatabase().query("infos", null, "deletableFlag = 0", null, null, null, null);
		ContentValues row = new ContentValues();
		boolean found = c.moveToFirst();
		// With an empty cursor nothing is copied and null is returned.
		if (found) DatabaseUtils.cursorRowToContentValues(c, row);
		c.close();
		db.close();
		return found ? row : null;
	}

	// 点开照片页的一行，在它打开的选择页里点含 text 的一项，再把结果交回照片页
	public static void pick(Activity photo, int rowId, String text) throws Exception {
		photo.findViewById(rowId).performClick();
		IntentForResult start = nextStartedForResult(photo);
		Activity picker = open(start);
		ListView list = picker.findViewById(android.R.id.list);
		waitFor(() -> row(list, text) >= 0);
		// The row is looked up again at click time, because the list may have changed since the
		// wait.
		list.performItemClick(null, row(list, text), 0);
		back(photo, start, picker);
	}

	// 选择页的地图上选西湖茶餐厅处并确认，结果交回选择页
	static void pickWestLakeOnMap(Activity picker) throws Exception {
		IntentForResult mapStart = nextStartedForResult(picker);
		Activity map = open(mapStart);
		MapView mapView = map.findViewById(R.id.emptymap);
		// 30259000 and 120130000 in E6 are 30.259 and 120.13 degrees.
		mapView.getController().setCenter(new GeoPoint(30259000, 120130000));
		// A tap at the projected centre pixel places the pick at the map centre.
		Point p = mapView.getProjection().toPixels(mapView.getMapCenter(), null);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
		map.findViewById(R.id.CheckinDetailMapComfirmButton).performClick();
		back(picker, mapStart, map);
	}

	// 等某页的后台加载线程都结束（它们发回主线程的消息还没处理）
	static void joinWorkers(Class<?> page) throws InterruptedException {
		// Matches threads whose class is nested in the page class, such as inner or anonymous
		// Thread subclasses; plain Thread objects have no enclosing class and are skipped.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getEnclosingClass() == page) t.join();
	}

	static void back(Activity to, IntentForResult start, Activity from) {
		// The code and intent the picker set go back through the original request, as the system
		// would deliver them.
		shadowOf(to).receiveResult(start.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	public static Activity open(IntentForResult start) throws Exception {
		// Builds the activity that the intent's component names, with that same intent.
		return Robolectric.buildActivity(Class.forName(start.intent.getComponent().getClassName()).asSubclass(Activity.class), start.intent).setup().get();
	}

	public static int row(ListView list, String text) {
		// Builds each row view and returns the first one holding a view whose text contains text,
		// case-insensitively; with no adapter or no match it returns -1.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			ArrayList<View> found = new ArrayList<>();
			list.getAdapter().getView(i, null, list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) return i;
		}
		return -1;
	}

	// 照片页显示的方图边长，没有图为 0
	static int shown(Activity photo) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) photo.findViewById(R.id.photo)).getDrawable();
		Bitmap b = d == null ? null : d.getBitmap();
		// A missing image or a non-square one gives 0; a 600x600 bitmap gives 600.
		return b == null || b.getWidth() != b.getHeight() ? 0 : b.getWidth();
	}

	static byte[] jpeg(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes a blank RGB image of w by h as a JPEG.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}
}
