// Stand-in for the ad-exchange SDK (com.solsalio): looks resource ids up by name in the app's R.
package com.solsalio.Public;

public class ResourceLookup {
	// 没有该动画资源时返回 0
	public static int getAnimId(String name) {
		try {
			return Class.forName("com.selvarix.meishitai.R$anim").getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
