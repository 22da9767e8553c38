/*
 * Reports each resume and pause of the activity to MobclickAgent, after the platform's own
 * handling has run.
 */
package common.framework.activity.stat;

import android.app.Activity;

import com.mobclick.android.MobclickAgent;

/**
 * 
 * 类功能描述： Activity基类，向友盟统计报告页面的显示与离开
 */
public class StatActivity extends Activity {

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
