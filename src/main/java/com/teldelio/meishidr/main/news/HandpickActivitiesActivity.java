/*
 * Shows a paged list of items fetched for one tag, fifty per page, with a status line shown both
 * in the empty view and in a list footer. refreshItemList clears the list and fetches the first
 * page, while loadRemnantItemList fetches the next page by appending the stored beginTime to the
 * URL. Each fetch runs on a new worker thread that parses the response into items2 and beginTime
 * and posts a status code to the handler. On the main thread the handler appends items2 to items
 * and refreshes the shared adapter. Scrolling to the end, or selecting or clicking the footer,
 * requests the next page, and tapping a row opens its check-in screen.
 */
package com.teldelio.meishidr.main.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.activity.Activity;
import com.teldelio.meishidr.activity.ActivityAdapter;
import com.teldelio.meishidr.activity.ActivityXmlReader;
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

public class HandpickActivitiesActivity extends AbstractListActivity
{

	/**
	 * The first-page request filters by tag with a page size of 50; the next-page request is this
	 * URL plus url2 and the current beginTime.
	 */
	String url = HttpUrl.GET_LATEST_ITEMS + "?tag=" + Uri.encode("精选") + "&pageSize=50";
	String url2 = "&latest=false&time=";
	View footerView = null;

	/**
	 * Cursor from the last non-empty page, sent as the time parameter for the next page; it stays
	 * null until a page with items and a non-blank BeginTime arrives.
	 */
	private String beginTime = null;
	private List<Activity> items = new ArrayList<Activity>();
	/**
	 * The last page the worker returned; when it is empty there are no further pages, and scroll
	 * loading stops.
	 */
	private List<Activity> items2 = new ArrayList<Activity>();
	private ActivityAdapter adapter = null;

	/**
	 * The most recent loader thread; both the worker and the handler compare against it to discard
	 * results of loads that a newer one has replaced.
	 */
	volatile Thread thread = null;
	/**
	 * Set when a load starts, and cleared only by a code-50 message; after an error code the
	 * scroll listener stays idle, while the footer and the empty text can still start loads.
	 */
	boolean isRefreshing = false;

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			// A message from a loader that a newer load has replaced is dropped.
			if (message.obj != HandpickActivitiesActivity.this.thread)
			{
				return;
			}
			ensureDescription(message.what);
			// Codes -1, -2 and -3 only update the status text above; only code 50 changes the
			// list.
			if (message.what == 50)
			{
				if (HandpickActivitiesActivity.this.items2 == null)
				{
					HandpickActivitiesActivity.this.items2 = new ArrayList<Activity>();
				}
				// An empty page after earlier pages marks the end. For example, if items holds 50
				// rows and the next page is empty, case 99 shows the end-of-data footer; if both
				// are empty, items stays at 0 and case 97 shows the no-activities text.
				if (HandpickActivitiesActivity.this.items2.size() == 0 && HandpickActivitiesActivity.this.items.size() != 0)
				{
					HandpickActivitiesActivity.this.ensureDescription(99);
				}
				else
				{
					HandpickActivitiesActivity.this.items.addAll(HandpickActivitiesActivity.this.items2);
					if (HandpickActivitiesActivity.this.items.size() == 0)
					{
						HandpickActivitiesActivity.this.ensureDescription(97);
					}
				}
				HandpickActivitiesActivity.this.adapter.notifyDataSetChanged();
				HandpickActivitiesActivity.this.isRefreshing = false;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		System.gc();
		try
		{
			Thread.sleep(500);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.news_activities_activity);

		// Inflated before the first ensureDescription call because ensureFooter looks up its views
		// in footerView. The footer is then added before ensureListUi sets the adapter, and
		// ensureListUi must run before refreshItemList, which notifies the adapter it creates.
		footerView = getLayoutInflater().inflate(R.layout.content_widget_listview_footerview, null);

		// 入口
		ensureHeader();

		// 正在加载中
		ensureDescription(100);

		// 下面的布局
		getListView().addFooterView(footerView);

		// 列表
		ensureListUi();

		// 初始化数据
		refreshItemList();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

	}

	@Override
	protected void onStop()
	{
		System.out.println("stop&destroy");
		super.onStop();

	}

	@Override
	protected void onPause()
	{
		System.out.println("pause&destroy");
		super.onPause();
	}

	private void ensureHeader()
	{
		// The header button restarts loading from the first page.
		Button refreshButton = (Button) findViewById(R.id.all_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MobclickAgent.onEvent(HandpickActivitiesActivity.this, "all", "refresh");
				HandpickActivitiesActivity.this.refreshItemList();
			}
		});
	}

	/**
	 * Maps a status code to the texts of the empty view and the footer; only code 100 shows the
	 * progress bars, and every other code hides them.
	 */
	private void ensureDescription(int flag)
	{
		switch (flag)
		{
		case 100:
			ensureEmpty(getString(R.string.loading_data), View.VISIBLE);
			ensureFooter(getString(R.string.loading_data), View.VISIBLE);
			break;
		case 99:
			ensureEmpty(getString(R.string.data_new), View.GONE);
			ensureFooter(getString(R.string.data_end), View.GONE);
			break;
		case 98:
			ensureEmpty(getString(R.string.data_new), View.GONE);
			ensureFooter(getString(R.string.data_new), View.GONE);
			break;
		case 97:
			ensureEmpty(getString(R.string.activity_all_no), View.GONE);
			ensureFooter(getString(R.string.activity_all_no), View.GONE);
			break;
		// Shows beginTime as yyyy-MM-dd HH:mm:ss in the default time zone; beginTime may be left
		// over from an earlier page when the latest page carried no new cursor.
		case 50:
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// beginTime is read as epoch milliseconds. If it is null or not numeric, the
				// no-new-data text is shown.
				String dateText = sdf.format(new Date(Long.parseLong(beginTime)));
				ensureEmpty(dateText, View.GONE);
				ensureFooter(dateText, View.GONE);
			}
			catch (Exception e)
			{
				ensureDescription(98);
			}
			break;
		// -1 means a blank response, -2 means ItemsList or BeginTime was missing, and -3 means an
		// exception while reading them; all three show the same retry text.
		case -1:
			ensureEmpty(getString(R.string.error_net_refresh), View.GONE);
			ensureFooter(getString(R.string.error_net_refresh), View.GONE);
			break;
		case -2:
			ensureEmpty(getString(R.string.error_net_refresh), View.GONE);
			ensureFooter(getString(R.string.error_net_refresh), View.GONE);
			break;
		case -3:
			ensureEmpty(getString(R.string.error_net_refresh), View.GONE);
			ensureFooter(getString(R.string.error_net_refresh), View.GONE);
			break;
		}
	}

	/**
	 * The flag is a View visibility constant and applies to the footer's progress bar only.
	 */
	private void ensureFooter(String text, int flag)
	{
		ProgressBar footerview_progressbar = (ProgressBar) footerView.findViewById(R.id.footerview_progressbar);
		TextView footerview_textview = (TextView) footerView.findViewById(R.id.footerview_textview);
		footerview_progressbar.setVisibility(flag);
		footerview_textview.setText(text);
	}

	/**
	 * Besides setting the text, this makes the empty text start a full refresh when tapped; each
	 * call replaces the previous listener.
	 */
	private void ensureEmpty(String text, int flag)
	{
		ProgressBar empty_processbar = (ProgressBar) findViewById(R.id.empty_processbar);
		TextView empty_textview = (TextView) findViewById(R.id.empty_textview);
		empty_processbar.setVisibility(flag);
		empty_textview.setText(text);
		empty_textview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HandpickActivitiesActivity.this.refreshItemList();
			}
		});
	}

	/**
	 * Clears items and updates the adapter before loading, so the list shows as empty with the
	 * loading text; the new thread also causes any earlier load's result to be discarded.
	 */
	public void refreshItemList()
	{
		this.ensureDescription(100);
		this.isRefreshing = true;
		this.items.clear();
		this.adapter.notifyDataSetChanged();
		loadItemsList(this.url);
	}

	/**
	 * Keeps items, so the handler appends the new page to it; this uses the cursor from the last
	 * non-empty page.
	 */
	private void loadRemnantItemList()
	{
		this.ensureDescription(100);
		this.isRefreshing = true;
		this.loadItemsList(this.url + this.url2 + this.beginTime);
	}

	@SuppressWarnings("unchecked")
	private void loadItemsList(final String urlString)
	{
		// Network work runs off the main thread. items2 and beginTime are written here and read by
		// the handler after the message arrives. A thread that a newer load has replaced drops its
		// result, so a second tap on the footer or refresh never appends a page twice.
		this.thread = new Thread()
		{
			@Override
			public void run()
			{

				// Blocking HTTP GET on the worker thread; the identity check after it drops the
				// result once another load has started.
				String inputString = Http.Get(urlString, true, HandpickActivitiesActivity.this).getResult();
				if (HandpickActivitiesActivity.this.thread != this)
				{
					return;
				}
				Message message = Message.obtain();
				message.obj = this;
				if (!StringFactory.isBlank(inputString))
				{
					Map<String, Object> params = ActivityXmlReader.xmlReader(inputString);
					Object itemsListObj = params.get("ItemsList");
					Object beginTimeObj = params.get("BeginTime");
					// Both keys must be present, otherwise the code is -2.
					if (itemsListObj != null && beginTimeObj != null)
					{
						try
						{
							// items2 is replaced before the BeginTime cast, so a cast failure that
							// leads to -3 still leaves the new list in items2.
							HandpickActivitiesActivity.this.items2 = (List<Activity>) itemsListObj;
							String beginTime2 = (String) beginTimeObj;
							// Both branches post code 50, but only a page with items and a
							// non-blank cursor advances beginTime. For example, a page of 50 items
							// with BeginTime X stores X, so the next URL ends with &time=X; an
							// empty page keeps the old cursor and leaves items2 empty.
							if (!StringFactory.isBlank(beginTime2) && HandpickActivitiesActivity.this.items2.size() != 0)
							{
								message.what = 50;
								HandpickActivitiesActivity.this.beginTime = beginTime2;
							}
							else
							{
								message.what = 50;
							}
						}
						catch (Exception e)
						{
							message.what = -3;
						}
					}
					else
					{
						message.what = -2;
					}
				}
				else
				{
					message.what = -1;
				}

				HandpickActivitiesActivity.this.handler.sendMessage(message);

			}
		};
		this.thread.start();
	}

	public void ensureListUi()
	{
		// listview的滚动加载监听
		getListView().setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// The footer counts as an item, so a total above one means at least one row is
				// present.
				if (totalItemCount > 1)
				{
					// True when the last item, the footer, is on screen.
					if (firstVisibleItem + visibleItemCount == totalItemCount)
					{
						if (!HandpickActivitiesActivity.this.isRefreshing
								&& HandpickActivitiesActivity.this.items2.size() != 0)
						{
							loadRemnantItemList();
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}
		});

		// listview底部的下拉加载更过事件
		getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Selecting the footer with the keys loads the next page and moves the selection
				// back to the row above it.
				if (HandpickActivitiesActivity.this.footerView == view)
				{
					loadRemnantItemList();
					HandpickActivitiesActivity.this.getListView().setSelection(position - 1);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		HandpickActivitiesActivity.this.adapter = new ActivityAdapter(this, items, this.getListView());
		setListAdapter(adapter);
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> view, View v, int position, long id)
			{
				// A position equal to the adapter's count is treated as the footer, so clicking it
				// loads the next page; every other position is a row.
				if (position == getListAdapter().getCount())
				{
					loadRemnantItemList();
				}
				else
				{
					MobclickAgent.onEvent(HandpickActivitiesActivity.this, "all", "click");
					Activity item = (Activity) getListAdapter().getItem(position);
					// Copies the row's fields into a bundle passed as ItemBean, and the data URI
					// carries the check-in id.
					Bundle bundle = new Bundle();
					bundle.putString("id", item.getId());
					bundle.putString("img", item.getImg());
					bundle.putString("type", item.getType());
					bundle.putString("time", item.getTime());
					bundle.putString("foodId", item.getFoodId());
					bundle.putString("foodName", item.getFoodName());
					bundle.putString("userId", item.getUserId());
					bundle.putString("userName", item.getUserName());
					bundle.putString("cafeId", item.getCafeId());
					bundle.putString("cafeName", item.getCafeName());
					bundle.putString("rate", item.getRate());
					bundle.putString("clientName", item.getClientName());
					bundle.putString("description", item.getDescription());
					bundle.putString("userLogo", item.getUserLogo());
					bundle.putString("checkinId", item.getCheckinId());
					bundle.putString("lat", item.getLat());
					bundle.putString("lon", item.getLon());
					bundle.putString("commentCount", item.getCommentCount());
					bundle.putString("likeCount", item.getLikeCount());
					bundle.putString("favoriteCount", item.getFavoriteCount());
					bundle.putString("huodong", item.getHuodong());

					Intent intent = new Intent("android.intent.action.Checkin");
					intent.setData(Uri.parse("msdata://checkin" + item.getCheckinId()));
					intent.putExtra("ItemBean", bundle);
					intent.putExtra("From", "main");
					factory.startActivity(intent);
				}

			}
		});
	}

}
