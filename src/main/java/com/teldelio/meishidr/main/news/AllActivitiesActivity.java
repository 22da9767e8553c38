/*
 * Shows a paged feed of Activity entries over HTTP, with a header button, the empty text and the
 * footer all able to reload it. refreshItemList resets currentPage to 1 and clears the list, and
 * loadRemnantItemList requests currentPage. loadItemsList fetches on a new thread, parses the XML
 * into items2 and beginTime, and posts a status code to handler. On the UI thread, handler
 * advances currentPage, appends items2 and sets the empty-view and footer text through
 * ensureDescription, which shows the formatted BeginTime on success. isRefreshing is set before
 * each load and cleared only on success, which keeps scroll-triggered loads from overlapping.
 */
package com.teldelio.meishidr.main.news;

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

public class AllActivitiesActivity extends AbstractListActivity {
	/**
	 * Base request for the full feed; url2 and a page number are appended to it.
	 */
	String url = HttpUrl.GET_LATEST_ITEMS+"?latest=false&producerId=0";
	String url2 ="&pageNo=";
	/**
	 * Holds the next page number to request. It advances only when a page arrives, so the footer
	 * asks for a failed page again.
	 */
	int currentPage = 1;
	View footerView = null;
	/**
	 * BeginTime text from the last non-empty page. It is written on the loader thread and
	 * formatted for the status text.
	 */
	private String beginTime = null;
	private List<Activity> items = new ArrayList<Activity>();
	private List<Activity> items2 = new ArrayList<Activity>();
	private ActivityAdapter adapter = null;
	/**
	 * The current loader. It is volatile because loader threads and the handler both compare
	 * against it.
	 */
	volatile Thread thread = null;
	boolean isRefreshing = false;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A message from a loader that a newer load has replaced is dropped.
			if(msg.obj!=thread) return;
			ensureDescription(msg.what);
			if(msg.what==50){
				if(items2==null)items2 = new ArrayList<Activity>();
				// Advances on every code-50 result, even an empty page. For example, refresh
				// requests page 1, this sets 2, and the next scroll requests &pageNo=2.
				currentPage++;
				// An empty page after shown items gives the end-of-data text; an empty first page
				// gives the no-activities text (97).
				if(items2.size()==0&&items.size()!=0){
					ensureDescription(99);
				}else{
					items.addAll(items2);
					if(items.size()==0){
						ensureDescription(97);
					}
				}
				adapter.notifyDataSetChanged();
				// Error codes leave isRefreshing true, so scrolling stops loading until a refresh
				// or a footer tap.
				isRefreshing = false;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(null);
		this.setContentView(com.selvarix.meishitai.R.layout.news_activities_activity);
		footerView = getLayoutInflater().inflate(com.selvarix.meishitai.R.layout.content_widget_listview_footerview, null);
		// Wires the header refresh button before the first load.
		ensureHeader();
		ensureDescription(100);
		this.getListView().addFooterView(footerView);
		
		ensureListUi();
		refreshItemList();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		System.out.println("stop&destroy");
		super.onStop();
	}
	@Override
	protected void onPause() {
		System.out.println("pause&destroy");
		super.onPause();
	}
	private void ensureHeader(){
		// The header button logs an analytics event and then reloads from page 1.
		Button refreshButton = (Button) this.findViewById(R.id.all_refresh);
		refreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(AllActivitiesActivity.this, "all", "refresh");
				refreshItemList();
			}
		});
	}
	/**
	 * Same code mapping as the other lists, except that 50 shows the formatted BeginTime and 97
	 * shows the no-activities text. Codes -1, -2 and -3 all show the network-error text.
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
			try{
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
				// beginTime is read as milliseconds since the epoch and formatted in the device's
				// default time zone. If it is null or not numeric, the no-new-data text is shown.
				String text = df.format(new Date(Long.parseLong(beginTime))); 
				ensureEmpty(text,View.GONE);
				ensureFooter(text, View.GONE);
			}catch(Exception e){ensureDescription(98);}
			break;
		case 97:
			ensureEmpty(getString(R.string.activity_all_no),View.GONE);
			ensureFooter(getString(R.string.activity_all_no), View.GONE);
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
	
	private void ensureFooter(String text,int flag){
		ProgressBar footerview_progressbar = (ProgressBar) footerView.findViewById(com.selvarix.meishitai.R.id.footerview_progressbar);
		TextView footerview_textview = (TextView) footerView.findViewById(com.selvarix.meishitai.R.id.footerview_textview);
		footerview_progressbar.setVisibility(flag);
		footerview_textview.setText(text);
	}
	
	/**
	 * The empty text's click listener is reset on each call, so tapping it always runs
	 * refreshItemList.
	 */
	private void ensureEmpty(String text,int flag){
		ProgressBar empty_processbar = (ProgressBar) findViewById(R.id.empty_processbar);
		TextView empty_textview = (TextView) findViewById(R.id.empty_textview);
		empty_processbar.setVisibility(flag);
		empty_textview.setText(text);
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
		// Old rows are cleared at once so they do not stay on screen while page 1 loads.
		items.clear();
		adapter.notifyDataSetChanged();
		// Resets to page 1 and requests it. The handler moves the counter to 2 when the page
		// arrives.
		currentPage = 1;
		loadItemsList(url+url2+currentPage);
	}
	
	private void loadRemnantItemList(){
		ensureDescription(100);
		isRefreshing = true;
		// Requests the current counter without changing it, so a failed page is asked for again.
		loadItemsList(url+url2+currentPage);
	}
	
	
	private void loadItemsList(final String urlString){
		// Each call starts a new thread without stopping an earlier one. An earlier thread that
		// has been replaced drops its result.
		thread = new Thread(){
			public void run() {
				String string = Http.Get(urlString, true, AllActivitiesActivity.this).getResult();
				// A replaced loader exits here without posting anything.
				if(thread!=this) return;
				System.out.println(string);
				Message msg = Message.obtain();
				// Tags the message with its loader for the check in handler.
				msg.obj = this;
				if(!StringFactory.isBlank(string)){
					Map<String, Object> map = ActivityXmlReader.xmlReader(string);
					Object itemsObject = map.get("ItemsList");
					Object beginTimeObject = map.get("BeginTime");
					if(itemsObject!=null&&beginTimeObject!=null){
						try{
							// items2 is replaced on this thread before the message is posted.
							items2 = (List<Activity>)itemsObject;
							String text = (String)beginTimeObject;
							// Both branches report 50; beginTime changes only when BeginTime is
							// non-blank and the page has entries.
							if(StringFactory.isBlank(text)||items2.size()==0){
								msg.what = 50;
							}else{
								msg.what = 50;
								beginTime = text;
							}
						}catch(Exception e){
							// A cast failure while reading the parsed map is reported as -3.
							msg.what = -3;
						}
					}else{
						// The response parsed but lacked ItemsList or BeginTime.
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
				// Loads the next page once the last row, which is the footer, is visible, no load
				// is pending and the last page had entries. An empty page makes items2 empty and
				// stops further loads.
				if(totalItemCount>1&&(firstVisibleItem+visibleItemCount == totalItemCount )&&!isRefreshing&&items2.size()!=0){
					loadRemnantItemList();
				}
			}
		});
		this.getListView().setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long row) {
				// Selecting the footer, for example with a D-pad, loads the next page and moves
				// the selection back one row.
				if(footerView==view){
					loadRemnantItemList();
					getListView().setSelection(position-1);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		adapter = new ActivityAdapter(this, items, this.getListView());
		this.setListAdapter(adapter);
		this.getListView().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A position equal to the adapter count is the footer, which sits after the items.
				if(position==getListAdapter().getCount()){
					loadRemnantItemList();
				}else{
					MobclickAgent.onEvent(AllActivitiesActivity.this, "all", "click");
					// The row is read through the adapter and copied field by field into a Bundle
					// for the detail screen.
					Activity activity = (Activity)(getListAdapter().getItem(position));
					Bundle b = new Bundle();
					b.putString("id", activity.getId());
					b.putString("img", activity.getImg());
					b.putString("type", activity.getType());
					b.putString("time", activity.getTime());
					b.putString("foodId", activity.getFoodId());
					b.putString("foodName", activity.getFoodName());
					b.putString("userId", activity.getUserId());
					b.putString("userName", activity.getUserName());
					b.putString("cafeId", activity.getCafeId());
					b.putString("cafeName", activity.getCafeName());
					b.putString("rate", activity.getRate());
					b.putString("clientName", activity.getClientName());
					b.putString("description", activity.getDescription());
					b.putString("userLogo", activity.getUserLogo());
					b.putString("checkinId", activity.getCheckinId());
					b.putString("lat", activity.getLat());
					b.putString("lon", activity.getLon());
					b.putString("commentCount", activity.getCommentCount());
					b.putString("likeCount", activity.getLikeCount());
					b.putString("favoriteCount", activity.getFavoriteCount());
					b.putString("huodong", activity.getHuodong());
					
					// Opens the check-in screen through a custom action and a URI built from the
					// check-in id. The Bundle goes in "ItemBean", and "From" is set to "main".
					Intent intent = new Intent("android.intent.action.Checkin");  
					intent.setData(Uri.parse("msdata://checkin"+activity.getCheckinId()));
					intent.putExtra("ItemBean", b);
					intent.putExtra("From", "main");
					factory.startActivity(intent);
				}
			}
		});
	}
}
