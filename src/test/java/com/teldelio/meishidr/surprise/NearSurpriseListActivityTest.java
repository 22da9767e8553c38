/*
 * Tests the district tab's nearby-surprise flow and the distance that SurpriseInfo.getSuprises
 * computes. The first test fakes a location fix, refreshes and searches, then follows the tip to
 * the surprise groups list and on to the cafe page with its surprises segment selected. The second
 * calls getSuprises directly with centres on the equator and in the south and checks the first
 * result's distance.
 */
package com.teldelio.meishidr.surprise;

import static host.Ui.currentPage;
import static host.Ui.openTab;
import static host.Ui.simulateLocationFix;
import static host.Ui.startMainActivity;
import static host.Ui.text;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.selvarix.meishitai.R;
import com.teldelio.meishidr.cafe.CafeInfoActivity;
import com.teldelio.meishidr.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class NearSurpriseListActivityTest {
	private MainActivity main;

	@Before
	public void launch() throws Exception {
		Host.resetServerAndPrepare();
		main = startMainActivity();
		openTab(main, R.id.district);
	}

	@Test
	public void tipListsTheSurpriseGroupsAndARowOpensTheCafeOnItsSurprises() throws Exception {
		// 在弄堂小馆定位，刷新后点“搜索附近”
		Activity district = currentPage(main);
		// Fix given as latitude and longitude in degrees.
		simulateLocationFix(district, 31.2304, 121.4737);
		district.findViewById(R.id.refresh).performClick();
		district.findViewById(R.id.getdata).performClick();
		// The tip is has_surprise formatted with the count 2.
		waitFor(() -> String.format(main.getString(R.string.has_surprise), 2).equals(text(district, R.id.tvTip)));

		district.findViewById(R.id.rlSurpriseTip).performClick();
		waitFor(() -> currentPage(main) instanceof NearSurpriseListActivity);
		ListView groups = (ListView) currentPage(main).findViewById(R.id.lsSurprise);
		assertEquals(3, groups.getAdapter().getCount());
		assertEquals("签到生煎包即可获得免费饮料一杯", ((SurpriseBean) groups.getAdapter().getItem(0)).getDescription());

		groups.performItemClick(null, 0, 0);
		waitFor(() -> currentPage(main) instanceof CafeInfoActivity);
		Activity cafe = currentPage(main);
		assertEquals("弄堂小馆", text(cafe, R.id.tv_cafe_info_header));
		// The cafe page opens on its surprises segment.
		assertTrue(cafe.findViewById(R.id.segment_surprise).isSelected());
		ListView surprises = (ListView) cafe.findViewById(R.id.listSurprise);
		// The cafe's surprise list loads asynchronously, so its adapter may be null at first.
		waitFor(() -> surprises.getAdapter() != null && surprises.getAdapter().getCount() == 3);
	}

	@Test
	public void distanceFromACentreOnTheEquatorOrInTheSouthIsTheArcAlongTheMeridian() {
		// 弄堂小馆在北纬 31.2304 度，中心点与它同经度，一度约 111319 米
		for (int latE6 : new int[] { 0, -10000000 }) {
			List<SurpriseBean> list = (List<SurpriseBean>) new SurpriseInfo(main)
					.getSuprises("31", "32", "121", "122", new GeoPoint(latE6, 121473700)).get("list");
			// Expected distance is the latitude difference times about 111319 m per degree, within
			// 1000 m; for latE6 0 that is 31.2304 × 111319 ≈ 3,476,537 m, for -10000000 it is
			// 41.2304 × 111319 ≈ 4,589,727 m.
			assertEquals((31.2304 - latE6 / 1E6) * 111319, Double.parseDouble(list.get(0).getDistance()), 1000);
		}
	}
}
