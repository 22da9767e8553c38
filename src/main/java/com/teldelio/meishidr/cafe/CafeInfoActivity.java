/*
 * Shows one cafe's details: a list of recent items with paged loading, a map with a marker and
 * popup, contact and counts, a surprise list, and a follow button. onCreate reads the cafe id and
 * name from the launching intent, builds the four tabs, then starts background threads that fetch
 * cafe info, follow state and the first page of items. Each thread posts a Message to the single
 * UI-thread handler, which updates the shared fields and views. The header above the list
 * collapses and expands with animations, and the isShowTop flag records which state it is in.
 */
package com.teldelio.meishidr.cafe;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.account.LoginActivity;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.activity.Activity;
import com.teldelio.meishidr.activity.ActivityAdapter;
import com.teldelio.meishidr.activity.ActivityXmlReader;
import com.selvarix.meishitai.R;

import common.framework.ToastFactory;
import common.framework.tabhost.child.AbstractMapActivity;
import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

//餐厅信息界面
public class CafeInfoActivity extends AbstractMapActivity {

	/**
	 * Request code for the login screen. onActivityResult uses it to resume the follow action
	 * after a successful login.
	 */
	private static final int LOGIN = 1;

	/**
	 * Value of the "From" extra. When it equals "NearSurpriseList", switchToTab opens the surprise
	 * tab.
	 */
	String from=null;

	/**
	 * Cafe id from the launching bundle. It is appended to every request URL and is also passed to
	 * the surprise adapter.
	 */
	private String id = null;// ID
	private String address = null;// 住址
	private String city = null; // 城市
	/**
	 * Latitude and longitude are kept as decimal-degree strings from the server. getGeoByLocation
	 * converts them only when they are needed.
	 */
	private String lat = null; // 纬度
	private String lon = null; //经度
	private String name = null; //名称
	private String phone1 = null;//电话1
	private String phone2 = null;//电话2
	private String province = null;//省份
	private String tip = null;


	/**
	 * Count strings filled by getCafeInfo. ensureRestUi shows them only when they are non-blank.
	 */
	private String checkinCount = null;// 签到记录数
	private String commentCount = null;// 评论数
	private String favoriteCount = null;// 收藏数目
	private String followedCount = null;// 关注人数
	private String foodCount = null;//美食数目

	/**
	 * Follow state: "true", "false", "unlogin", or the raw server text. Any other value hides the
	 * follow button in ensureFollowButton.
	 */
	String checkFollowed = null;
	/**
	 * Result of the last follow or unfollow request. doUpLoad clears it first, so a stale "true"
	 * is never read as success.
	 */
	String response = null;
	/**
	 * Shared by checkFollowed and doUpLoad. Starting either one interrupts a follow thread that is
	 * still running.
	 */
	Thread followThread = null;

	/**
	 * The first page is url + id. Later pages append url2 and the last beginTime cursor, for
	 * example "...?cafeId=7&latest=false&time=1300000000000".
	 */
	String url = HttpUrl.GET_LATEST_ITEMS + "?cafeId=";//获得最新的item
	String url2 = "&latest=false&time=";
	LinearLayout segment_list;
	LinearLayout segment_map;
	LinearLayout segment_contact;
	LinearLayout segment_surprise;
	/**
	 * Footer of the items list. Besides the progress bar and status text, a tap on it loads the
	 * next page.
	 */
	View footerView = null;

	// 惊喜列表的footer
	View surpriseFooterView = null;

	/**
	 * Paging cursor. The load thread sets it only when a page has items and a non-blank time.
	 * ensureDescription(50) parses it as epoch milliseconds.
	 */
	private String beginTime=null;
	/**
	 * Backing list of the adapter. It is changed only on the UI thread, by refreshItemList and the
	 * handler.
	 */
	private List<Activity> items = new ArrayList<Activity>();
	/**
	 * Page most recently parsed by the load thread. It is read on the UI thread in the handler and
	 * in onScroll, where an empty page stops further scroll-triggered loads.
	 */
	private List<Activity> items2 = new ArrayList<Activity>();

	private ActivityAdapter adapter = null;
	/**
	 * Current list-loading thread. It is volatile because workers compare themselves against it to
	 * tell whether they were replaced.
	 */
	volatile Thread thread = null;

	/**
	 * Set while a page load is in flight, so scrolling to the end does not start a duplicate load.
	 * Only a code-50 message clears it, so after an error code, scrolling no longer triggers
	 * loads.
	 */
	boolean isRefreshing = false;

	/**
	 * The order matters. The footer must be inflated before ensureDescription writes to it. It
	 * must be added before the adapter is set, which older ListViews require. ensureListUi must
	 * create the adapter before refreshItemList calls notifyDataSetChanged.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.cafeinfo_activity);
		// initTabHost also wires the segment views through ensureTab, so the segment fields are
		// set before switchToTab uses them.
		initTabHost();
		initMap();
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			Bundle bundle = startingIntent.getBundleExtra("PeopleBean");
			id = bundle.getString("id");
			name = bundle.getString("name");
			from=bundle.getString("From");
		}

		initHeader();
		footerView = getLayoutInflater().inflate(R.layout.content_widget_listview_footerview, null);
		ensureDescription(100);
        ((ListView) findViewById(R.id.list)).addFooterView(footerView);
        // The first call runs before any cafe info has arrived, so the phone rows are hidden and
        // the map is skipped. The handler calls it again once getCafeInfo posts its message.
        ensureRestUi();
        ensureListUi();
		// The three loads run in parallel on separate threads. Their results can reach the handler
		// in any order.
		this.getCafeInfo();
		this.checkFollowed();
		this.refreshItemList();
		initSurprise();
		switchToTab();
	}

	/**
	 * The back button is set up on every start, so it reflects the history available at that time.
	 */
	protected void onStart(){
		super.onStart();
		initBackButton();
	}

	//初始化返回按钮
	private void initBackButton(){
		// Without a factory, or with an empty history, the back view keeps its layout visibility.
		final boolean hasHistory = factory==null?false:factory.hasHistory();
		if(hasHistory){
			View v = findViewById(R.id.back);
			if(v!=null){
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Back acts in two steps. If the header is collapsed, it is expanded
						// first, and only a second press goes back in history.
						if(isShowTop){
							factory.backToPrevious();
						}else{
							showUp();
						}
					}
				});
			}
		}
	}

	private void initHeader(){
		((TextView)findViewById(R.id.tv_cafe_info_header)).setText(name);
	}

	/**
	 * Tab index 3 is the surprise tab, by the order tabs are added in initTabHost. The segment
	 * selection is set by hand to match, because the segments are separate views.
	 */
	private void switchToTab(){
		if("NearSurpriseList".equals(from)){
			MobclickAgent.onEvent(this, "surprise");
			((TabHost)findViewById(R.id.tabhost)).setCurrentTab(3);
			segment_list.setSelected(false);
			segment_map.setSelected(false);
			segment_contact.setSelected(false);
			segment_surprise.setSelected(true);
		}
	}

	/**
	 * Only LOGIN is handled. Any other value does nothing.
	 */
	private void onNextActivity(int which) { 
        switch (which) { 
        case LOGIN: 
               Intent intent = new Intent(this, LoginActivity.class);
               startActivityForResult(intent, LOGIN); 
        break; 
        } 
  } 

  protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
       // A cancelled login leaves the follow state unchanged. After a successful login, doUpLoad
       // runs while checkFollowed is still "unlogin", so it asks the server before following.
       if(resultCode==RESULT_OK){ 
           switch (requestCode) { 

           case LOGIN: 
        	   doUpLoad();
        	   break;

           } 
	   } 
	} 

	/**
	 * 初始化TabHost
	 */
	private void initTabHost() {
		// Tabs are added in the order list, map, contact, surprise, giving indices 0 to 3.
		// ensureTab, switchToTab and the checkin click depend on these indices.
		final TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("list").setIndicator("list")
				.setContent(R.id.list));
		tabHost.addTab(tabHost.newTabSpec("map").setIndicator("map")
				.setContent(R.id.map));
		tabHost.addTab(tabHost.newTabSpec("contact").setIndicator("contact")
				.setContent(R.id.contact));
		tabHost.addTab(tabHost.newTabSpec("surprise").setIndicator("surprise")
				.setContent(R.id.listSurprise));
		// ensureTab marks segment_list as selected to match this starting tab.
		tabHost.setCurrentTabByTag("list");
		ensureTab();
	}

	/**
	 * Map views and state. popView is a single reusable popup that onTap moves to the tapped
	 * marker.
	 */
	private MapView mapView = null;
	private View popView = null;
	private MapController mapController = null;
	/**
	 * Current marker overlay. OverlayTask removes the old one before adding a replacement, so
	 * repeated info loads do not stack markers.
	 */
	private SitesOverlay sites = null;

	/**
	 * 初始化Map
	 */
	private void initMap() {
		mapView = (MapView) findViewById(R.id.map);
		// The popup is added with no geo point and hidden. onTap gives it a position before
		// showing it.
		popView = LayoutInflater.from(this).inflate(
				R.layout.overlay_popup, null);
		mapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		popView.setVisibility(View.GONE);

		mapController = mapView.getController();
		// Zoom 15 is set again in ensureRestUi when the map is centred on the cafe.
		mapController.setZoom(15);
		mapView.setBuiltInZoomControls(true);
	}
	
	/**
	 * The footer is created and shows the loading text before the task starts, so the user sees
	 * progress until the background fetch publishes its count.
	 */
	private void initSurprise(){
		final ListView listSurprise = (ListView) this.findViewById(R.id.listSurprise);
		this.ensureSurpriseFooterView(this.getString(R.string.loading_data), View.VISIBLE);
		new AsyncTask() {

			private List<CafeSurpriseBean> lcsb;
			@Override
			protected void onProgressUpdate(Object... values) {

				super.onProgressUpdate(values);
				// onProgressUpdate runs on the UI thread, so the adapter is set here rather than
				// in doInBackground. The footer shows only once the list has an adapter; zero
				// surprises shows the empty text in it.
				CafeSurpriseAdapter csa = new CafeSurpriseAdapter(lcsb,
						CafeInfoActivity.this,
						CafeInfoActivity.this.id,
						CafeInfoActivity.this.name);
				listSurprise.setAdapter(csa);
				if(((Integer)values[0]) == 0){
					CafeInfoActivity.this.ensureSurpriseFooterView(CafeInfoActivity.this.getString(R.string.cafe_no_surprise), View.INVISIBLE);
				}else{
					CafeInfoActivity.this.ensureSurpriseFooterView(CafeInfoActivity.this.getString(R.string.data_end), View.INVISIBLE);
				}
				
			}
			
			@Override
			protected Object doInBackground(Object... params) {

				// The fetch runs off the UI thread. The list is stored in a task field so
				// onProgressUpdate can build the adapter from it.
				lcsb = (List<CafeSurpriseBean>) CafeSurpriseInfo.getCafeSurprises(CafeInfoActivity.this, id).get("cafeSupriseInfo");
				publishProgress(lcsb.size());
				return null;
			}
		}.execute();
	}

	/**
	 * Each segment click sets its tab index and clears the selected state of the other three
	 * segments, so exactly one segment looks selected.
	 */
	private void ensureTab() {
		segment_list = (LinearLayout) findViewById(R.id.segment_list);
		segment_map = (LinearLayout) findViewById(R.id.segment_map);
		segment_contact = (LinearLayout) findViewById(R.id.segment_contact);
		segment_surprise = (LinearLayout) findViewById(R.id.segment_surprise);

		segment_list.setSelected(true);
		segment_map.setSelected(false);
		segment_contact.setSelected(false);
		segment_surprise.setSelected(false);

		// Each click also records an analytics event named after the tab.
		segment_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(CafeInfoActivity.this, "news");
				((TabHost) findViewById(R.id.tabhost)).setCurrentTab(0);
				segment_list.setSelected(true);
				segment_map.setSelected(false);
				segment_contact.setSelected(false);
				segment_surprise.setSelected(false);
			}
		});
		
		segment_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(CafeInfoActivity.this, "map");
				((TabHost) findViewById(R.id.tabhost)).setCurrentTab(1);
				segment_list.setSelected(false);
				segment_map.setSelected(true);
				segment_contact.setSelected(false);
				segment_surprise.setSelected(false);
			}
		});

		segment_contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(CafeInfoActivity.this, "contact");
				((TabHost) findViewById(R.id.tabhost)).setCurrentTab(2);
				segment_list.setSelected(false);
				segment_map.setSelected(false);
				segment_contact.setSelected(true);
				segment_surprise.setSelected(false);
			}
		});
		
		segment_surprise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(CafeInfoActivity.this, "surprise");
				((TabHost) findViewById(R.id.tabhost)).setCurrentTab(3);
				segment_list.setSelected(false);
				segment_map.setSelected(false);
				segment_contact.setSelected(false);
				segment_surprise.setSelected(true);
			}

		});
		
	}
	
	/**
	 * The surprise footer is inflated and added only on the first call. Later calls only change
	 * its progress visibility and text.
	 */
	private void ensureSurpriseFooterView(String content, int flag) {
		if (surpriseFooterView == null) {
			surpriseFooterView = getLayoutInflater().inflate(R.layout.content_widget_listview_footerview, null);
			((ListView) findViewById(R.id.listSurprise)).addFooterView(surpriseFooterView);
		}
		ProgressBar footerview_progressbar = (ProgressBar) surpriseFooterView.findViewById(R.id.footerview_progressbar);
		TextView footerview_textview = (TextView) surpriseFooterView.findViewById(R.id.footerview_textview);
		footerview_progressbar.setVisibility(flag);
		footerview_textview.setText(content);
	}

	/**
	 * Maps a status code to the list footer text. Codes -1, -2 and -3 are network or parse
	 * failures from loadItemsList. 50 shows the cursor time. 97 means no items, 99 means end of
	 * data, and 100 means loading with the spinner visible. Codes with no case, such as the 0 left
	 * on info and follow messages, change nothing.
	 */
	private void ensureDescription(int flag) {
		switch (flag) {
		case -1:
			ensureFooter(this.getString(R.string.error_net),View.GONE);
			break;
		case -2:
			ensureFooter(this.getString(R.string.error_net),View.GONE);
			break;
		case -3:
			ensureFooter(this.getString(R.string.error_net),View.GONE);
			break;
		// For example, a beginTime of "1300000000000" is formatted as a local date-time. A null or
		// non-numeric cursor throws and is ignored, which leaves the footer as it was.
		case 50:
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String dateText=sdf.format(new Date(Long.parseLong(beginTime)));
				ensureFooter(dateText,View.GONE);
			}catch(Exception e){}
			break;
		case 97:
			ensureFooter(this.getString(R.string.activity_cafe_no),View.GONE);
			break;
		case 98:
			ensureFooter(this.getString(R.string.data_new),View.GONE);
			break;
		case 99:
			ensureFooter(this.getString(R.string.data_end),View.GONE);
			break;
		case 100:
			ensureFooter(this.getString(R.string.loading_data),View.VISIBLE);
			break;
		}
	}

	private void ensureFooter(String content,int flag) {
		ProgressBar footerview_progressbar = (ProgressBar) footerView.findViewById(R.id.footerview_progressbar);
		TextView footerview_textview = (TextView) footerView.findViewById(R.id.footerview_textview);
		footerview_progressbar.setVisibility(flag);
		footerview_textview.setText(content);
	}

	/**
	 * 刷新动态列表
	 */
	public void refreshItemList() {
		// A refresh shows the loading footer and empties the list at once. The load then fetches
		// the first page, which has no time cursor.
		this.ensureDescription(100);
		isRefreshing = true;
		items.clear();
		adapter.notifyDataSetChanged();
		this.loadItemsList(this.url+this.id);
	}


	/**
	 * 加载剩下的动态列表
	 */
	private void loadRemnantItemList() {
		// The list is not cleared, so the next page is appended to it. The call does not check
		// isRefreshing itself, so a footer tap or selection can start a load while one is running.
		this.ensureDescription(100);
		isRefreshing = true;
		this.loadItemsList(this.url + this.id + this.url2 + this.beginTime);
	}

	/**
	 * 加载动态列表
	 */
	private void loadItemsList(final String urlString) {
		try {
			// Only one list thread is kept; a still-running earlier one is interrupted. That does
			// not stop its blocking request, so a replaced thread drops its own result.
			if(thread != null && thread.isAlive()){
				thread.interrupt();
			}
		} catch (Exception e) {
		}
		// The worker does the blocking request and parsing. It reports back only through the
		// handler, with itself as message.obj so the handler can drop stale results.
		thread = new Thread(){
			@Override
			public void run() {
				String inputString = Http.Get(urlString, true,
						CafeInfoActivity.this).getResult();
				if(thread!=this) return;
				Message message = Message.obtain();
				message.obj = this;
				if (!StringFactory.isBlank(inputString)) {
					Map<String, Object> params = ActivityXmlReader.xmlReader(inputString);
					Object itemList = params.get("ItemsList");
					Object beginTimeValue = params.get("BeginTime");
					// Code -2 means the XML parsed but lacked the list or the cursor. Code -3
					// below means a field had an unexpected type.
					if(itemList==null||beginTimeValue==null){
						message.what = -2;
					}else{
						try{
							items2=(List<Activity>)itemList;
							String beginTime=(String) beginTimeValue;
							// Both branches report code 50. The cursor moves only for a non-empty
							// page with a time, so the next request does not resume from a blank
							// or unchanged cursor.
							if(StringFactory.isBlank(beginTime)||items2.size()==0){
								message.what = 50;
							}else{
								message.what = 50;
								CafeInfoActivity.this.beginTime=beginTime;
							}
						}catch(Exception e){
							message.what = -3;
						}
					}
				}else{
					// Code -1 means an empty or blank response, which ensureDescription shows as a
					// network error.
					message.what = -1;
				}
				handler.sendMessage(message);
			}
		};
		thread.start();
	}

	/**
	 * 初始化listui
	 */
	public void ensureListUi() {
		((ListView) findViewById(R.id.list)).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int firstVisibleItem = ((ListView) v).getFirstVisiblePosition();

				// The header is expanded by a downward drag of more than 5 pixels between DOWN and
				// UP, and only while the list is at its top and the header is hidden. Returning
				// false lets the list handle the touch as usual.
				if(firstVisibleItem == 0 && !isShowTop){
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if((event.getY()-preY)>5){
							showUp();
						}
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						preY = event.getY();
					}
				}
				return false;
			}
		});
		((ListView)findViewById(R.id.list)).setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The footer alone makes totalItemCount 1, so an empty list does not page. Loading
				// requires the last row to be visible, no load in flight, and a last page that was
				// not empty.
				if(totalItemCount>1
						&&(firstVisibleItem+visibleItemCount == totalItemCount)
						&& !isRefreshing
						&& items2.size()!=0){
					loadRemnantItemList();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		((ListView)findViewById(R.id.list)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(
					AdapterView<?> parent, View selectedView,int position, long rowId) {
				// Selecting the footer with a trackball or keys loads more and moves the selection
				// back onto the last real item.
				if(footerView==selectedView){
					loadRemnantItemList();
					((ListView)findViewById(R.id.list)).setSelection(position-1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The adapter wraps the shared items list, so handler updates appear after
		// notifyDataSetChanged.
		adapter=new ActivityAdapter(CafeInfoActivity.this,items,(ListView) findViewById(R.id.list));
        ((ListView)findViewById(R.id.list)).setAdapter(adapter);
      ((ListView)findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener(){
          public void onItemClick(AdapterView<?> view, View v, int position, long id){ 
            // The list's adapter includes the footer, so the last position is the footer row.
            // Tapping it loads the next page, and any other row opens that item.
            if(position==((ListView) findViewById(R.id.list)).getAdapter().getCount()-1){
            	loadRemnantItemList();
          	}else{
	          	// Each field of the item is copied into a Bundle of strings for the check-in
	          	// screen.
	          	Activity item = (Activity)((ListView) findViewById(R.id.list)).getAdapter().getItem(position);
				Bundle b = new Bundle();
				b.putString("id", item.getId());
				b.putString("img", item.getImg());
				b.putString("type", item.getType());
				b.putString("time", item.getTime());
				b.putString("foodId", item.getFoodId());
				b.putString("foodName", item.getFoodName());
				b.putString("userId", item.getUserId());
				b.putString("userName", item.getUserName());
				b.putString("cafeId", item.getCafeId());
				b.putString("cafeName", item.getCafeName());
				b.putString("rate", item.getRate());
				b.putString("clientName", item.getClientName());
				b.putString("description", item.getDescription());
				b.putString("userLogo", item.getUserLogo());
				b.putString("checkinId", item.getCheckinId());
				b.putString("lat", item.getLat());
				b.putString("lon", item.getLon());
				b.putString("commentCount", item.getCommentCount());
				b.putString("likeCount", item.getLikeCount());
				b.putString("favoriteCount", item.getFavoriteCount());
				b.putString("huodong", item.getHuodong());
		          Intent intent = new Intent("android.intent.action.Checkin");
		          MobclickAgent.onEvent(CafeInfoActivity.this, "cafe", "click");
		          // The check-in id goes into the data URI, giving each item's intent a distinct
		          // URI.
		          intent.setData(Uri.parse("msdata://checkin"+item.getCheckinId()));
		          intent.putExtra("ItemBean", b);
		          intent.putExtra("From","cafe");
		          factory.startActivity(intent);
          	}
        }});
	}


	/**
	 * 获得商店的基本信息
	 */
	private void getCafeInfo(){
		// Fetches the cafe details on a background thread. Only the first parsed record is used.
		// An empty or failed response posts no message, so the rest UI keeps its defaults.
		new Thread(){
			@Override
			public void run(){
				String inputString = Http.Get(HttpUrl.GET_CAFE + id, true,
						CafeInfoActivity.this).getResult();
				if (!StringFactory.isBlank(inputString)) {
					// The shared fields are written here, off the UI thread, before the message is
					// posted. ensureRestUi reads them after the message arrives.
					List<CafeInfo> items = CafeInfoXmlReader.xmlReader(inputString);
					if (items != null && items.size() > 0){
						CafeInfo cafeInfo = items.get(0);
						address = cafeInfo.getAddress();
						city = cafeInfo.getCity(); 
						lat = cafeInfo.getLat();
						lon = cafeInfo.getLon();
						phone1 = cafeInfo.getPhone1();
						phone2 = cafeInfo.getPhone2();
						province = cafeInfo.getProvince();
						tip = cafeInfo.getTip();
						checkinCount = cafeInfo.getCheckinCount();
						followedCount = cafeInfo.getFollowedCount();
						foodCount = cafeInfo.getFoodCount();
						Message mg = Message.obtain();
						mg.obj = "CafeInfoActivityRest";
						handler.sendMessage(mg);
					}
				}

			}
		}.start();
	}

	/**
	 * Maps checkFollowed to the button's text, selected state and visibility. A logged-out user
	 * sees "follow" too, so a tap can lead to login. A new click listener replaces the old one on
	 * each call.
	 */
	private void ensureFollowButton(){
		Button followButton = (Button) findViewById(R.id.follow);//为button设置点击事件
		if("false".equals(checkFollowed)){
				followButton.setText(R.string.follow);
				followButton.setSelected(false);
				followButton.setVisibility(View.VISIBLE);
			}else if("true".equals(checkFollowed)){
				followButton.setText(R.string.follow_done);
				followButton.setSelected(true);
				followButton.setVisibility(View.VISIBLE);
			}else if("unlogin".equals(checkFollowed)){
				followButton.setText(R.string.follow);
				followButton.setSelected(false);
				followButton.setVisibility(View.VISIBLE);
			}else{
				followButton.setSelected(false);
				followButton.setVisibility(View.INVISIBLE);
			}

		followButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) { 
            	// A logged-in user starts the request at once. Otherwise the login screen opens,
            	// and onActivityResult resumes the request.
            	if(AccountFactory.getAccountBean(CafeInfoActivity.this).hasLogged()){
            		doUpLoad();
            	}else{
            		onNextActivity(LOGIN);
            	}
            } 
	    });
	}

	/**
	 * Hides the button until the request finishes, so it cannot be tapped twice. The handler's
	 * FollowEnd branch makes it visible again.
	 */
	private void doUpLoad(){
		((Button) findViewById(R.id.follow)).setVisibility(View.INVISIBLE);
    	response = null;
    	if(followThread!=null&&followThread.isAlive()){
    		followThread.interrupt();
    	}
		followThread =new Thread(){
    		@Override
    		public void run(){
    			Account ab = AccountFactory.getAccountBean(CafeInfoActivity.this);
    			// With a checkFollowed value other than the three handled here, no request is sent
    			// and FollowEnd reports a network error.
    			if(checkFollowed.equals("false")){
    				MobclickAgent.onEvent(CafeInfoActivity.this, "cafe", "follow");
    				response = Http.Post(HttpUrl.ADD_CAFES + id, ab, null, false, CafeInfoActivity.this).getResult();
    			}else if(checkFollowed.equals("true")){
    				MobclickAgent.onEvent(CafeInfoActivity.this, "cafe", "unfollow");
    				response = Http.Post(HttpUrl.DELETE_CAFES + id, ab, null, false, CafeInfoActivity.this).getResult();
    			}else if(checkFollowed.equals("unlogin")){
    				// After a login, the real state is first read from the server. A "false"
    				// result follows the cafe in the same thread.
    				checkFollowed = Http.Post(HttpUrl.CHECK_CAFE_FOLLOWED+id, ab, null, false, CafeInfoActivity.this).getResult();
    				if("false".equals(checkFollowed)){
    					MobclickAgent.onEvent(CafeInfoActivity.this, "cafe", "follow");
    					response = Http.Post(HttpUrl.ADD_CAFES + id, ab, null, false, CafeInfoActivity.this).getResult();
    				}else if("true".equals(checkFollowed)){
    					// 登录前已关注：按关注成功处理，不再取消
    					checkFollowed = "unlogin";
    					response = "true";
    				}
    			}
    			// FollowEnd is always posted, even when no request ran. This ensures the button
    			// becomes visible again.
    			Message mg = Message.obtain();
        		mg.obj = "FollowEnd";
        		handler.sendMessage(mg);
    		}
    	};
    	followThread.start();
    }

	/**
	 * Runs on the main thread, because the Handler is created when the activity is constructed.
	 * String message tags are compared by reference, which works because the senders use the same
	 * interned literals.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// A list result from a thread that a newer load replaced is dropped.
			if(message.obj instanceof Thread && message.obj!=thread) return;
			// Every other message passes through here first. Info and follow messages leave what at 0,
			// which matches no case, so the footer keeps its text.
			ensureDescription(message.what);

			// When a page arrives: an empty page after earlier items means end of data (99).
			// Otherwise the page is appended, and a list that is still empty shows 97. For
			// example, 10 items followed by an empty page shows the end text and keeps the 10
			// items.
			if (message.what == 50) {
				if (items2 == null) {
					items2 = new ArrayList<Activity>();
				}
				if(items2.size() == 0 && items.size() != 0){
					ensureDescription(99);
				}else{
					items.addAll(items2);
					if (items.size() == 0) {
						ensureDescription(97);
					}
				}
				adapter.notifyDataSetChanged();
				// Allows the next scroll-triggered load.
				isRefreshing = false;
			}else if(message.obj == "CafeInfoActivityRest"){
				ensureRestUi();
			}else if(message.obj == "CafeInfoActivityCheckFollowed"){
				ensureFollowButton();
			}else if(message.obj == "FollowEnd"){
				// "unlogin" counts as a follow attempt. A "true" response sets the state to
				// followed, and anything else shows a network error and keeps the old state.
				if("false".equalsIgnoreCase(checkFollowed)||"unlogin".equalsIgnoreCase(checkFollowed)){
					if("true".equalsIgnoreCase(response)){
						MobclickAgent.onEvent(CafeInfoActivity.this, "cafe", "follow_done");
						ToastFactory.Toast(R.string.follow_done,CafeInfoActivity.this);
						checkFollowed = "true";
					}else{
						ToastFactory.Toast(R.string.error_net,CafeInfoActivity.this);
					}
				}else if("true".equalsIgnoreCase(checkFollowed)){
					if("true".equalsIgnoreCase(response)){
						MobclickAgent.onEvent(CafeInfoActivity.this, "cafe", "unfollow_done");
						ToastFactory.Toast(R.string.unfollow_done,CafeInfoActivity.this);
						checkFollowed = "false";
					}else{
						ToastFactory.Toast(R.string.error_net,CafeInfoActivity.this);
					}
				}
				// Redraws the button from the updated state and makes it visible again.
				ensureFollowButton();
			}
		}
	};

	/**
	 * Fills the contact and count views from the cafe fields. It runs once with empty fields in
	 * onCreate and again after cafe info arrives, so every branch must accept blank values.
	 */
	private void ensureRestUi() {//初始化restui

			LinearLayout call1_layout =(LinearLayout)findViewById(R.id.call1_layout);
			LinearLayout call2_layout =(LinearLayout)findViewById(R.id.call2_layout);
			TextView call1 =(TextView)findViewById(R.id.call1);
			TextView call2 =(TextView)findViewById(R.id.call2);

			// A phone number that is blank hides its row. Otherwise the row opens the dialer with
			// that number, and does not place the call.
			if(StringFactory.isBlank(phone1)){
				call1_layout.setVisibility(View.GONE);
			}else{
				call1.setText(phone1);
				call1_layout.setVisibility(View.VISIBLE);
				call1_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phone1));
						startActivity(intent);
					}
				});
			}

			if(StringFactory.isBlank(phone2)){
				call2_layout.setVisibility(View.GONE);
			}else{
				call2.setText(phone2);
				call2_layout.setVisibility(View.VISIBLE);
				call2_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phone2));
						startActivity(intent);
					}
				});
			}

			LinearLayout followed = (LinearLayout)this.findViewById(R.id.followed);

			TextView followed_number = (TextView)this.findViewById(R.id.followed_number);
			TextView checkin_number = (TextView)this.findViewById(R.id.checkin_number);
			TextView cafe_NamePlace = (TextView)this.findViewById(R.id.cafeNamePlace);

			if(!StringFactory.isBlank(checkinCount)){
				checkin_number.setText(checkinCount);
			}if(!StringFactory.isBlank(followedCount)){
				followed_number.setText(followedCount);
			}if(!StringFactory.isBlank(address)){
				cafe_NamePlace.setText(address);
			}else if(!StringFactory.isBlank(name)){
				cafe_NamePlace.setText(name);
			}
			followed.setOnClickListener(followedClick);

			// The map is centred, and a marker added, only when both coordinates are present.
			if(!StringFactory.isBlank(CafeInfoActivity.this.lat)&&! StringFactory.isBlank(CafeInfoActivity.this.lon)){
				mapController.setZoom(15);
				mapController.setCenter(this.getGeoByLocation(CafeInfoActivity.this.lat,CafeInfoActivity.this.lon));
				new OverlayTask().execute();
			}

			final LinearLayout llCheckin = (LinearLayout)this.findViewById(R.id.checkin);
			llCheckin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(CafeInfoActivity.this, "news");
					// The checkin row collapses the header when the list tab is already showing.
					// Otherwise it switches to the list tab.
					if (segment_list.isSelected()) {
						disappearUp();
					}else{
						((TabHost) findViewById(R.id.tabhost)).setCurrentTab(0);
						segment_list.setSelected(true);
						segment_map.setSelected(false);
						segment_contact.setSelected(false);
						segment_surprise.setSelected(false);
					}
				}
			});

	}

	/**
	 * True while the header above the list is expanded. The touch listener, the back button and
	 * the checkin row all read it.
	 */
	private boolean isShowTop = true;

	/**
	 * Y position of the last ACTION_DOWN on the list. The start value of 1000 makes a move without
	 * a prior down unlikely to count as a downward drag.
	 */
	private float preY = 1000.0f;

	/**
	 * The header and the list both slide down from 250 pixels above. The header takes 300 ms and
	 * the list takes 500 ms, accelerating. Both animations are created once and reused.
	 */
	private void showUp(){
		isShowTop = true;
		final View vcia = findViewById(R.id.rl_cafe_up);
		final  View vtc = findViewById(R.id.list);
		if(this.anim_in==null){
			this.anim_in = new TranslateAnimation(0,0,-250,0);
			this.anim_in.setDuration(300);
			this.anim_in.setFillAfter(true);
			this.anim_in.setFillEnabled(true);
			this.anim_in.setFillBefore(true);
		}
		if(this.anim_list_in==null){
			this.anim_list_in = new TranslateAnimation(0,0,-250,0);
			this.anim_list_in.setDuration(500);
			this.anim_list_in.setInterpolator(new AccelerateInterpolator(1));
			this.anim_list_in.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationStart(Animation arg0) {
				}

				public void onAnimationRepeat(Animation arg0) {
				}

				public void onAnimationEnd(Animation arg0) {
				}
			});
		}
		vcia.startAnimation(this.anim_in);
		vcia.setVisibility(View.VISIBLE);
		vtc.startAnimation(anim_list_in);
	}

	/**
	 * Fades the header and the list out over 500 ms. Then the header is set to GONE and the list
	 * slides up 300 pixels. The flag is cleared at once, before the animations finish.
	 */
	private void disappearUp(){
		 final View vcia = findViewById(R.id.rl_cafe_up);
		 final View vtc = findViewById(R.id.list);
		 if(this.anim_out==null){
			this.anim_out = new TranslateAnimation(0,0,0,-300);
			this.anim_out.setFillEnabled(true);
			this.anim_out.setDuration(300);
			this.anim_out.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationStart(Animation arg0) {
				}

				public void onAnimationRepeat(Animation arg0) {
				}

				public void onAnimationEnd(Animation arg0) {
					vcia.setVisibility(View.GONE);
				}
			});
		 }
		 if(this.anim_list_out==null){
			this.anim_list_out = new TranslateAnimation(0,0,0,-300);
			this.anim_list_out.setDuration(300);
			this.anim_list_out.setInterpolator(new AccelerateInterpolator(-1));
			this.anim_list_out.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationStart(Animation arg0) {
				}

				public void onAnimationRepeat(Animation arg0) {
				}

				public void onAnimationEnd(Animation arg0) {
				}
			});
		}
		// A new fade is created on every call. Its end listener hides the header, which lets the
		// list take the header's space.
		AlphaAnimation aa=new AlphaAnimation(1.0f,0.0f);
		aa.setDuration(500);
		vcia.startAnimation(aa);
		vtc.startAnimation(aa);
		aa.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation arg0) {
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationEnd(Animation arg0) {
				vcia.setVisibility(View.GONE);
				vtc.startAnimation(anim_list_out);
			}
		});
		vtc.forceLayout();
		isShowTop =false;
 	}

	private TranslateAnimation anim_in = null;
	private TranslateAnimation anim_out = null;
	private TranslateAnimation anim_list_in = null;
	private TranslateAnimation anim_list_out = null;

	/**
	 * Opens the list of people who follow this cafe. The cafe id is put in the data URI and passed
	 * as extras with the name.
	 */
	private View.OnClickListener followedClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(CafeInfoActivity.this, "cafe", "followed");
			Intent intent = new Intent("android.intent.action.CafeFollowed");
			intent.setData(Uri.parse("msdata://cafefollowed" + id));
			intent.putExtra("cafeName", name);
			intent.putExtra("cafeId", id);
			factory.startActivity(intent);
		}
	};

	/**
	 * 如果已经登录，就判断是否已经Follow该Cafe，不管有无登录与否，该Button都要设置为可见
	 */
	private void checkFollowed() {
		// When logged in, the state is read from the server. Only a "true" or "false" reply posts
		// a message, so any other reply leaves the button as the layout set it. When logged out,
		// "unlogin" is set and the button is drawn at once.
		if (AccountFactory.getAccountBean(this).hasLogged()) {
			if(followThread!=null&&followThread.isAlive()){
				followThread.interrupt();
			}
			followThread = new Thread() {
				@Override
				public void run() {
					CafeInfoActivity.this.checkFollowed = Http.Get(HttpUrl.CHECK_CAFE_FOLLOWED+id,AccountFactory.getAccountBean(CafeInfoActivity.this),false,CafeInfoActivity.this).getResult();
					if(checkFollowed!=null&&(checkFollowed.equals("false")||checkFollowed.equals("true"))){
						Message mg = Message.obtain();
						mg.obj = "CafeInfoActivityCheckFollowed";
						handler.sendMessage(mg);
					}
				}
			};
			followThread.start();
		} else {
			checkFollowed = "unlogin";
			Message mg = Message.obtain();
			mg.obj = "CafeInfoActivityCheckFollowed";
			handler.sendMessage(mg);
		}

	}

	/**
	 * 从lat和lon中获取一个Geo位置坐标
	 * 
	 * @param lat
	 *            String
	 * @param lon
	 *            String
	 * @return GeoPoint
	 */
	private GeoPoint getGeoByLocation(String lat, String lon)
	{
		// Converts decimal degrees to the integer microdegrees GeoPoint expects. For example,
		// "31.2304" becomes 31230400, with truncation toward zero. A null or non-numeric value
		// gives null.
		GeoPoint geoPoint = null;
		if (lat != null && lon != null){
			try {
				double geoLatitude = (Double.valueOf(lat) * 1E6);
				double geoLongitude = (Double.valueOf(lon) * 1E6);
				geoPoint = new GeoPoint((int) geoLatitude, (int) geoLongitude);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return geoPoint;
	}

	/**
	 * Replaces the map marker in three steps. The old overlay is removed on the UI thread, the new
	 * one is built in the background, and it is added and the map redrawn in onPostExecute.
	 */
	class OverlayTask extends AsyncTask<Void, Void, Void> {
		public void onPreExecute() {
			if (CafeInfoActivity.this.sites != null) {
				CafeInfoActivity.this.mapView.getOverlays()
						.remove(CafeInfoActivity.this.sites);
				CafeInfoActivity.this.mapView.invalidate();
				CafeInfoActivity.this.sites = null;
			}
		}

		public Void doInBackground(Void... unused) {
			// Building the overlay reads the cafe's lat and lon fields, and these must already be
			// set.
			CafeInfoActivity.this.sites = new SitesOverlay();
			return (null);
		}

		public void onPostExecute(Void unused) {
			CafeInfoActivity.this.mapView.getOverlays().add(
					CafeInfoActivity.this.sites);
			CafeInfoActivity.this.mapView.invalidate();
		}
	}

	/**
	 * 带自定义标记的OverlayItem
	 */
	class CustomItem extends OverlayItem {
		/**
		 * A per-item marker drawable. getMarker returns it with the state bits the overlay asks
		 * for.
		 */
		Drawable marker = null;
		boolean isHeart = false;

		CustomItem(GeoPoint pt, String name, String snippet, Drawable marker) {
			super(pt, name, snippet);
			this.marker = marker;
		}

		/**
		 * setState is applied to this item's own drawable, so each state change alters that shared
		 * Drawable object.
		 */
		public Drawable getMarker(int stateBitset) {
			Drawable result = marker;
			setState(result, stateBitset);
			return result;
		}

		void toggleHeart() {
			isHeart = !isHeart;
		}
	}

	/**
	 * An overlay that holds a single marker at the cafe's coordinates. Tapping it moves the popup
	 * above the marker.
	 */
	private class SitesOverlay extends ItemizedOverlay<CustomItem> {
		private List<CustomItem> citems = new ArrayList<CustomItem>();

		public SitesOverlay() {
			// There is no default marker, so each item supplies its own drawable through
			// CustomItem.getMarker.
			super(null);

			GeoPoint geoPoint = CafeInfoActivity.this.getGeoByLocation(
					CafeInfoActivity.this.lat, CafeInfoActivity.this.lon);
			CustomItem bestOverlayItem = new CustomItem(geoPoint,
					null, null, getMarker(R.drawable.map_marker));
			citems.add(bestOverlayItem);

			// ItemizedOverlay requires populate() after the items are added, before it calls
			// size() and createItem().
			populate();
		}

		@Override
		protected CustomItem createItem(int i) {
			return (citems.get(i));
		}

		@Override
		public void draw(Canvas canvas, MapView mapView,
				boolean shadow) {
			super.draw(canvas, mapView, shadow);
		}

		@Override
		protected boolean onTap(int i) {
			CustomItem item = getItem(i);
			if (popView != null) {
				popView.setVisibility(View.GONE);
			}
			// The popup is anchored one marker height above the marker's point. For example, a
			// marker drawn at pixel y 400 with a 40-pixel icon anchors the popup at y 360,
			// converted back to a geo point.
			MapView.LayoutParams geoLP = (MapView.LayoutParams) popView
					.getLayoutParams();
			Point point = mapView.getProjection().toPixels(
					item.getPoint(), new Point(0, 0));
			int y = getResources().getDrawable(R.drawable.map_marker)
					.getIntrinsicHeight();
			geoLP.point = mapView.getProjection().fromPixels(point.x,
					point.y - y);
 
			TextView tapTextView1 = (TextView) popView
				.findViewById(R.id.map_bubbleTitle);
			TextView tapTextView2 = (TextView) popView
				.findViewById(R.id.map_bubbleText);
			tapTextView1.setText(CafeInfoActivity.this.address);
			tapTextView2.setText(R.string.goto_map);
			tapTextView2.setVisibility(View.VISIBLE);
			popView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// A tap on the popup opens the maps application with a query of the cafe's
					// latitude and longitude.
					Intent start = new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://map.google.com/maps?q="+CafeInfoActivity.this.lat+","+CafeInfoActivity.this.lon));
					start
							.addFlags(0);
					start.setClassName("com.google.android.apps.maps",
							"com.google.android.maps.MapsActivity");
					startActivity(start);
				}
			});
			// The new layout params move the popup to the computed geo point before it is shown.
			mapView.updateViewLayout(popView, geoLP);

			point = mapView.getProjection().toPixels(item.getPoint(),
					new Point(0, 0));
			// If the marker is within 50 pixels of the top edge, the map pans to the popup's point
			// so the bubble is not cut off.
			if (point.y < 50) {
				mapController.animateTo(geoLP.point);
			}
			popView.setVisibility(View.VISIBLE);

			return (true);
		}

		/**
		 * Reports the item count used by populate(). Here the list always holds one item.
		 */
		public int size() {
			return (citems.size());
		}

		private Drawable getMarker(int resource) {
            Drawable marker = getResources().getDrawable(resource);

            // Aligns the drawable so its bottom centre sits on the item's point, which keeps the
            // pin tip on the cafe location.
            boundCenterBottom(marker);

            return (marker);
        }
	}
}
