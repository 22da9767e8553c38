// Stand-in for Umeng analytics (com.mobclick.android): no statistics server, each call is only logged under tag "MobclickAgent".
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onEvent(Context context, String event) {
		Log.i(TAG, "onEvent " + event);
	}

	public static void onEvent(Context context, String event, String label) {
		Log.i(TAG, "onEvent " + event + " " + label);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getName());
	}

	public static void onError(Context context) {
		Log.i(TAG, "onError " + context.getClass().getName());
	}

	public static void update(Context context) {
		Log.i(TAG, "update " + context.getClass().getName());
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		Log.i(TAG, "setUpdateOnlyWifi " + onlyWifi);
	}

	/**
	 * Opens no screen and ignores context; the Umeng library shows its feedback activity here.
	 */
	public static void openFeedbackActivity(Context context) {
		Log.i(TAG, "openFeedbackActivity");
	}
}
