/*
 * Exercises LocationService under Robolectric in two ways. The first test starts MainActivity,
 * takes the service intent it started, runs LocationService with that intent and simulates a fix.
 * It then checks that the fix is stored as the default latitude and longitude, and that the photo
 * screen passes it to its cafe picker. The second test installs a LocationManager shadow that
 * rejects GPS, turns the network provider off and expects the location_noauto toast.
 */
package com.teldelio.meishidr.main;

import static host.Ui.idle;
import static host.Ui.nextStartedForResult;
import static host.Ui.simulateLocationFix;
import static host.Ui.startMainActivity;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.main.photo.PhotoActivity;
import com.teldelio.meishidr.main.photo.PhotoActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import common.location.LocationFactory;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	@Test
	public void locationFixBecomesTheDefaultLocationOfThePhotoScreen() throws Exception {
		// prepare sets a default location of 31.2304/121.4737, so the wait below passes only once
		// the simulated fix has overwritten it.
		Application app = PhotoActivityTest.prepare();
		startMainActivity();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
		// The service is built from the exact intent MainActivity started and is started with
		// startId 1, so it has registered for updates before the fix arrives.
		Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
		simulateLocationFix(app, 30.2741, 120.1551);
		// The fix may be stored off the test thread, hence the wait; the stored value must be the
		// exact string "30.2741", not a reformatted double.
		waitFor(() -> "30.2741".equals(LocationFactory.getDefaultLat(app)));
		assertEquals("120.1551", LocationFactory.getDefaultLon(app));

		// 照片页按这个位置找附近的餐厅
		Activity photo = Robolectric.buildActivity(PhotoActivity.class, PhotoActivityTest.uploadButton()).setup().get();
		// Clicking the cafe row starts the picker for result, and the picker intent's lat extra
		// shows which default the photo screen read.
		photo.findViewById(R.id.cafe_layout).performClick();
		assertEquals("30.2741", nextStartedForResult(photo).intent.getStringExtra("lat"));
	}

	// 没有 GPS 的手机：请求 GPS 定位时系统抛 IllegalArgumentException
	@Implements(LocationManager.class)
	public static class ShadowNoGpsLocationManager extends ShadowLocationManager {
		@Implementation
		protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
			// Only GPS requests throw; any other provider falls through to the normal shadow, so a
			// network registration still succeeds.
			if (LocationManager.GPS_PROVIDER.equals(provider)) throw new IllegalArgumentException("provider \"gps\" does not exist");
			super.requestLocationUpdates(provider, minTime, minDistance, listener);
		}
	}

	@Test
	@Config(shadows = ShadowNoGpsLocationManager.class)
	public void networkLocationTurnedOffOnAPhoneWithoutGpsSaysSo() {
		Application app = RuntimeEnvironment.getApplication();
		// No intent is passed, and the @Config shadow makes the service's GPS request throw, so
		// the service has to go on without GPS.
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Runs the queued main-looper work so that the provider-disabled callback and its toast
		// are processed before the assertion.
		idle();
		assertEquals(app.getString(R.string.location_noauto), ShadowToast.getTextOfLatestToast());
	}
}
