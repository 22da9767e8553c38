/*
 * Gives MapActivity subclasses MobclickAgent resume and pause reports, plus a default for
 * isRouteDisplayed, which MapActivity requires every subclass to provide.
 */
package common.framework.activity.stat;

import com.google.android.maps.MapActivity;
import com.mobclick.android.MobclickAgent;

/**
 * 
 * 类功能描述： MapActivity基类，向友盟统计报告页面的显示与离开
 */
public class StatMapActivity extends MapActivity {
	// 默认不显示路线，子类可覆盖
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
