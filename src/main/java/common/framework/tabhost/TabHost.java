/*
 * Extends the platform tab host so each switch goes through HistoricalTabContentFactory. It reads
 * the base class's private current-tab index and spec list by reflection, and resets tab contents
 * to the factory. Without a factory, or if the fields cannot be found, it behaves like the base
 * class.
 */
package common.framework.tabhost;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TabHost extends android.widget.TabHost {

	public static final String TAG = "TabHost";

	private List<TabSpec> specs = new ArrayList<TabSpec>();

	private Field currentTab;

	private Field tabSpecs;

	private HistoricalTabContentFactory factory;

	public TabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFieldAccess();
	}

	public TabHost(Context context) {
		super(context);
		initFieldAccess();
	}

	public void setFactory(HistoricalTabContentFactory factory) {
		this.factory = factory;

		getTabWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
	}

	// 点击Tab切换的时候调用此方法
	// 可能出现当前页面被销毁的情况，需要重新加载
	@Override
	public void setCurrentTab(int index) {
		int mCurrentTab = getCurrentTab();
		if (tabSpecs != null && factory != null) {
			try {
				List<TabSpec> mTabSpecs = (List<TabSpec>) tabSpecs.get(this);
				TabSpec specs = mTabSpecs.get(index);
				// Tells the factory whether the selection is changing, before any content is
				// rebuilt.
				this.factory.setTabs(mCurrentTab, index);

				if (mCurrentTab == index) {
					// Reselecting a tab that has pages above its root drops those pages and
					// reloads the tab from its root. Setting -1 makes the base call below see no
					// current tab.
					if (this.factory.hasHistory()) {
						FrameLayout contentView = this.getTabContentView();

						// To remove the former view.
						contentView.removeAllViews();
						// clear tab last activities when retry again
						// destroy view and recreate its content
						factory.clearTabActivities(this.getCurrentTabTag());
						specs.setContent(this.factory);
						currentTab.setInt(this, -1);
					}

				} else{
					 // -1 marks no current tab, so there is no old content to detach.
					 if (mCurrentTab != -1) {
						 TabSpec specs1 = mTabSpecs.get(mCurrentTab);
						// To remove the former tab content as well as saving
						// history data.
						currentTab.setInt(this, -1);
						FrameLayout contentView = this.getTabContentView();
						contentView.removeAllViews();
						// The tab being left is handed back to the factory, so returning to it
						// calls createTabContent. With tabChanged set, that call reuses the page
						// last shown there.
						specs1.setContent(this.factory);
					}
				}

			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
		}

		super.setCurrentTab(index);
	}

	@Override
	public void addTab(TabSpec tabSpec) {
		specs.add(tabSpec);
		super.addTab(tabSpec);
	}

	// 获取父类的私有属性
	private void initFieldAccess() {
		if (tabSpecs == null) {
			try {
				Class<android.widget.TabHost> clazz = android.widget.TabHost.class;
				currentTab = clazz.getDeclaredField("mCurrentTab");
				tabSpecs = clazz.getDeclaredField("mTabSpecs");

				currentTab.setAccessible(true);
				tabSpecs.setAccessible(true);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
}
