/*
 * Shows a user's latest activities as a paged list, loading each page over HTTP on a background
 * thread and merging it into the list on the UI thread. refreshItemList clears the list and
 * fetches the first page. loadRemnantItemList fetches the page after beginTime; scrolling to,
 * selecting or clicking the footer row starts it. Each load replaces thread, and handler applies a
 * result only if it came from that thread, appending items2 to items, which the adapter displays
 * directly. isRefreshing stops scroll-triggered loads while a request is pending, and
 * ensureDescription maps a status code to the texts of both the empty view and the footer.
 */
package com.teldelio.meishidr.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.selvarix.meishitai.R;

import common.framework.tabhost.child.AbstractListActivity;
import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UserLatestActivity extends AbstractListActivity {
	/**
	 * The first page URL is url plus the producer id; later pages also append url2 and the current
	 * beginTime.
	 */
	String url = HttpUrl.GET_LATEST_ITEMS + "?producerId=";// 当前页
	String url2 = "&latest=false&time=";// 后面页
	private String latestProducerId = null;
	private String userName = null;
	View footerView = null;
	/**
	 * Paging cursor taken from a response's BeginTime; it is kept only when that response had
	 * items and a non-blank time, and ensureDescription(50) reads it as epoch milliseconds to show
	 * a date.
	 */
	private String beginTime = null;
	/**
	 * items is the adapter's backing list, so clearing or appending to it changes what the list
	 * shows once notifyDataSetChanged runs.
	 */
	private List<Activity> items = new ArrayList<Activity>();// 当前页的信息
	/**
	 * items2 holds the last fetched page; onScroll also reads its size to decide whether another
	 * page may exist.
	 */
	private List<Activity> items2 = new ArrayList<Activity>();// 后面页的信息
	private ActivityAdapter adapter = null;
	/**
	 * Identity of the newest load; both the worker and the handler compare against it to drop
	 * results of replaced loads.
	 */
	volatile Thread thread = null;
	boolean isRefreshing = false;// 刷新标志，防止重复刷新

	// 执行结果返回消息
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// 已被新的加载取代的线程的结果丢弃
			if (message.obj != thread) {
				return;
			}
			// The status code sets the texts first; on success the 50 texts may be replaced just
			// below by 99 or 97.
			ensureDescription(message.what);
			if (message.what == 50) {// 执行成功后
				// 将后面页的数据添加到当前页的数据后，便于adapter的统一处理
				if (items2 == null) {
					items2 = new ArrayList<Activity>();
				}
				// Example: with 20 items shown and an empty page returned, 99 marks the end of
				// data. With no items at all, the empty page is appended, the size stays 0, and 97
				// is shown.
				if (items2.size() == 0 && items.size() != 0) {
					ensureDescription(99);
				} else {
					items.addAll(items2);
					if (items.size() == 0) {
						ensureDescription(97);
					}
				}
				adapter.notifyDataSetChanged();
				// isRefreshing is cleared only here, so after an error code the scroll listener
				// stays idle until a later load succeeds.
				isRefreshing = false;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.listactivity_back);
		// The footer is inflated before any ensureDescription call, since ensureFooter looks up
		// its widgets in it.
		footerView = this.getLayoutInflater().inflate(
				R.layout.content_widget_listview_footerview, null);
		latestProducerId = this.getIntent().getExtras().getString(
				"latestProducerId");
		userName = this.getIntent().getExtras().getString("userName");
		ensureHeader();
		ensureDescription(100);
		// The footer is added before ensureListUi sets the adapter, the order older platform
		// versions require; refreshItemList needs that adapter, so it runs last.
		this.getListView().addFooterView(footerView);
		ensureListUi();
		refreshItemList();
	}

	void ensureHeader() {
		TextView text = (TextView) findViewById(R.id.title);
		text.setText(String.format(getString(R.string.activity_title), userName));
	}

	private void ensureDescription(int e) {
		switch (e) {
		case -3:
			ensureEmpty(getString(R.string.error_net), View.GONE);
			ensureFooter(getString(R.string.error_net), View.GONE);
			break;
		case -2:
			ensureEmpty(getString(R.string.error_net), View.GONE);
			ensureFooter(getString(R.string.error_net), View.GONE);
			break;
		case -1:
			ensureEmpty(getString(R.string.error_net), View.GONE);
			ensureFooter(getString(R.string.error_net), View.GONE);
			break;
		case 50: // 加载成功
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// A null or non-numeric beginTime throws here, and the catch leaves the previous
				// texts unchanged.
				String dateText = sdf.format(new Date(Long.parseLong(beginTime)));
				ensureEmpty(dateText, View.GONE);
				ensureFooter(dateText, View.GONE);
			} catch (Exception e2) {
			}
			break;
		case 98:// 加载新数据
			ensureEmpty(getString(R.string.data_new), View.GONE);
			ensureFooter(getString(R.string.data_new), View.GONE);
			break;
		case 99:// 最新为最后一页
			ensureEmpty(getString(R.string.data_new), View.GONE);
			ensureFooter(getString(R.string.data_end), View.GONE);
			break;
		case 100:// 加载数据
			ensureEmpty(getString(R.string.loading_data), View.VISIBLE);
			ensureFooter(getString(R.string.loading_data), View.VISIBLE);
			break;
		// 加载不到数据：所有被关注用户都没有活动数据
		case 97:
			ensureEmpty(getString(R.string.activity_you_no), View.GONE);
			ensureFooter(getString(R.string.activity_you_no), View.GONE);
		}
	}

	private void ensureFooter(String text, int visible) {
		ProgressBar footerview_progressbar = (ProgressBar) footerView
				.findViewById(R.id.footerview_progressbar);
		TextView footerview_textview = (TextView) footerView
				.findViewById(R.id.footerview_textview);
		footerview_progressbar.setVisibility(visible);
		footerview_textview.setText(text);
	}

	private void ensureEmpty(String text, int visible) {
		ProgressBar empty_processbar = (ProgressBar) findViewById(R.id.empty_processbar);
		TextView empty_textview = (TextView) findViewById(R.id.empty_textview);
		empty_processbar.setVisibility(visible);
		empty_textview.setText(text);
		// Each call registers the listener again, so tapping the empty-view text reloads the first
		// page.
		empty_textview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshItemList();
			}
		});
	}

	// 加载当前页
	public void refreshItemList() {
		ensureDescription(100);
		isRefreshing = true;
		// Clearing items drops all shown rows before the first page arrives, so the merge in
		// handler starts from an empty list.
		items.clear();
		adapter.notifyDataSetChanged();
		loadItemsList(url + latestProducerId);
	}

	// 加载后面页
	private void loadRemnantItemList() {
		ensureDescription(100);
		isRefreshing = true;
		// Example: producer id p and beginTime t give url + "p&latest=false&time=t".
		loadItemsList(url + latestProducerId + url2 + beginTime);
	}

	private void loadItemsList(final String urlString) {
		// The request runs off the UI thread, and the result reaches the UI only through handler.
		// message.what is 50 on success, -3 on a cast failure, -2 when ItemsList or BeginTime is
		// missing, and -1 on an empty response. A thread that a newer load replaced drops its
		// result.
		thread = new Thread() {
			@Override
			public void run() {
				String inputString = Http.Get(urlString, true,
						UserLatestActivity.this).getResult();
				if (thread != this) {
					return;
				}
				Message message = Message.obtain();
				message.obj = this;
				if (!StringFactory.isBlank(inputString)) {
					Map<String, Object> params = ActivityXmlReader
							.xmlReader(inputString);
					Object itemsList = params.get("ItemsList");
					Object beginTimeObject = params.get("BeginTime");
					if (itemsList != null && beginTimeObject != null) {
						try {
							items2 = (List<Activity>) itemsList;
							String beginTime2 = (String) beginTimeObject;
							if (StringFactory.isBlank(beginTime2)
									|| items2.size() == 0) { // 没有更多数据
								message.what = 50;
							} else { // 还有更多数据
								message.what = 50;
								beginTime = beginTime2;
							}
						} catch (Exception e) { // 解析错误
							message.what = -3;
						}
					} else { // 网络异常
						message.what = -2;
					}
				} else { // 开启网络错误
					message.what = -1;
				}
				handler.sendMessage(message);
			}
		};
		thread.start();
	}

	public void ensureListUi() {
		// 滑动底部加载新内容
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the footer, so a count above 1 means at least one data
				// row. The sum equals the total when the last row, the footer, is in view.
				// Example: 20 rows plus the footer give 21, and first visible 15 with 6 visible
				// reaches 21 and loads.
				if (totalItemCount > 1
						&& firstVisibleItem + visibleItemCount == totalItemCount) {
					// 不在刷新状态,防止重复调用
					if (!isRefreshing) {
						// 上次加载有数据时才继续加载后面页
						if (items2.size() != 0) {
							loadRemnantItemList();
						}
					}
				}
			}
		});
		// 添加尾部视图到选择触发器
		getListView().setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View selectedView, int position, long id) {
						if (footerView == selectedView) {
							loadRemnantItemList();
							// The selection moves back to the last data row so the footer does not
							// stay selected.
							getListView().setSelection(position - 1);
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// 初始化 Listview
		adapter = new ActivityAdapter(this, items, getListView());
		setListAdapter(adapter);
		// 加上列表项点击事件监听器: 进入签到详情
		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The footer sits right after the adapter's items, so a position equal to
						// the count is the footer; with 20 items it is position 20.
						if (position == (getListAdapter().getCount())) {
							loadRemnantItemList();
						} else {
							Activity activity = (Activity) getListAdapter()
									.getItem(position);
							// Every field of the clicked activity is copied as a string into the
							// bundle passed as ItemBean to the check-in screen.
							Bundle bundle = new Bundle();
							bundle.putString("id", activity.getId());
							bundle.putString("img", activity.getImg());
							bundle.putString("type", activity.getType());
							bundle.putString("time", activity.getTime());
							bundle.putString("foodId", activity.getFoodId());
							bundle.putString("foodName", activity.getFoodName());
							bundle.putString("userId", activity.getUserId());
							bundle.putString("userName", activity.getUserName());
							bundle.putString("cafeId", activity.getCafeId());
							bundle.putString("cafeName", activity.getCafeName());
							bundle.putString("rate", activity.getRate());
							bundle.putString("clientName", activity.getClientName());
							bundle.putString("description",
									activity.getDescription());
							bundle.putString("userLogo", activity.getUserLogo());
							bundle.putString("checkinId", activity.getCheckinId());
							bundle.putString("lat", activity.getLat());
							bundle.putString("lon", activity.getLon());
							bundle.putString("commentCount",
									activity.getCommentCount());
							bundle.putString("likeCount", activity.getLikeCount());
							bundle.putString("favoriteCount",
									activity.getFavoriteCount());
							bundle.putString("huodong", activity.getHuodong());
							MobclickAgent.onEvent(UserLatestActivity.this,
									"activities", "click");
							Intent intent = new Intent("android.intent.action.Checkin");
							intent.setData(Uri
									.parse("msdata://checkin"
											+ activity.getCheckinId()));
							intent.putExtra("ItemBean", bundle);
							intent.putExtra("From", "useractivity");
							factory.startActivity(intent);
						}
					}
				});
	}
}
