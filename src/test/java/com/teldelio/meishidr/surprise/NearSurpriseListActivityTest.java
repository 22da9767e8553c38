package com.teldelio.meishidr.surprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.cafe.CafeInfoActivity;
import com.teldelio.meishidr.main.MainActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class NearSurpriseListActivityTest {
	private MainActivity main;

	@Before
	public void launch() throws Exception {
		Host.server().reset();
		Host.prepare();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.district).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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

	private String text(int id) {
		return ((TextView) page().findViewById(id)).getText().toString();
	}

	@Test
	public void tipListsTheSurpriseGroupsAndARowOpensTheCafeOnItsSurprises() throws Exception {
		// 在弄堂小馆定位，刷新后点“搜索附近”
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) page().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		page().findViewById(R.id.refresh).performClick();
		page().findViewById(R.id.getdata).performClick();
		await(() -> String.format(main.getString(R.string.has_surprise), 2).equals(text(R.id.tvTip)));

		page().findViewById(R.id.rlSurpriseTip).performClick();
		await(() -> page() instanceof NearSurpriseListActivity);
		ListView groups = (ListView) page().findViewById(R.id.lsSurprise);
		assertEquals(3, groups.getAdapter().getCount());
		assertEquals("签到生煎包即可获得免费饮料一杯", ((SurpriseBean) groups.getAdapter().getItem(0)).getDescription());

		groups.performItemClick(null, 0, 0);
		await(() -> page() instanceof CafeInfoActivity);
		assertEquals("弄堂小馆", text(R.id.tv_cafe_info_header));
		assertTrue(page().findViewById(R.id.segment_surprise).isSelected());
		ListView surprises = (ListView) page().findViewById(R.id.listSurprise);
		await(() -> surprises.getAdapter() != null && surprises.getAdapter().getCount() == 3);
	}
}
