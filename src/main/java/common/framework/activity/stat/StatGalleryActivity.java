/*
 * Adds MobclickAgent resume and pause reports on top of GalleryActivity, each sent after the
 * superclass call.
 */
package common.framework.activity.stat;

import com.mobclick.android.MobclickAgent;

import common.framework.activity.original.GalleryActivity;

/**
 * 
 * 类功能描述： GalleryActivity基类，向友盟统计报告页面的显示与离开
 */
public class StatGalleryActivity extends GalleryActivity {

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
