/*
 * Starts every activity the manifest declares with one shared set of extras and checks that each
 * one shows a layout. It then checks that the back key finishes tab pages when no tab factory is
 * registered. extras builds the full set of keys that any page reads, and each test prepares Host
 * before building activities.
 */
package com.teldelio.meishidr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.teldelio.meishidr.main.ItemMapActivity;
import com.teldelio.meishidr.main.profile.ProfileActivity;
import com.teldelio.meishidr.medal.MedalsActivity;
import com.teldelio.meishidr.surprise.MySurpriseBean;
import com.teldelio.meishidr.user.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import common.framework.tabhost.Register;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

	/** 调用方放进意图的各项（每个页面只取自己用的）。 */
	private static Bundle extras(String base) {
		Bundle b = new Bundle();
		// Id-like keys all get "1a", and name-like keys get a short Chinese test string.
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
		// The copy is taken before the nested bundles are added, so PeopleBean and ItemBean hold
		// only the flat keys, not each other.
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
		msb.setCompleteFoods("1,测试," + base + "/a.jpg,2011-05-01 12:00:00");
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
			// Each activity gets a fresh Intent, because the filter loop below may set an action
			// and data on it.
			Intent intent = new Intent().putExtras(extras(base));
			for (IntentFilter filter : shadowOf(pm).getIntentFiltersForActivity(new ComponentName(pkg, info.name))) {
				// For a filter on the msdata scheme, the test also checks that the platform
				// resolves a matching intent back to this same activity, using the filter's first
				// action.
				if (filter.hasDataScheme("msdata")) {
					intent.setAction(filter.getAction(0)).setData(Uri.parse("msdata://test"));
					assertEquals(info.name, pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
				}
			}
			// setup runs create, start and resume, so a page that throws while loading fails the
			// test with its own exception.
			Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
			// android.R.id.content is the frame that setContentView fills; having no children
			// means the page set no layout.
			ViewGroup content = activity.findViewById(android.R.id.content);
			// ProfileInfoActivity 和 ProfileChangePasswordActivity 本身没有界面
			assertEquals(info.name, !info.name.matches(".*Profile(Info|ChangePassword)Activity"), content.getChildCount() > 0);
		}
	}

	@Test
	public void withNoTabFactoryBackFinishesATabPageStartedFromItsIntent() throws Exception {
		String base = Host.server().baseUrl();
		Host.prepare();
		// 首页没有注册页签工厂：页签页面（四种基类）按返回键时走平台默认，结束本页
		Register.getInstance().register("TAB", null);
		// These four pages are checked directly. Each gets a back key down and up, and must then
		// be finishing.
		for (Class<? extends Activity> c : List.of(ProfileActivity.class, UserInfoActivity.class, MedalsActivity.class, ItemMapActivity.class)) {
			Activity activity = Robolectric.buildActivity(c, new Intent().putExtras(extras(base))).setup().get();
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			// The class name is used as the failure message, so a failing page is named in the
			// report.
			assertTrue(c.getName(), activity.isFinishing());
		}
	}
}
