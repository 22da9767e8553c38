/*
 * Shows a paged list of event messages fetched over HTTP and lets the user open or delete them.
 * Each load runs on a background thread that parses the XML reply into items2 and pageNo, then
 * sends a status code to handler. The handler updates the empty and footer texts through
 * ensureDescription and appends items2 to items, the list the adapter reads. Deletions post to the
 * server on their own threads and, on success, replace the contents of items with the entries kept
 * in items3. Only the most recently started loader's result is applied, and isRefreshing blocks
 * scroll-triggered loads while one is pending.
 */
package com.teldelio.meishidr.event;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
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

public class EventsActivity extends AbstractListActivity {

	final String TAG = "EventsActivity";

	String url = HttpUrl.GET_EVENT;

	/**
	 * Query suffix for follow-up pages; loadRemnantItemList appends pageNo + 1 after it.
	 */
	String url2 = "?pageNo=";
	/**
	 * Last page number the server reported; it stays 0 until a non-empty page with a non-blank
	 * pageNo arrives, so the first "next page" request would then ask for page 1.
	 */
	int pageNo = 0;
	/**
	 * Footer row at the end of the list; its progress bar and text mirror the empty view's status.
	 */
	View footerView = null;

	// 数据容器
	private List<EventInfo> items = new ArrayList<EventInfo>();
	/**
	 * Most recently received page; the scroll listener asks for more only while it is non-empty.
	 */
	private List<EventInfo> items2 = new ArrayList<EventInfo>();
	/**
	 * Entries kept by a delete; the "Delete" message copies them into items and then empties this
	 * list.
	 */
	private List<EventInfo> items3 = new ArrayList<EventInfo>();

	// 列表适配器
	private EventsAdapter adapter = null;
	// 数据读取进程
	volatile Thread thread = null;
	// 刷新
	boolean isRefreshing = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(null);
		this.setContentView(R.layout.listactivity_back);

		// Must come before ensureDescription, which writes into this footer's progress bar and
		// text.
		footerView = this.getLayoutInflater().inflate(R.layout.content_widget_listview_footerview, null);

		this.ensureHeader();
		this.ensureDescription(100);

		getListView().addFooterView(footerView);

		// ensureListUi creates the adapter that refreshItemList notifies, so it has to run first.
		this.ensureListUi();
		this.refreshItemList();
	}

	void ensureHeader() {
		final TextView title = (TextView) this.findViewById(R.id.title);
		title.setText("新消息");
	}

	/**
	 * Maps a status code to the text and spinner visibility of both the empty view and the footer:
	 * -1 blank reply, -2 reply without ItemsList or pageNo, -3 cast or number failure, 50 page
	 * loaded (text shows pageNo), 97 no events, 99 no further pages, 100 loading with spinners
	 * shown; any other code changes nothing.
	 */
	private void ensureDescription(int flag) {
		switch (flag) {
		case -1:
			this.ensureEmpty(this.getString(R.string.error_net_refresh), View.GONE);
			this.ensureFooter(this.getString(R.string.error_net_refresh), View.GONE);
			break;
		case -2:
			this.ensureEmpty(this.getString(R.string.error_net_refresh), View.GONE);
			this.ensureFooter(this.getString(R.string.error_net_refresh), View.GONE);
			break;
		case -3:
			this.ensureEmpty(this.getString(R.string.error_net_refresh), View.GONE);
			this.ensureFooter(this.getString(R.string.error_net_refresh), View.GONE);
			break;
		case 98:
			this.ensureEmpty(this.getString(R.string.data_new), View.GONE);
			this.ensureFooter(this.getString(R.string.data_new), View.GONE);
			break;
		case 100:
			this.ensureEmpty(this.getString(R.string.loading_data), View.VISIBLE);
			this.ensureFooter(this.getString(R.string.loading_data), View.VISIBLE);
			break;
		case 50:
			this.ensureEmpty(String.format(this.getString(R.string.data_page), this.pageNo), View.GONE);
			this.ensureFooter(String.format(this.getString(R.string.data_page), this.pageNo), View.GONE);
			break;
		case 99:
			this.ensureEmpty(this.getString(R.string.data_new), View.GONE);
			this.ensureFooter(this.getString(R.string.data_end), View.GONE);
			break;
		case 97:
			this.ensureEmpty(this.getString(R.string.event_no), View.GONE);
			this.ensureFooter(this.getString(R.string.event_no), View.GONE);
			break;
		}
	}

	private void ensureFooter(String text, int flag) {
		final ProgressBar footerview_progressbar = (ProgressBar) footerView.findViewById(R.id.footerview_progressbar);
		final TextView footerview_textview = (TextView) footerView.findViewById(R.id.footerview_textview);

		footerview_progressbar.setVisibility(flag);
		footerview_textview.setText(text);
	}

	private void ensureEmpty(String text, int flag) {
		final ProgressBar empty_processbar = (ProgressBar) this.findViewById(R.id.empty_processbar);
		final TextView empty_textview = (TextView) this.findViewById(R.id.empty_textview);

		empty_processbar.setVisibility(flag);
		empty_textview.setText(text);

		// The listener is set again on every call, so tapping the empty text always restarts from
		// the first page.
		empty_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventsActivity.this.refreshItemList();
			}
		});
	}

	/**
	 * Starts over from the unpaged url; clearing items first means the handler's append leaves
	 * only the new page in the list.
	 */
	public void refreshItemList() {
		this.ensureDescription(100);
		isRefreshing = true;

		items.clear();
		adapter.notifyDataSetChanged();

		this.loadItemsList(url);
	}

	/**
	 * Requests the next page, e.g. pageNo 2 gives url + "?pageNo=3"; items is kept, so the result
	 * is appended.
	 */
	private void loadRemnantItemList() {
		this.ensureDescription(100);
		isRefreshing = true;

		this.loadItemsList(url + url2 + (pageNo + 1));
	}

	private void loadItemsList(final String urlString) {
		try {
			// Exceptions from interrupting the previous loader are ignored. Interrupting does not
			// stop its blocking request; the loader drops its own result once replaced.
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
		} catch (Exception e) {

		}

		// The thread object is the load's identity: it is stored in thread and put in message.obj,
		// and both the thread and handler compare against the current value to drop results of
		// superseded loads.
		thread = new Thread() {
			public void run() {
				final String inputString = Http.Get(urlString, AccountFactory.getAccountBean(EventsActivity.this), true, EventsActivity.this).getResult();
				// 已被新的加载取代：结果丢弃
				if (thread != this) return;
				Log.i(TAG, inputString);

				final Message message = Message.obtain();
				message.obj = this;
				// A blank reply reports -1 without parsing.
				if (!StringFactory.isBlank(inputString)) {
					final Map<String, Object> params = EventInfoXmlReader.xmlReader(inputString);

					final Object itemsList = params.get("ItemsList");
					final Object pageNoObject = params.get("pageNo");

					if (itemsList != null && pageNoObject != null) {
						try {
							// A pageNo value that is not a String, or text that is not a number,
							// ends in the catch and reports -3.
							items2 = (List<EventInfo>) itemsList;

							final String pageNoText = (String) pageNoObject;
							// Both branches report 50; pageNo advances only when the page has
							// items and a page number, so an empty page leaves it unchanged.
							if (StringFactory.isBlank(pageNoText) || items2.size() == 0) {
								message.what = 50;
							} else {
								message.what = 50;
								pageNo = Integer.valueOf(pageNoText);
							}
						} catch (Exception e) {
							message.what = -3;
						}
					} else {
						message.what = -2;
					}
				} else {
					message.what = -1;
				}

				// Queues the message for handleMessage on the main thread.
				handler.sendMessage(message);
			}
		};
		thread.start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			// 已被取代的加载在取代前发出的结果也丢弃
			if (message.obj instanceof Thread && message.obj != thread) return;
			EventsActivity.this.ensureDescription(message.what);

			// Reference comparison matches because both senders use the same "Delete" literal,
			// which Java interns.
			if (message.obj == "Delete") {
				// When items3 is null it is only recreated and items is left as it was.
				if (items3 == null) {
					items3 = new ArrayList<EventInfo>();
				} else {
					items.clear();
					items.addAll(items3);
					items3.clear();
				}
				// Stores the new count as text, e.g. "3" when three entries remain.
				EventFactory.setEvent(EventsActivity.this, "" + items.size());
				if (items.size() == 0) {
					EventsActivity.this.ensureDescription(97);
				}
				// Rebuilds the adapter over items and registers all list listeners again.
				ensureListUi();
			} else {
				if (message.what == 50) {
					if (items2 == null) {
						items2 = new ArrayList<EventInfo>();
					}
					// An empty page after earlier data means the end was reached (99); an empty
					// first page leaves items empty and shows 97.
					if (items2.size() == 0 && items.size() != 0) {
						EventsActivity.this.ensureDescription(99);
					} else {
						items.addAll(items2);
						if (items.size() == 0) {
							EventsActivity.this.ensureDescription(97);
						}
					}
					EventFactory.setEvent(EventsActivity.this, "" + items.size());
					adapter.notifyDataSetChanged();
					// Cleared only for code 50, so after -1, -2 or -3 scrolling starts no load;
					// tapping the empty text refreshes instead.
					isRefreshing = false;
				}
			}
		}
	};

	public void ensureListUi() {
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			// Fires when the last visible row is the last row, footer included; totalItemCount > 1
			// requires at least one event besides the footer. E.g. 10 events plus footer give 11,
			// and first visible 6 with 5 visible rows sums to 11, requesting the next page.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 1) {
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						if (!isRefreshing) {
							if (items2.size() != 0) {
								loadRemnantItemList();
							}
						}
					}
				}
			}
		});

		getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long arg3) {
				// Reached when the footer gets focus by keyboard or trackball; the selection moves
				// back to the row above it.
				if (footerView == view) {
					loadRemnantItemList();
					getListView().setSelection(position - 1);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// The adapter holds items itself, so later changes appear after notifyDataSetChanged.
		adapter = new EventsAdapter(this, items, factory);
		this.setListAdapter(adapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// A position equal to the adapter's count is treated as the footer and loads the
				// next page; any other position opens that event's check-in and then deletes it.
				if (position == getListAdapter().getCount()) {
					loadRemnantItemList();
				} else {

					EventInfo ei = items.get(position);
					String genericId = ei.getGenericId();
					Bundle b = new Bundle();
					b.putString("checkinId", genericId);
					Intent intent = new Intent("android.intent.action.Checkin");
					intent.setData(Uri.parse("msdata://checkin" + genericId));
					intent.putExtra("ItemBean", b);
					intent.putExtra("From", "main");
					factory.startActivity(intent);

					// Uses the same position as the opened entry, read before any list change.
					EventsActivity.this.delEvents(position);
				}
			}
		});

		View deleteAllEventsBtn = findViewById(R.id.delete_all_new_events);
		deleteAllEventsBtn.setVisibility(View.VISIBLE);
		deleteAllEventsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (items.size() > 0) {
					new AlertDialog.Builder(EventsActivity.this).setTitle(R.string.delete_all_events).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							delAllEvents();
							dialog.dismiss();
						}
					}).show();
				} else {
					ToastFactory.Toast(R.string.new_events_is_empty, EventsActivity.this);
				}
			}
		});
	}

	private void delAllEvents() {

		// Needs at least one item; the button handler checks items.size() > 0 before reaching
		// here.
		int i = items.size() - 1;
		final String type = items.get(i).getType();
		String Ids = items.get(i).getId();

		// Joins ids last to first: ids a, b, c give "c,b,a".
		while (--i >= 0) {
			Ids += "," + items.get(i).getId();
		}

		final String IDs = Ids;
		// Only the last item's type decides whether the whole batch is sent.
		if ("1".equalsIgnoreCase(type) || "2".equalsIgnoreCase(type) || "3".equalsIgnoreCase(type)) {

			new Thread() {
				public void run() {
					String returnString = Http.Post(HttpUrl.DELETE_EVENT + IDs, AccountFactory.getAccountBean(EventsActivity.this), null, false, EventsActivity.this).getResult();
					if ("true".equalsIgnoreCase(returnString)) {
						// Emptied so the Delete message copies nothing, leaving items empty and
						// showing 97.
						items3.clear();
						Message message = Message.obtain();
						message.obj = "Delete";
						message.what = 50;
						handler.sendMessage(message);
					}
				}
			}.start();

			MobclickAgent.onEvent(EventsActivity.this, "event", "click");

		} else {
			ToastFactory.Toast(R.string.event_nosupport, EventsActivity.this);
		}
	}

	private void delEvents(int position) {
		final String type = items.get(position).getType();
		final String genericId = items.get(position).getGenericId();
		if ("1".equalsIgnoreCase(type) || "2".equalsIgnoreCase(type) || "3".equalsIgnoreCase(type)) {
			new Thread() {
				public void run() {
					String returnString = Http.Post(HttpUrl.DELETE_EVENT_CHECKIN + genericId, AccountFactory.getAccountBean(EventsActivity.this), null, false, EventsActivity.this).getResult();

					if ("true".equalsIgnoreCase(returnString)) {
						// 在主线程上挑出并换上保留的消息：列表只在主线程上读写，一次删除处理完才轮到下一次
						handler.post(new Runnable() {
							public void run() {
								// 保留除已删除签到之外的所有消息
								for (EventInfo event : items) {
									String type2 = event.getType();
									String genericId2 = event.getGenericId();
									// Matches case-insensitively, so every type 1 to 3 entry
									// sharing this generic id is dropped, not just the tapped one.
									if (("1".equalsIgnoreCase(type2) || "2".equalsIgnoreCase(type2) || "3".equalsIgnoreCase(type2)) && genericId.equalsIgnoreCase(genericId2)) {
									} else {
										items3.add(event);
									}
								}

								Message message = Message.obtain();
								message.obj = "Delete";
								message.what = 50;
								// Called directly instead of sent, so the list is swapped within
								// this same main-thread task.
								handler.handleMessage(message);
							}
						});
					}

				}
			}.start();

			MobclickAgent.onEvent(EventsActivity.this, "event", "click");

		} else {
			ToastFactory.Toast(R.string.event_nosupport, EventsActivity.this);
		}

	}

}
