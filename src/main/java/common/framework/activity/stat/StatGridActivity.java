/*
 * Adds MobclickAgent resume and pause reports on top of GridActivity, leaving its grid setup
 * unchanged.
 */
package common.framework.activity.stat;

import com.mobclick.android.MobclickAgent;

import common.framework.activity.original.GridActivity;

/**
 * 
 * 类功能描述： GridActivity基类，向友盟统计报告页面的显示与离开
 */
public class StatGridActivity extends GridActivity {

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
