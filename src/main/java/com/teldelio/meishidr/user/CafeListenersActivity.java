/*
 * Shows the users who follow one cafe, as a list that is fetched over HTTP one page at a time.
 * onCreate reads cafeId and cafeName from the intent extras, builds the list with a footer row and
 * starts the first load. Each load runs on a new background thread that parses the XML reply into
 * items2 and posts a status code to handler, which appends the page to items on the UI thread. The
 * same numeric codes drive ensureDescription, which writes the status into both the empty view and
 * the footer. Scrolling to the end, selecting the footer or clicking its row requests the page
 * after pageNo.
 */
package com.teldelio.meishidr.user;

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
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.selvarix.meishitai.R;

import common.framework.ToastFactory;
import common.framework.tabhost.child.AbstractListActivity;
import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CafeListenersActivity extends AbstractListActivity {
	/**
	 * Base address; each request appends the cafe id and, when paging, the page query.
	 */
	String url = HttpUrl.CAFE_FOLLOWED;
	String url2 = "?pageNo=";
	/**
	 * Page number the server last returned with a non-empty page; the next "load more" asks for
	 * pageNo + 1.
	 */
	int pageNo = 0;
	private String cafeId = null;
	private String cafeName = null;
	View footerView = null;
	private List<FollowUser> items = new ArrayList<FollowUser>();
	/**
	 * Holds only the latest reply's users; when it is empty, the handler reports end of data and
	 * scroll paging stops.
	 */
	private List<FollowUser> items2 = new ArrayList<FollowUser>();
	private UsersAdapter adapter = null;
	/**
	 * The current loader; replies and messages tagged with any other thread are dropped.
	 */
	volatile Thread thread = null;
	/**
	 * True while a request is pending, so the scroll listener does not start repeat loads; only a
	 * code-50 message clears it.
	 */
	boolean isRefreshing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.listactivity_back);
		footerView = getLayoutInflater().inflate(R.layout.content_widget_listview_footerview, null);
		cafeId = getIntent().getExtras().getString("cafeId");
		cafeName = getIntent().getExtras().getString("cafeName");
		ensureHeader();
		ensureDescription(100);
		// The footer is added before ensureListUi sets the adapter, as older Android list views
		// require.
		getListView().addFooterView(footerView);
		ensureListUi();
		refreshItemList();

	}

	void ensureHeader() {
		TextView text = (TextView) findViewById(R.id.title);
		text.setText(String.format(getString(R.string.followed_title), cafeName));
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// 被替换的读取线程在替换前发出的消息也丢弃
			if (message.obj != thread)
				return;
			ensureDescription(message.what);
			// Code 50 means a page was parsed; other codes only change the status text. Example:
			// the list already holds 20 users and the reply has none, so code 99 shows end of data
			// and nothing is appended.
			if (message.what == 50) {
								
				if (items2 == null)
					items2 = new ArrayList<FollowUser>();

				if (items2.size() == 0 && items.size() != 0)
					ensureDescription(99);
				else {
					items.addAll(items2);
					if (items.size() == 0)
						ensureDescription(97);
				}
				adapter.notifyDataSetChanged();
				isRefreshing = false;
			}
		}
	};

	/**
	 * Code 100 shows both spinners and every other code hides them; an unlisted code leaves the
	 * views unchanged.
	 */
	private void ensureDescription(int flag) {
		switch (flag) {
		// Load Data Page
		case 50:
			ensureEmpty(String.format(getString(R.string.data_page), pageNo), View.GONE);
			ensureFooter(String.format(getString(R.string.data_page), pageNo), View.GONE);
			break;
		// Loading
		case 100:
			ensureEmpty(getString(R.string.loading_data), View.VISIBLE);
			ensureFooter(getString(R.string.loading_data), View.VISIBLE);
			break;

		// 配置:没有关注的美食
		case 97:
			ensureEmpty(getString(R.string.followed_cafe_no), View.GONE);
			ensureFooter(getString(R.string.followed_cafe_no), View.GONE);
			break;
		// No New Data
		case 98:
			ensureEmpty(getString(R.string.data_new), View.GONE);
			ensureFooter(getString(R.string.data_new), View.GONE);

			break;

		// End Data
		case 99:
			ensureEmpty(getString(R.string.data_new), View.GONE);
			ensureFooter(getString(R.string.data_end), View.GONE);
			break;

		// Net Error
		case -1:
			ensureEmpty(getString(R.string.error_net_refresh), View.GONE);
			ensureFooter(getString(R.string.error_net_refresh), View.GONE);
			break;
		// Data Error
		case -2:
			ensureEmpty(getString(R.string.error_net_refresh), View.GONE);
			ensureFooter(getString(R.string.error_net_refresh), View.GONE);
			break;
		// Error
		case -3:
			ensureEmpty(getString(R.string.error_net_refresh), View.GONE);
			ensureFooter(getString(R.string.error_net_refresh), View.GONE);
			break;
		}
	}

	private void ensureFooter(String text, int visibility) {
		final ProgressBar footerview_progressbar = (ProgressBar) footerView.findViewById(R.id.footerview_progressbar);
		final TextView footerview_textview = (TextView) footerView.findViewById(R.id.footerview_textview);
		footerview_progressbar.setVisibility(visibility);
		footerview_textview.setText(text);
	}

	/**
	 * Each call rebinds the click listener, so tapping the empty-view text always restarts a full
	 * refresh.
	 */
	private void ensureEmpty(String text, int visibility) {
		final ProgressBar empty_processbar = (ProgressBar) findViewById(R.id.empty_processbar);
		final TextView empty_textview = (TextView) findViewById(R.id.empty_textview);
		empty_processbar.setVisibility(visibility);
		empty_textview.setText(text);

		empty_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 刷新
				refreshItemList();
			}
		});
	}

	/**
	 * Restarts from the first page: it clears the shown items before the request so that the empty
	 * view shows loading, and the URL carries no page parameter.
	 */
	public void refreshItemList() {
		ensureDescription(100);
		isRefreshing = true;
		items.clear();
		adapter.notifyDataSetChanged();
		
		String url_use = url;
		url_use += cafeId;
		
		loadItemsList(url_use);
	}

	private void loadRemnantItemList() {
		ensureDescription(100);
		isRefreshing = true;
		String url_use = url;
		
		url_use += cafeId;
		url_use += url2;
		// Example: after a reply with pageNo "2", this requests CAFE_FOLLOWED + cafeId +
		// "?pageNo=3".
		url_use += (pageNo + 1); // 页数加1
		loadItemsList(url_use);
	}

	private void loadItemsList(final String urlString) {
		try {
			// The identity checks below discard the old loader's result whether or not the
			// interrupt stops its request.
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
		} catch (Exception e) {
		}

		thread = new Thread() {
			@Override
			public void run() {
				// Runs off the UI thread; the reply is parsed here and only a status code is sent
				// to the UI thread.
				String inputString = Http.Get(urlString, true, CafeListenersActivity.this).getResult();
				// 已被新的读取替换：丢弃结果
				if (thread != this)
					return;
				Message message = Message.obtain();
				message.obj = this;
				if (!StringFactory.isBlank(inputString)) {
					Map<String, Object> params = FollowUserXmlReader.xmlReader(inputString);
					Object itemsObject = params.get("ItemsList");
					Object pageNoObject = params.get("pageNo");
					// The reader leaves these null when parsing failed before the root attributes
					// were read, which gives code -2.
					if (itemsObject == null || pageNoObject == null)
						message.what = -2;
					else
						try {
							items2 = (List<FollowUser>) itemsObject;
							String pageNo2 = (String) pageNoObject;
							// Both branches report 50; pageNo advances only when the page has
							// items and a page number, so an empty page keeps the last number.
							if (StringFactory.isBlank(pageNo2) || items2.size() == 0)
								message.what = 50;
							else {
								message.what = 50;
								pageNo = Integer.valueOf(pageNo2);
							}

						} catch (Exception e) {
							message.what = -3;
						}
				} else
					message.what = -1;
				handler.sendMessage(message);
			}
		};

		this.thread.start();
	}

	public void ensureListUi() {
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page when the last row, counting the footer, is visible, no load
				// is pending and the last page was not empty.
				if (totalItemCount > 1 // 没有数据的时候也会有一个FooterView

						&& firstVisibleItem + visibleItemCount == totalItemCount

						&& !isRefreshing && items2.size() != 0)

					loadRemnantItemList();
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (footerView == view) {
					loadRemnantItemList();
					// Moves the selection back to the row above the footer.
					getListView().setSelection(position - 1);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		adapter = new UsersAdapter(this, items, getListView());
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> view, View v, int position, long id) {
				// A position equal to the adapter's count is treated as the footer row just after
				// the last item.
				if (position == getListAdapter().getCount()) {
					loadRemnantItemList();
				} else {
					String userId = items.get(position).getId();
					String userName = items.get(position).getName();		
					if (StringFactory.isBlank(userId))
						ToastFactory.Toast(R.string.error_net, CafeListenersActivity.this);
					else {
						Account ab = AccountFactory.getAccountBean(CafeListenersActivity.this);
						// Shows a toast instead of opening a profile when the logged-in account's
						// id matches the clicked user.
						if (ab.hasLogged() && userId.equals(ab.getUserId()))
							ToastFactory.Toast(R.string.yourself, CafeListenersActivity.this);
						else {
							MobclickAgent.onEvent(CafeListenersActivity.this, "cafefollowed", "click");
							Bundle b = new Bundle();
							b.putString("id", userId);
							b.putString("name", userName);
							b.putString("From", "users");
							// Opens the user screen through an action string and a msdata URI that
							// carries the user id; id, name and source go in the "PeopleBean"
							// bundle.
							Intent intent = new Intent("android.intent.action.User");
							intent.setData(Uri.parse("msdata://user" + userId));
							intent.putExtra("PeopleBean", b);
							factory.startActivity(intent);
						}
					}
				}
			}
		});
	}
}
