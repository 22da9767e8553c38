// Stand-in for the ad-exchange SDK (com.solsalio): there is no ad server, so every request answers 0 (no data) on the main thread.
package com.solsalio.Controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ExchangeDataService {
	public static void requestDataAsyn(Context context, final ExchangeDataRequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.dataReceived(0);
			}
		});
	}
}
