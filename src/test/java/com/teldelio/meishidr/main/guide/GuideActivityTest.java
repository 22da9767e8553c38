package com.teldelio.meishidr.main.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.huodong.Huodong;
import com.teldelio.meishidr.huodong.HuodongActivity;
import com.teldelio.meishidr.main.MainActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
	private MainActivity main;

	@Before
	public void launch() throws Exception {
		Host.server().reset();
		Host.prepare();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.guide).performClick();
	}

	private Activity page() {
		return main.getLocalActivityManager().getCurrentActivity();
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	// 第一页到后点页脚翻页，直到最后一页
	private ListView pageToEnd() throws InterruptedException {
		ListView list = ((ListActivity) page()).getListView();
		await(() -> list.getAdapter().getCount() > 1);
		int footer = list.getAdapter().getCount() - 1;
		list.performItemClick(null, footer, footer);
		await(() -> main.getString(R.string.data_end).equals(text(R.id.footerview_textview)));
		return list;
	}

	private String text(int id) {
		return ((TextView) page().findViewById(id)).getText().toString();
	}

	@Test
	public void guideListsHuodongsPagedAndARowOpensTheHuodongWithItsCheckins() throws Exception {
		ListView list = pageToEnd();
		assertEquals("春季美食节", ((Huodong) list.getAdapter().getItem(0)).getTag());

		list.performItemClick(null, 0, 0);
		await(() -> page() instanceof HuodongActivity);
		ListView checkins = pageToEnd();
		assertEquals("春季美食节", text(R.id.huodong_header_title));
		assertEquals("晒出你的春季美食", text(R.id.tip));
		assertEquals(2, checkins.getAdapter().getCount());
		assertEquals("虾饺", ((com.teldelio.meishidr.activity.Activity) checkins.getAdapter().getItem(0)).getFoodName());
	}
}
