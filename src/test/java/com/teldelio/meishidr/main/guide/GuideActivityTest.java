/*
 * Tests the guide tab's paged list of huodongs. A row opens the huodong's own page, which shows
 * its header, tip and paged check-ins, and whose join button starts the photo screen tagged with
 * the huodong. A reload tapped while the first load is held must not list any huodong twice.
 * pageToEnd() works on whichever list page the tab currently shows and clicks its footer until
 * data_end appears.
 */
package com.teldelio.meishidr.main.guide;

import static host.Ui.reloadWhileHeld;
import static host.Ui.currentPage;
import static host.Ui.openTab;
import static host.Ui.startMainActivity;
import static host.Ui.text;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.widget.ListView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.huodong.Huodong;
import com.teldelio.meishidr.huodong.HuodongActivity;
import com.teldelio.meishidr.main.MainActivity;
import com.teldelio.meishidr.main.photo.PhotoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
	private MainActivity main;

	@Before
	public void launch() throws Exception {
		Host.resetServerAndPrepare();
		main = startMainActivity();
		openTab(main, R.id.guide);
	}

	// 第一页到后点页脚翻页，直到最后一页
	private ListView pageToEnd() throws InterruptedException {
		ListView list = ((ListActivity) currentPage(main)).getListView();
		// More than one row means at least one item plus the footer, so the last position is the
		// footer.
		waitFor(() -> list.getAdapter().getCount() > 1);
		int footer = list.getAdapter().getCount() - 1;
		// The footer click asks for the next page, and the wait ends only when the footer text
		// becomes data_end.
		list.performItemClick(null, footer, footer);
		waitFor(() -> main.getString(R.string.data_end).equals(text(currentPage(main), R.id.footerview_textview)));
		return list;
	}

	@Test
	public void guideListsHuodongsPagedAndARowOpensTheHuodongWithItsCheckins() throws Exception {
		ListView list = pageToEnd();
		assertEquals("春季美食节", ((Huodong) list.getAdapter().getItem(0)).getTag());

		list.performItemClick(null, 0, 0);
		waitFor(() -> currentPage(main) instanceof HuodongActivity);
		ListView checkins = pageToEnd();
		assertEquals("春季美食节", text(currentPage(main), R.id.huodong_header_title));
		assertEquals("晒出你的春季美食", text(currentPage(main), R.id.tip));
		assertEquals(2, checkins.getAdapter().getCount());
		assertEquals("虾饺", ((com.teldelio.meishidr.activity.Activity) checkins.getAdapter().getItem(0)).getFoodName());

		currentPage(main).findViewById(R.id.join).performClick();
		// The photo screen is started through the application, so its intent is read from the
		// application's shadow.
		Intent photo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals("春季美食节", photo.getStringExtra("huodong"));
	}

	@Test
	public void aTapOnTheLoadingTextWhileTheFirstLoadIsHeldListsEachHuodongOnce() throws Exception {
		pageToEnd();
		// 页签里的指南不再加载，扣住的才是新开的指南的第一次加载
		ReflectionHelpers.<Thread>getField(currentPage(main), "thread").join();
		// Holds the first huodong request of the standalone GuideActivity built below.
		Host.server().holdNext("/rs/tag/huodong");
		// Taps the empty-view text while the load is held and expects 2 huodongs in the end.
		reloadWhileHeld(Robolectric.buildActivity(GuideActivity.class).setup().get(), R.id.empty_textview, 2);
	}
}
