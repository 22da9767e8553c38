// Stand-in for the ad-exchange SDK (com.solsalio): no recommendation data exists, so addView only logs and shows nothing.
package com.solsalio.View;

import android.app.Activity;
import android.util.Log;

public class ExchangeViewManager {
	public void addView(Activity activity, int type) {
		Log.i("ExchangeViewManager", "addView " + type);
	}
}
