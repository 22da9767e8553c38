package com.teldelio.meishidr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.teldelio.meishidr.surprise.MySurpriseBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

	/** 调用方放进意图的各项（每个页面只取自己用的）。 */
	private static Bundle extras(String base) {
		Bundle b = new Bundle();
		for (String key : new String[] { "id", "userId", "otherUserId", "cafeId", "checkinId", "foodId", "latestProducerId" }) {
			b.putString(key, "1a");
		}
		for (String key : new String[] { "name", "userName", "cafeName", "foodName", "tag", "tip", "description" }) {
			b.putString(key, "测试");
		}
		b.putString("lat", "39.9");
		b.putString("lon", "116.4");
		b.putString("From", "main");
		b.putString("huodong", "");
		b.putString("type", "sina");
		b.putString("img", base + "/a.jpg");
		b.putString("medalsXmlString", "");
		Bundle bean = new Bundle(b);
		b.putBundle("PeopleBean", bean);
		b.putBundle("ItemBean", bean);
		b.putSerializable("data", new ArrayList<Object>());
		MySurpriseBean msb = new MySurpriseBean();
		msb.setId("1a");
		msb.setCafeName("测试");
		msb.setDescription("测试");
		msb.setStatus("0");
		msb.setAuth("1");
		msb.setCompleteCount("1");
		msb.setComleteFood("1,测试," + base + "/a.jpg,2011-05-01 12:00:00");
		b.putSerializable("msb", msb);
		return b;
	}

	@Test
	public void everyDeclaredActivityStartsFromItsIntentWithItsLayout() throws Exception {
		String base = Host.server().baseUrl();
		Host.prepare();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		for (ActivityInfo info : pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
			Intent intent = new Intent().putExtras(extras(base));
			for (IntentFilter filter : shadowOf(pm).getIntentFiltersForActivity(new ComponentName(pkg, info.name))) {
				if (filter.hasDataScheme("msdata")) {
					intent.setAction(filter.getAction(0)).setData(Uri.parse("msdata://test"));
					assertEquals(info.name, pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
				}
			}
			Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
			ViewGroup content = activity.findViewById(android.R.id.content);
			// ProfileInfoActivity 和 ProfileChangePasswordActivity 本身没有界面
			assertEquals(info.name, !info.name.matches(".*Profile(Info|ChangePassword)Activity"), content.getChildCount() > 0);
		}
	}
}
