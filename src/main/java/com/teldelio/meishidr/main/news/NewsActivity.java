/*
 * Hosts three list screens as tabs of one tab host: all items, the handpicked list under the
 * samecity tag, and followed items. Three text views serve as the tab bar; each one switches the
 * tab by index and marks itself as selected. Requests that a child starts for a result are issued
 * from this activity, and every result is handed to the activity under the focused tag.
 */
package com.teldelio.meishidr.main.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.selvarix.meishitai.R;

import common.framework.activity.stat.StatTabActivity;

public class NewsActivity extends StatTabActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.news_activity);

		initTabHost();

		Log.i("news pid", android.os.Process.myPid()+"");
		
	}

	/**
	 * Tabs are added in the order all, samecity, focused, which gives the indices 0, 1 and 2 that
	 * ensureSegment uses.
	 */
	private void initTabHost()
	{
		addAllNewsActivity();
		addCityNewsActivity();
		addFocusedNewsActivity();
		ensureSegment();
	}

	private void addAllNewsActivity()
	{
		Intent intentAllNewsActivity = new Intent(this, AllActivitiesActivity.class);

		getTabHost().addTab(
				getTabHost().newTabSpec("all").setIndicator(getString(R.string.all)).setContent(intentAllNewsActivity));
	}
	
	/**
	 * 本页嵌在主页签里，自己的令牌收不到结果：子页面（关注页的登录）的请求改由本页经主页签发出，
	 * 结果回到本页后再交给关注页。
	 */
	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options)
	{
		startActivityForResult(intent, requestCode, options);
	}

	/**
	 * Forwards every result to the activity found under the focused tag in the local activity
	 * manager, whatever its request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		((FocusedActivitiesActivity) getLocalActivityManager().getActivity("focused")).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		System.gc();
		super.onDestroy();
	}

	private void addCityNewsActivity()
	{
		// The samecity tab hosts HandpickActivitiesActivity.
		Intent intentCityNewsActivity = new Intent(this, HandpickActivitiesActivity.class);

		getTabHost().addTab(
				getTabHost().newTabSpec("samecity").setIndicator(getString(R.string.samecity))
						.setContent(intentCityNewsActivity));
	}

	private void addFocusedNewsActivity()
	{
		Intent intentFocusedNewsActivity = new Intent(this, FocusedActivitiesActivity.class);
		getTabHost().addTab(
				getTabHost().newTabSpec("focused").setIndicator(getString(R.string.focused))
						.setContent(intentFocusedNewsActivity));
	}

	/**
	 * Selection state is set by hand, so each listener clears the other two; the all segment
	 * starts selected to match the host's first tab.
	 */
	private void ensureSegment()
	{
		final TextView all = (TextView) findViewById(R.id.all);
		final TextView samecity = (TextView) findViewById(R.id.samecity);
		final TextView focused = (TextView) findViewById(R.id.focused);
		all.setSelected(true);
		samecity.setSelected(false);
		focused.setSelected(false);
		all.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MobclickAgent.onEvent(NewsActivity.this, "news", "all");
				NewsActivity.this.getTabHost().setCurrentTab(0);
				all.setSelected(true);
				samecity.setSelected(false);
				focused.setSelected(false);
			}
		});
		samecity.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MobclickAgent.onEvent(NewsActivity.this, "news", "samecity");
				NewsActivity.this.getTabHost().setCurrentTab(1);
				all.setSelected(false);
				samecity.setSelected(true);
				focused.setSelected(false);
			}
		});
		focused.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MobclickAgent.onEvent(NewsActivity.this, "news", "focused");
				NewsActivity.this.getTabHost().setCurrentTab(2);
				all.setSelected(false);
				samecity.setSelected(false);
				focused.setSelected(true);
			}
		});
	}
}
