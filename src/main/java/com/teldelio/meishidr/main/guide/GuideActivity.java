/*
 * Shows a paged list of Huodong entries fetched over HTTP, adding the next page when the user
 * reaches the end of the list or taps or selects the footer. refreshItemList clears the list and
 * requests the base URL, and loadRemnantItemList requests the page after pageNo. loadItemsList
 * runs each request on a new thread, parses the XML into items2 and pageNo, and posts a status
 * code to handler. On the UI thread, handler sets the empty-view and footer text through
 * ensureDescription and appends items2. onCreate calls ensureListUi before refreshItemList because
 * refreshItemList uses the adapter that ensureListUi creates.
 */
package com.teldelio.meishidr.main.guide;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.huodong.Huodong;
import com.teldelio.meishidr.huodong.HuodongAdapter;
import com.teldelio.meishidr.huodong.HuodongXmlReader;
import com.selvarix.meishitai.R;

import common.framework.tabhost.child.AbstractListActivity;
import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GuideActivity extends AbstractListActivity {
	String url = HttpUrl.GET_HUODONGS;
	/**
	 * Query suffix added to url with a page number by loadRemnantItemList.
	 */
	String url2 ="?pageNo=";
	/**
	 * Page number from the last parsed response, written on the loader thread; the next-page
	 * request asks for pageNo + 1.
	 */
	int pageNo = 0;
	View footerView = null;
	/**
	 * Backs the adapter and is changed only on the UI thread; items2 holds the last parsed page,
	 * and an empty items2 stops scroll-triggered loading.
	 */
	private List<Huodong> items = new ArrayList<Huodong>();
	private List<Huodong> items2 = new ArrayList<Huodong>();
	private HuodongAdapter adapter = null;
	/**
	 * The most recent loader. It is volatile because loader threads read it and the handler
	 * compares it against msg.obj.
	 */
	volatile Thread thread = null;
	/**
	 * Set before each load and cleared only on a code-50 result, so scroll-triggered loads cannot
	 * overlap.
	 */
	boolean isRefreshing = false;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A message from a loader that a newer load has replaced is dropped.
			if(msg.obj!=thread) return;
			// Sets the status text first; for 50 it shows the page number, which the 99 or 97 text
			// below may then replace.
			ensureDescription(msg.what);
			if(msg.what==50){
				if(items2==null)items2 = new ArrayList<Huodong>();
				// An empty page after items are already shown means the end of the data; if both
				// are empty, nothing is added and the no-entries text (97) is shown.
				if(items2.size()==0&&items.size()!=0){
					ensureDescription(99);
				}else{
					items.addAll(items2);
					if(items.size()==0){
						ensureDescription(97);
					}
				}
				adapter.notifyDataSetChanged();
				// Error codes -1 to -3 never reach here, so isRefreshing stays true and scrolling
				// loads nothing more until a refresh or a footer tap.
				isRefreshing = false;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(null);
		this.setContentView(com.selvarix.meishitai.R.layout.guide_activity);
		footerView = getLayoutInflater().inflate(com.selvarix.meishitai.R.layout.content_widget_listview_footerview, null);
		ensureDescription(100);
		// The footer is added here, before ensureListUi sets the adapter.
		this.getListView().addFooterView(footerView);
		
		ensureListUi();
		refreshItemList();
	}
	
	/**
	 * Maps a status code to text and progress-bar visibility for both the empty view and the
	 * footer: 100 is loading with the spinner shown, 50 shows the page, 97 means no entries, 98
	 * means no new data, and 99 shows the end-of-data text in the footer. Codes -1, -2 and -3 all
	 * show the network-error text, and any other code changes nothing.
	 */
	private void ensureDescription(int flag){
		switch (flag) {
		case -1:
			ensureEmpty(getString(R.string.error_net_refresh),View.GONE);
			ensureFooter(getString(R.string.error_net_refresh), View.GONE);
			break;
		case -3:
			ensureEmpty(getString(R.string.error_net_refresh),View.GONE);
			ensureFooter(getString(R.string.error_net_refresh), View.GONE);
			break;
		case -2:
			ensureEmpty(getString(R.string.error_net_refresh),View.GONE);
			ensureFooter(getString(R.string.error_net_refresh), View.GONE);
			break;
		case 100:
			ensureEmpty(getString(R.string.loading_data),View.VISIBLE);
			ensureFooter(getString(R.string.loading_data), View.VISIBLE);
			break;
		case 50:
			// Fills the data_page format with the current pageNo, for example 3.
			ensureEmpty(String.format(getString(R.string.data_page),pageNo),View.GONE);
			ensureFooter(String.format(getString(R.string.data_page),pageNo), View.GONE);
			break;
		case 97:
			ensureEmpty(getString(R.string.guide_no),View.GONE);
			ensureFooter(getString(R.string.guide_no), View.GONE);
			break;
		case 98:
			ensureEmpty(getString(R.string.data_new),View.GONE);
			ensureFooter(getString(R.string.data_new), View.GONE);
			break;
		case 99:
			ensureEmpty(getString(R.string.data_new),View.GONE);
			ensureFooter(getString(R.string.data_end), View.GONE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Looks the footer views up on each call; flag is a View visibility constant and applies only
	 * to the progress bar.
	 */
	private void ensureFooter(String text,int flag){
		ProgressBar footerview_progressbar = (ProgressBar) footerView.findViewById(com.selvarix.meishitai.R.id.footerview_progressbar);
		TextView footerview_textview = (TextView) footerView.findViewById(com.selvarix.meishitai.R.id.footerview_textview);
		footerview_progressbar.setVisibility(flag);
		footerview_textview.setText(text);
	}
	
	private void ensureEmpty(String text,int flag){
		ProgressBar empty_processbar = (ProgressBar) findViewById(R.id.empty_processbar);
		TextView empty_textview = (TextView) findViewById(R.id.empty_textview);
		empty_processbar.setVisibility(flag);
		empty_textview.setText(text);
		// The listener is set again on every call, so tapping the empty text always starts a full
		// refresh.
		empty_textview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshItemList();
			}
		});
	}
	
	public void refreshItemList(){
		ensureDescription(100);
		isRefreshing = true;
		// Clears the list before loading so that old rows disappear while the request runs.
		items.clear();
		adapter.notifyDataSetChanged();
		loadItemsList(url);
	}
	
	private void loadRemnantItemList(){
		ensureDescription(100);
		isRefreshing = true;
		// For example, with pageNo 2 this requests url + "?pageNo=3".
		loadItemsList(url+url2+(pageNo+1));
	}
	
	
	private void loadItemsList(final String urlString){
		try{
			// Asks a still-running earlier load thread to stop before it is replaced. The interrupt
			// does not stop its request; once replaced, that thread drops its result.
			if(thread!=null&&thread.isAlive()){
				thread.interrupt();
			}
		}catch(Exception e){}
		thread = new Thread(){
			public void run() {
				// A blocking GET, which is why it runs on this thread and not on the UI thread.
				String string = Http.Get(urlString, true, GuideActivity.this).getResult();
				if(thread!=this) return;
				Message msg = Message.obtain();
				// Tags the message with its loader so that handler can drop results from replaced
				// threads.
				msg.obj = this;
				if(!StringFactory.isBlank(string)){
					Map<String, Object> map = HuodongXmlReader.xmlReader(string);
					Object itemsObject = map.get("ItemsList");
					Object pageNoObject = map.get("pageNo");
					if(itemsObject!=null&&pageNoObject!=null){
						try{
							// items2 is replaced here, on the loader thread, before the message is
							// posted.
							items2 = (List<Huodong>)itemsObject;
							String text = (String)pageNoObject;
							// Both branches report 50; only a non-blank page number with a
							// non-empty page updates pageNo.
							if(StringFactory.isBlank(text)||items2.size()==0){
								msg.what = 50;
							}else{
								msg.what = 50;
								// A non-numeric page number makes Integer.valueOf throw, and the
								// catch reports -3.
								pageNo = Integer.valueOf(text);
							}
						}catch(Exception e){
							msg.what = -3;
						}
					}else{
						// The response parsed but lacked ItemsList or pageNo.
						msg.what = -2;
					}
				}else{
					// A blank or null response body.
					msg.what = -1;
				}
				handler.sendMessage(msg);
			};
		};
		thread.start();
	}
	
	public void ensureListUi(){
		this.getListView().setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// The footer counts toward totalItemCount, so the condition holds when it is on
				// screen. For example, with 20 items plus the footer, firstVisibleItem 15 and
				// visibleItemCount 6 give 21, which starts a load. totalItemCount > 1 skips a list
				// that holds only the footer.
				if(totalItemCount>1&&(firstVisibleItem+visibleItemCount == totalItemCount )&&!isRefreshing&&items2.size()!=0){
					loadRemnantItemList();
				}
			}
		});
		this.getListView().setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long row) {
				// When the footer gets selection focus, the next page loads and the selection
				// moves back to the row above it.
				if(footerView==view){
					loadRemnantItemList();
					getListView().setSelection(position-1);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		adapter = new HuodongAdapter(this, items, this.getListView());
		this.setListAdapter(adapter);
		
		this.getListView().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer sits after the last item, so a position equal to the adapter count is
				// treated as a footer tap.
				if(position==getListAdapter().getCount()){
					loadRemnantItemList();
				}else{
					
					String beginTime = items.get(position).getBeginTime();
					String endTime = items.get(position).getEndTime();
					String rank = items.get(position).getRank();
					String status = items.get(position).getStatus();
					String tag = items.get(position).getTag();
					String tip = items.get(position).getTip();
					String count = items.get(position).getCount();
					String img = items.get(position).getImg();
					
					// Analytics event logged before the detail screen opens.
					MobclickAgent.onEvent(GuideActivity.this, "guide", "click");
					Bundle b = new Bundle();

					b.putString("beginTime", beginTime);
					b.putString("endTime", endTime);
					b.putString("rank", rank);
					b.putString("status", status);
					b.putString("tag", tag);
					b.putString("tip", tip);
					b.putString("count", count);
					b.putString("img", img);

					// Opens the detail screen through a custom action with a URI built from the
					// tag. The fields travel in a Bundle under "PeopleBean".
					Intent intent = new Intent("android.intent.action.Huodong");
					intent.setData(Uri.parse("msdata://huodong"+tag));
					intent.putExtra("PeopleBean", b);
					factory.startActivity(intent);
				}
			}
		});
	}
}
