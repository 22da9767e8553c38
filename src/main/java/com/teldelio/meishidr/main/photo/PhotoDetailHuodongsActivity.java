/*
 * Shows a paged list of Huodong entries and returns the chosen one's tag in a "huodong" extra, or
 * an empty string when the header row is picked. Each load runs on its own worker thread, which
 * fetches one page, stores it in items2 and pageNo, and posts a code to the handler. The handler
 * ignores posts from any thread other than the current one in the thread field, appends items2 to
 * items and refreshes the adapter. The first page loads from onCreate or a tap on the empty text;
 * later pages load when the list is scrolled to its end or the footer is selected or clicked.
 */
package com.teldelio.meishidr.main.photo;

import android.content.Intent;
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
import com.teldelio.meishidr.huodong.Huodong;
import com.teldelio.meishidr.huodong.HuodongAdapter;
import com.teldelio.meishidr.huodong.HuodongXmlReader;
import com.selvarix.meishitai.R;

import common.framework.activity.stat.StatListActivity;
import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotoDetailHuodongsActivity extends StatListActivity {	
	String url = HttpUrl.GET_HUODONGS; 
	String url2 = "?pageNo=";
	/**
	 * Last page number the server reported; the next-page request asks for pageNo + 1, so after a
	 * reply with pageNo 2 it requests ?pageNo=3.
	 */
	int pageNo = 0;
	
	View headerView = null; 
	View footerView = null; 
	
	private List<Huodong> items = new ArrayList<Huodong>();
	/**
	 * Rows of the latest response, written by the worker thread; an empty batch stops
	 * scroll-triggered loading of further pages.
	 */
	private List<Huodong> items2 = new ArrayList<Huodong>();
	private HuodongAdapter adapter = null;
	/**
	 * Volatile so that a worker sees the newest assignment when it checks whether it is still the
	 * current load.
	 */
	volatile Thread thread = null;
	/**
	 * Set at the start of each load and cleared only when a code-50 result is handled;
	 * scroll-triggered loads wait while it is true.
	 */
	boolean isRefreshing = false;
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		    if (msg.obj != thread) return; // 被新的加载替换的线程发来的结果
		    // Runs first so that the code-50 page text can be replaced below by the end-of-data or
		    // no-entries text.
		    ensureDescription(msg.what);
		    if (msg.what == 50) {
		    	if (items2 == null) {
		    		items2 = new ArrayList<Huodong>();
		    	}
		    	// An empty page after earlier rows means the end was reached; an empty first page
		    	// falls through to the 97 no-entries text.
		    	if (items2.size() == 0 && items.size() != 0) {
		    		ensureDescription(99);
		    	} else {
		    		items.addAll(items2);
			    	if (items.size() == 0) {
			    		ensureDescription(97);
			    	}
		    	}
		    	adapter.notifyDataSetChanged();
		    	isRefreshing = false;
		    }
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.listactivity_back);
		
		headerView = getLayoutInflater().inflate(R.layout.content_widget_listview_headerview, null);
		footerView = getLayoutInflater().inflate(R.layout.content_widget_listview_footerview, null);
		
		ensureHeader();
		ensureDescription(100);
		// Header and footer are added before ensureListUi sets the adapter, which older Android
		// releases require; the header then takes position 0 and shifts item positions by one.
		getListView().addHeaderView(headerView);
		getListView().addFooterView(footerView);
		ensureListUi();
		refreshItemList();
	}
	
	void ensureHeader() {
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.huodong_choose);
	}
	
	/**
	 * Sets the text and spinner of both the empty view and the footer from a code: 50 page number,
	 * 97 no entries, 98 and 99 new or end of data, 100 loading with spinner, -1 to -3 network
	 * error.
	 */
	private void ensureDescription(int state) {
		switch(state){
		case 50:
			// pageNo has already been updated by the worker for this page when this runs.
			ensureEmpty(String.format(getString(R.string.data_page), pageNo), View.GONE);
			ensureFooter(String.format(getString(R.string.data_page), pageNo), View.GONE);
			break;
		case 97:
			ensureEmpty(getString(R.string.huodong_no),View.GONE);
			ensureFooter(getString(R.string.huodong_no),View.GONE);
			break;
		case 98:
			ensureEmpty(getString(R.string.data_new),View.GONE);
			ensureFooter(getString(R.string.data_new),View.GONE);
			break;
		case 99:
			ensureEmpty(getString(R.string.data_new),View.GONE);
			ensureFooter(getString(R.string.data_end),View.GONE);
			break;
		case 100:
			ensureEmpty(getString(R.string.loading_data),View.VISIBLE);
			ensureFooter(getString(R.string.loading_data),View.VISIBLE);
			break;
		case -1:
			ensureEmpty(getString(R.string.error_net_refresh),View.GONE);
			ensureFooter(getString(R.string.error_net_refresh),View.GONE);
			break;
		case -2:
			ensureEmpty(getString(R.string.error_net_refresh),View.GONE);
			ensureFooter(getString(R.string.error_net_refresh),View.GONE);
			break;
		case -3:
			ensureEmpty(getString(R.string.error_net_refresh),View.GONE);
			ensureFooter(getString(R.string.error_net_refresh),View.GONE);
			break;
		default:
			break;
		}
		
	}
	
	private void ensureFooter(String description,int progressbarVisibility){
		ProgressBar footerview_processbar = (ProgressBar) footerView.findViewById(R.id.footerview_progressbar);
		TextView footerview_textview = (TextView) footerView.findViewById(R.id.footerview_textview);
		
		footerview_processbar.setVisibility(progressbarVisibility);
		footerview_textview.setText(description);
	}
	
	private void ensureEmpty(String description,int processbarVisibility) {
		ProgressBar empty_processbar = (ProgressBar) findViewById(R.id.empty_processbar);
		TextView empty_textview = (TextView) findViewById(R.id.empty_textview);
		
		empty_processbar.setVisibility(processbarVisibility);
		empty_textview.setText(description);
		// The listener is replaced on each call, so tapping the empty text always restarts from
		// the first page.
		empty_textview.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				refreshItemList();
			}
		});
	}
	
	/**
	 * Clears the rows and requests the base url without a page number; its reply sets pageNo when
	 * it carries one.
	 */
	public void refreshItemList() {
    	ensureDescription(100);
    	isRefreshing = true;
    	
    	items.clear(); 
    	adapter.notifyDataSetChanged();
		loadItemsList(url);
	}
    
    private void loadRemnantItemList() {
    	ensureDescription(100);
    	isRefreshing = true;
    	
		loadItemsList(url + url2 + (pageNo + 1));
	}
	
	private void loadItemsList(final String urlString) {
		try {
			// Any earlier load thread is interrupted before a new one starts. That does not stop its
			// request; its result is dropped when it returns.
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
		} catch (Exception e) { }
		
    	thread = new Thread() {
			public void run() {
				String inputString = Http.Get(urlString, true, PhotoDetailHuodongsActivity.this).getResult();
				if (thread != this) return; // 已有新的加载替换本线程
				Message message = Message.obtain();
				// The handler compares obj with the thread field to drop stale results.
				message.obj = this;
				
				if (!StringFactory.isBlank(inputString)) {
					Map<String, Object> xmlReader = HuodongXmlReader.xmlGoingReader(inputString);
					Object huodongList = xmlReader.get("ItemsList");
					Object huodongPageNo = xmlReader.get("pageNo");
					
					if(huodongList != null && huodongPageNo != null){
						try {		
							items2 = (List<Huodong>)huodongList;
							String strPageNo = (String)huodongPageNo;
							// A blank page number or an empty batch still reports 50 but leaves
							// pageNo unchanged.
							if (StringFactory.isBlank(strPageNo) || items2.size() == 0) {
								message.what = 50;
							} else {
								message.what = 50;
								// A non-numeric page number throws here and becomes code -3, after
								// items2 has already been replaced.
								pageNo = Integer.valueOf(strPageNo);
							}
						} catch(Exception e) {
							message.what = -3;
						}
					} else {
						// -2 means the reply lacked ItemsList or pageNo; -1 below means the reply
						// was blank.
						message.what = -2;
					}
				} else {
					message.what = -1;
				}
				handler.sendMessage(message);
			}
        };
        thread.start();
	}
	
	public void ensureListUi() {		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// load the next page once the end of the list is reached
				if (totalItemCount > 2 && firstVisibleItem + visibleItemCount == totalItemCount) {
					if (!isRefreshing && items2.size() != 0) {
						loadRemnantItemList();
					}
				}
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
		});		
		getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) { 
				// When selection lands on the footer during non-touch navigation, the next page
				// loads and the selection moves to the row above it.
				if (footerView == arg1) {                    
                	loadRemnantItemList();
                    getListView().setSelection(arg2-1);
                }
			}
			public void onNothingSelected(AdapterView<?> arg0) { }
		});		
		// Built over items itself, so appending to items and calling notifyDataSetChanged updates
		// the list.
		adapter = new HuodongAdapter(this, items, getListView());
		setListAdapter(adapter);
		getListView().setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {            	
            	// position 0 is the header, count + 1 is the footer
            	if (position == 0) {
            		Intent intent = new Intent();
	                intent.putExtra("huodong", "");
	                
	                setResult(RESULT_OK, intent);
	                finish();
            	} else if (position == getListAdapter().getCount() + 1) {
            		loadRemnantItemList();
            	} else {
                    // Item positions are offset by one for the header.
                    final String mTag = items.get(position - 1).getTag();
            		
            		MobclickAgent.onEvent(PhotoDetailHuodongsActivity.this, "photo_huodong", "click");
            		
                    Intent intent = new Intent();
    		        intent.putExtra("huodong", mTag);
    		        setResult(RESULT_OK, intent);
    		        finish();
            	} 
            }
        });
	}
}
