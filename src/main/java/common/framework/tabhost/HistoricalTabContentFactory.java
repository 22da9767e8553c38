/*
 * Builds each tab's content from activities run inside the tab activity's LocalActivityManager,
 * and keeps a per-tab stack of intents so a tab can open further pages and step back.
 * createTabContent supplies a tab's view, while startActivity and backToPrevious swap the content
 * of the current tab. The custom TabHost calls setTabs on selection so that createTabContent knows
 * whether to reuse the page last shown. Activities are found again by an id string built from the
 * intent, so a matching intent reaches the running instance.
 */
package common.framework.tabhost;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HistoricalTabContentFactory implements android.widget.TabHost.TabContentFactory {
	public static final String TAG = "HistoricalTabContentFactory";
	public static final String FACTORY_CONTROLED = "FACTORY_CONTROLED";
	/** 标识是否切换了tab */
	private boolean tabChanged = true;
	/** 存放意图--缓存使用 */
	private Map<String, Intent> intentMap;
	/** ActivityGroup本地ActivityManager */
	public LocalActivityManager localActivityManager;
	/** 主容器 */
	private TabHost host;
	/** 存放页签当前显示的意图--缓存使用 */
	private Map<String, Intent> tabViewMap;
	/** 存放意图历史栈--缓存页面使用的Activity，提供返回上一个Activity功能 */
	private Map<String, List<Intent>> tabHistoryMap;
	private OnKeyDownListener listener;

	/**
	 * @param intentMap
	 *            : 页签的ID和对应的意图映射
	 * @param act
	 *            ：Activity
	 */
	public HistoricalTabContentFactory(Map<String, Intent> intentMap, TabActivity act) {
		this.intentMap = intentMap;
		this.localActivityManager = act.getLocalActivityManager();
		// The host must be this package's TabHost subclass, or the cast throws ClassCastException.
		this.host = (TabHost) act.getTabHost();
		this.tabViewMap = new HashMap<String, Intent>();
		this.tabHistoryMap = new HashMap<String, List<Intent>>();
	}

	@Override
	public View createTabContent(String tag) {
		View view = null;
		// tabChanged标识跳转时需要重新加载页签
		if (tabChanged) {
			// After a switch, the page last shown in this tab is looked up. If none was recorded,
			// view stays null.
			Window w = getWindowByIntent(tabViewMap.get(tag));
			if (w == null) {
				view = null;
			} else {
				view = w.getDecorView();
			}
		}
		
		/* 第一次加载Tab或者Activity关闭需要重新打开 */
		if (view == null) {
			// Here the tab restarts from its root intent, and its history is reset to that one
			// entry. This also happens whenever tabChanged is false, as when TabHost reselects the
			// current tab.
			Intent i = intentMap.get(tag);
			/* 记录当前页签view */
			tabViewMap.put(tag, i);
			/* clear historical activities */
			clearHistory(tag);
			pushToHistory(tag, i);
			Window w = getWindowByIntent(i);
			view = w.getDecorView();
		}
		return view;
	}

	// 根据一个 Intent 来初始化 Activity 相应的窗口View
	private Window getWindowByIntent(Intent i) {
		Window w = null;
		if (i == null) {
			w = null;
		} else {
			// 该intent用于检测是否已经启动过了
			Intent i1 = (Intent) i.clone();
			// The clone carries the launch flag and the marker extra, leaving the caller's intent
			// untouched for the history stack.
			i1.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			i1.putExtra(FACTORY_CONTROLED, FACTORY_CONTROLED);
			// 根据具体的Intent构造一个Activity的标识
			// !!! 要特别注意 getActIdByIntent的实现 !!!
			String actId = getActIdByIntent(i1);
			// 尝试获得已经启动的Activity实例
			Activity act = localActivityManager.getActivity(actId);
			// A running activity is started again with the intent it already holds, so its
			// existing window is returned.
			if (act != null) {
				// 如果已经启动的话，返回该Activity的根Window
				w = localActivityManager.startActivity(actId, act.getIntent());
			} else {
				// 建立一个新的Activity并封装相应的Window
				w = localActivityManager.startActivity(actId, i1);
				Log.d(TAG, "start activity " + actId + " after get " + getActIdByIntent(i1));
				Log.d(TAG, "Intent i " + i1 );
			}
		}

		return w;
	}

	private void switchContentView(Intent i) {
		String tag = host.getCurrentTabTag();
		// The intent is pushed even when no window comes back, so history can hold an entry that
		// was never shown.
		pushToHistory(tag, i);
		Window w = getWindowByIntent(i);
		if (w != null) {
			FrameLayout contentView = host.getTabContentView();
			View view = w.getDecorView();
			tabViewMap.put(tag, i);
			contentView.removeAllViews();
			contentView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
	}

	/**
	 * Push an Intent to history stack
	 */
	private void pushToHistory(String tag, Intent i) {
		Log.d(TAG, "push intent to history stack " + tag + " intent hash " + i);
		// Index 0 is the top of the stack; the last element is the tab's root intent.
		List<Intent> list = tabHistoryMap.get(tag);
		if (list == null) {
			list = new ArrayList<Intent>();
			tabHistoryMap.put(tag, list);
		}
		// push to the top
		list.add(0, i);
	}

	/**
	 * Pop out an Intent from Stack
	 */
	private Intent popFromHistory(String tag) {
		List<Intent> list = tabHistoryMap.get(tag);
		if (list != null) {
			for(Intent i : list){
				Log.d(TAG, "dump intent list :" + i);
			}
		}
		if (list == null || list.size() < 1) {
			return null;
		} else {
			return list.remove(0);
		}
	}

	/**
	 * To check out if there exists history or not.
	 */
	public boolean hasHistory() {
		String tag = host.getCurrentTabTag();
		List<Intent> list = tabHistoryMap.get(tag);
		// More than one entry means there is a page above the root to return to.
		return list != null && list.size() > 1;
	}

	private void clearHistory(String tag) {
		List<Intent> list = tabHistoryMap.get(tag);
		if (list != null) {
			list.clear();
		}
	}

	public void startActivity(final Intent intent) {
		// Posting delays the swap until the current event finishes. The Handler binds to the
		// calling thread's Looper, so this must run on a thread that has one, such as the UI
		// thread.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				switchContentView(intent);
			}
		});
	}

	public void backToPrevious() {
		// The first pop is the page now shown, whose activity is destroyed. The second is the page
		// to return to, which switchContentView pushes back. History [C, B, A] ends as [B, A] with
		// B shown.
		Intent previous = popFromHistory(host.getCurrentTabTag());
		final Intent i = popFromHistory(host.getCurrentTabTag());
		String actId = previous == null ? null : getActIdByIntent(previous);
		Log.d(TAG, "finish activity " + actId);
		if (actId != null) {
			Activity act = localActivityManager.getActivity(actId);
			Log.d(TAG, "destroy activity " + act);
			localActivityManager.destroyActivity(actId, true);
		}
		Log.d(TAG, "back to intent " + i);
		if (i != null) {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					switchContentView(i);
				}
			});
		}
	}

	public void setTabs(int current, int required) {
		tabChanged = (current != required);
	}

	public interface OnKeyDownListener {
		public boolean onKeyDown(int keyCode, KeyEvent event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A listener must be set first; with none, this throws NullPointerException.
		return listener.onKeyDown(keyCode, event);
	}
	public void setOnKeyDownListener(OnKeyDownListener listener){
		this.listener = listener;
	}
	
	/**
	 * 切换tab后就不能再回退到之前标签，需要销毁所有的标签关联的activity
	 * @param tag
	 */
	public void clearTabActivities(String tag){
		List<Intent> list = this.tabHistoryMap.get(tag);
		String rootIntentId = getActIdByIntent(intentMap.get(tag));
		if(list != null ){
			// Walking from the end keeps the indexes of unvisited entries valid as items are
			// removed. Entries whose id matches the tab's root intent survive, so the root stays.
			for(int j = list.size() - 1; j >= 0; j--){
				Intent i = list.get(j);			
				if(!rootIntentId.equals(getActIdByIntent(i))){
					this.localActivityManager.destroyActivity(getActIdByIntent(i), true);
					list.remove(j);
				}
			}
		}
	}	
	
	/**
	 * Make up an action as a fake name for Activity by intent.
	 */
	private String getActIdByIntent(Intent intent) {
		StringBuilder builder = new StringBuilder(128);
		builder.append("I{");
		builder.append("-act=").append(intent.getAction());
		
		builder.append("-cat=[");
		if (intent.getCategories() != null) {
			Iterator<String> i = intent.getCategories().iterator();
			boolean didone = false;
			while (i.hasNext()) {
				if (didone) {
					builder.append(",");
				}
				didone = true;
				builder.append(i.next());
			}
		}
		builder.append("]");
		builder.append("-dat=").append(intent.getData());
		builder.append("-typ=").append(intent.getType());
		// The component is part of the id only for intents without an action, so explicit intents
		// to different activities get different ids.
		if(intent.getAction() == null && intent.getComponent() != null){
			builder.append("-pkg=").append(intent.getComponent().getPackageName());
			builder.append("-cmp=").append(intent.getComponent().flattenToShortString());
		}else{
			builder.append("-pkg=").append("null");
		}
		// Pages of one kind that differ only in their extras get ids of their own. The extra this
		// factory adds is left out, so the stored intents give the same id as the launched ones.
		Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		extras.remove(FACTORY_CONTROLED);
		builder.append("-ext=").append(extras);
		builder.append("}");
		return builder.toString();
	}
}
