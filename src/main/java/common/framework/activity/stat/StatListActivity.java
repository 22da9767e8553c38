/*
 * Reports each resume and pause to MobclickAgent while keeping all of ListActivity's behaviour.
 */
package common.framework.activity.stat;

import android.app.ListActivity;

import com.mobclick.android.MobclickAgent;

/**
 * 
 * 类功能描述： ListActivity基类，向友盟统计报告页面的显示与离开
 */
public class StatListActivity extends ListActivity {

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
