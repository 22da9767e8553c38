/*
 * Shows one event, identified by its tag, with a header image, its details and a paged list of its
 * check-ins. Details come first from the starting intent's "PeopleBean" bundle and are then
 * replaced by a background request. List pages are fetched on a worker thread and parsed by
 * ActivityXmlReader. Every worker reports back through the single Handler, which updates the list
 * and writes the same status into the empty view and the list footer. A refresh clears items and
 * fetches the latest page. Later pages pass listBeginTime from the last page, and items2 holds the
 * page most recently received.
 */
package com.teldelio.meishidr.huodong;

import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.activity.Activity;
import com.teldelio.meishidr.activity.ActivityAdapter;
import com.teldelio.meishidr.activity.ActivityXmlReader;
import com.teldelio.meishidr.main.photo.PhotoActivity;
import com.selvarix.meishitai.R;

import common.file.LocalFileAndDirectory;
import common.framework.ToastFactory;
import common.framework.tabhost.child.AbstractListActivity;
import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;
import common.util.TimeFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 活动登记
 *
 */
public class HuodongActivity extends AbstractListActivity {
	String from=null;
	String tag,img,beginTime, endTime,count,tip,rank,status;
	Bitmap imgBitmap = null;
	/**
	 * A first page is url plus the encoded tag. A later page also appends url2 and listBeginTime,
	 * for example ...?tag=<tag>&latest=false&time=<listBeginTime>.
	 */
	String url=HttpUrl.GET_LATEST_ITEMS+"?tag=";
	String url2="&latest=false&time=";
	View footerView = null;
	/**
	 * This is the begin time sent with the last non-empty page. ensureDescription(50) reads it as
	 * epoch milliseconds for display.
	 */
	private String listBeginTime = null;
	private List<Activity> items = new ArrayList<Activity>();
	/**
	 * An empty page here means there is no more data. That stops loading from scrolling.
	 */
	private List<Activity> items2 = new ArrayList<Activity>();
	private ActivityAdapter adapter = null;
	/**
	 * This is the current list loader. A worker compares itself with this field to learn whether
	 * it has been replaced.
	 */
	volatile Thread thread = null;
	/**
	 * While true, scrolling does not start another load. The handler clears it when a page message
	 * with what 50 arrives.
	 */
	boolean isRefreshing = false;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.huodong_activity);
	
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			Bundle bundle = startingIntent.getBundleExtra("PeopleBean");
			beginTime = bundle.getString("beginTime");
			endTime = bundle.getString("endTime");
			rank = bundle.getString("rank");
			status = bundle.getString("status");
			tag = bundle.getString("tag");
			tip = bundle.getString("tip");
			img=bundle.getString("img");
			count=bundle.getString("count");
			
			
			TextView huodong_header_txt=(TextView) findViewById(R.id.huodong_header_title);
			huodong_header_txt.setText(tag);
			((TextView)findViewById(R.id.tag)).setVisibility(View.GONE);
		}
		// The footer must exist before ensureDescription runs, because that method writes into it
		// through ensureFooter.
		footerView = getLayoutInflater().inflate(R.layout.content_widget_listview_footerview,null);
		ensureDescription(100);
		getListView().addFooterView(footerView);
		// ensureListUi creates the adapter, which refreshItemList needs. ensureRestUi first shows
		// the intent's details, and getHuodong later replaces them with fetched ones.
		ensureListUi();
		ensureRestUi();
		refreshItemList();
		//更新活动内容
		getHuodong();
		
	}
	/**
	 * 查询这个活动记录是否有更新
	 */
	private void getHuodong(){
		new Thread(){
			@Override
			public void run(){
				//创建返回对象
				Message message = Message.obtain();
				//执行HTTP访问，返回XML字符串
				String returnCode=Http.Get(HttpUrl.GET_HUODONG+Uri.encode(tag), true, HuodongActivity.this).getResult();
				// The fields below are written on this worker thread. They are shown only when the
				// handler receives "ensureDetail" and calls ensureRestUi again. A blank response
				// or an empty parse result sends "ensureDetailError" instead.
				if (StringFactory.isBlank(returnCode)) {
					message.obj = "ensureDetailError";
				} else {
					List<Huodong> items=HuodongXmlReader.xmlReaderOne(returnCode);
					if(items!=null&&items.size()>0){
						Huodong h=items.get(0);
						beginTime =h.getBeginTime();
						endTime = h.getEndTime();
						rank = h.getRank();
						status = h.getStatus();
						tip = h.getTip();
						img=h.getImg();
						count=h.getCount();
						message.obj = "ensureDetail";
					}else{
						message.obj = "ensureDetailError";
					}
				}
				handler.sendMessage(message);
			}
		}.start();
		
	}
	private Handler handler=new Handler(){
		public void handleMessage(Message message) {
			// A message from a list loader that a newer load has replaced is dropped.
			if(message.obj instanceof Thread&&message.obj!=thread) return;
			// Detail and image messages keep what at 0, which matches no case in
			// ensureDescription. Only list messages change the status text.
			ensureDescription(message.what);
			// If a page arrives empty after earlier items, the end has been reached (99).
			// Otherwise the page is appended, and a list that is still empty shows the no-records
			// text (97). Example: 20 items and an empty page give 99; 0 items and an empty page
			// give 97.
			if (message.what == 50) {
				if (items2 == null)
					items2 = new ArrayList<Activity>();
				if (items2.size() == 0 
						&& items.size() != 0)
					ensureDescription(99);
				else{
					items.addAll(items2);
					if(items.size()==0){
						ensureDescription(97);
					}
				}
				adapter.notifyDataSetChanged();
				isRefreshing = false;
			}else if(message.obj=="ImgPicture"){
				// The bitmap is loaded on a worker thread but set here, on the UI thread, where
				// views may be changed.
				ImageView imageView = (ImageView) findViewById(R.id.img);
				imageView.setImageBitmap(imgBitmap);
			}else if(message.obj=="ensureDetail"){
				ensureRestUi();
			}else if(message.obj=="ensureDetailError"){
				ToastFactory.Toast(R.string.error_net, HuodongActivity.this);
			}
		}
	};
	
	OnClickListener joinClick=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The join button that triggers this is shown only by ensureRestUi, and only while the
			// event is open.
			Intent intent=new Intent(HuodongActivity.this,PhotoActivity.class);
			intent.putExtra("huodong", tag);
			startActivity(intent);
		}
	};

	/**
	 * 尾记录描述更新指定的内容
	 * @param what
	 */
	private void ensureDescription(int what) {
		// Each code puts the same text in the empty view and the footer. Only 100 (loading) shows
		// the progress bars, and a code with no case changes nothing.
		switch (what) {
		case 50:// 正常
			// listBeginTime is parsed as epoch milliseconds. If it is null or not a number, the
			// exception leads to the no-new-data text (98).
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String last = sdf.format(new Date(Long.parseLong(listBeginTime)));

				ensureEmpty(last,View.GONE);
				ensureFooter(last,View.GONE);
			} catch (Exception ex) {
				ensureDescription(98);
			}

			break;
		case 99: // 已经到最后一页
			ensureEmpty(getString(R.string.data_new),View.GONE);
			ensureFooter(getString(R.string.data_end),View.GONE);

			break;
		case 97: // 没有活动记录
			ensureEmpty(getString(R.string.activity_huodong_no),View.GONE);
			ensureFooter(getString(R.string.activity_huodong_no),View.GONE);

			break;
		case 98: // 没有新数据
			ensureEmpty(getString(R.string.data_new),View.GONE);
			ensureFooter(getString(R.string.data_new),View.GONE);

			break;
		case -3: // 数据解析错误
			ensureEmpty(getString(R.string.error_net),View.GONE);
			ensureFooter(getString(R.string.error_net),View.GONE);

			break;
		case -2: // 返回数据不完整
			ensureEmpty(getString(R.string.error_net),View.GONE);
			ensureFooter(getString(R.string.error_net),View.GONE);

			break;
		case -1: // 无可用网络
			ensureEmpty(getString(R.string.error_net),View.GONE);
			ensureFooter(getString(R.string.error_net),View.GONE);

			break;
		case 100: // 正在加载
			ensureEmpty(getString(R.string.loading_data),View.VISIBLE);
			ensureFooter(getString(R.string.loading_data),View.VISIBLE);
		}
	}

	/**
	 * 更新尾记录
	 * 
	 * @param text
	 */
	private void ensureFooter(String text,int visible) {
		ProgressBar footerview_progressbar = (ProgressBar) footerView.findViewById(R.id.footerview_progressbar);
		TextView footerview_textview = (TextView) footerView.findViewById(R.id.footerview_textview);
		footerview_progressbar.setVisibility(visible);
		footerview_textview.setText(text);
	}

	/**
	 * 更新空记录
	 * 
	 * @param text
	 */
	private void ensureEmpty(String text,int visible) {
		ProgressBar empty_processbar = (ProgressBar) findViewById(R.id.empty_processbar);
		TextView empty_textview = (TextView) findViewById(R.id.empty_textview);
		empty_processbar.setVisibility(visible);
		empty_textview.setText(text);
		// A new listener is set on every call, so tapping the empty text always reloads from the
		// first page.
		empty_textview.setOnClickListener(new OnClickListener() { // 刷新

					public void onClick(View v) {
						refreshItemList();
					}
				});
	}

	/**
	 * 刷新数据列表，加载最新的数据
	 */
	public void refreshItemList() {
		ensureDescription(100);
		isRefreshing = true;
		// Clearing first makes a refresh replace the list rather than add to it. The notify
		// removes the old rows at once.
		items.clear();
		adapter.notifyDataSetChanged();
		loadItemsList(url+Uri.encode(tag));
	}

	/**
	 * 加载剩余的签到，放入数据列表
	 */
	private void loadRemnantItemList() {
		ensureDescription(100);
		isRefreshing = true;
		// Asks for rows after listBeginTime and keeps items, so the handler appends the new page.
		loadItemsList(url+Uri.encode(tag) + url2 + listBeginTime);
	}

	/**
	 * 加载签到列表
	 * 
	 * @param urlString：指定的URL
	 */
	private void loadItemsList(final String urlString) {
		try {
			// Only one load thread is tracked. A previous live one is interrupted before the next
			// starts. The interrupt does not stop its request; once replaced, it drops its result.
			if (thread != null && thread.isAlive())
				thread.interrupt();
		} catch (Exception ex) {
		}

		thread = new Thread() {
			@Override
			public void run() {
				String inputString = Http.Get(urlString, true,
						HuodongActivity.this).getResult();
				if (thread != this)
					return;
				Message message = Message.obtain();
				// The thread is passed as the message object. This lets the handler drop a message
				// from a loader that was replaced after the check above.
				message.obj = this;
				if (!StringFactory.isBlank(inputString)) {
					Map<String, Object> params = ActivityXmlReader.xmlReader(inputString);
					Object itemsObject = params.get("ItemsList");
					Object beginTimeObject = params.get("BeginTime");
					// Codes sent: -1 for a blank response, -2 when ItemsList or BeginTime is
					// missing, -3 for values of the wrong type, and 50 for a page, which may be
					// empty.
					if (itemsObject == null || beginTimeObject == null)
						message.what = -2;
					else {
						try {
							// 更新开始时间
							items2 = (List<Activity>) itemsObject;
							String beginTime = (String) beginTimeObject;
							// Both branches report 50. listBeginTime changes only when a non-empty
							// page comes with a non-blank begin time, so an empty final page keeps
							// the previous value.
							if (!StringFactory.isBlank(beginTime)
									&& items2.size() != 0) {
								message.what = 50;
								listBeginTime = beginTime;
							} else {
								message.what = 50;
							}
						} catch (Exception ex) {
							message.what = -3;
						}
					}
				} else
					message.what = -1;
				handler.sendMessage(message);
			};
		};
		thread.start();
	}

	/**
	 * 更新ListView
	 */
	public void ensureListUi() {
		// 滚动
		getListView().setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: 10 rows plus the footer give totalItemCount 11. With firstVisibleItem 5
				// and 6 rows visible, 5 + 6 == 11, so the next page loads. The > 1 test skips the
				// case where only the footer exists.
				if (totalItemCount > 1 && firstVisibleItem + visibleItemCount == totalItemCount // 最后一条记录已经显示
						&& !isRefreshing// 当前不处于刷新状态
						&& items2.size() != 0) {// 上次加载的列表不为空
					loadRemnantItemList();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

		});

		// 选择
		getListView().setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int position, long id) {
						// Selecting the footer loads the next page and moves the selection back to
						// the row above it.
						if (footerView == view) {
							loadRemnantItemList();
							getListView().setSelection(position - 1);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});

		// 创建适配器
		adapter = new ActivityAdapter(this, items, getListView());
		setListAdapter(adapter);

		// 单击
		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterView, View view,
							int position, long id) {
						// A position equal to the adapter's count is one past the last item, which
						// is the footer row.
						if (position == getListAdapter().getCount())
							loadRemnantItemList();
						else {
							Activity item = (Activity) getListAdapter()
									.getItem(position);
							// Each field of the clicked check-in is copied under its own name. The
							// bundle is sent as "ItemBean" with From "huodong", and the intent
							// data carries the checkin id.
							Bundle itemBundle = new Bundle();
							itemBundle.putString("id", item.getId());
							itemBundle.putString("img", item.getImg());
							itemBundle.putString("type", item.getType());
							itemBundle.putString("time", item.getTime());
							itemBundle.putString("foodId", item.getFoodId());
							itemBundle.putString("foodName", item.getFoodName());
							itemBundle.putString("userId", item.getUserId());
							itemBundle.putString("userName", item.getUserName());
							itemBundle.putString("cafeId", item.getCafeId());
							itemBundle.putString("cafeName", item.getCafeName());
							itemBundle.putString("rate", item.getRate());
							itemBundle.putString("clientName", item.getClientName());
							itemBundle.putString("description", item.getDescription());
							itemBundle.putString("userLogo", item.getUserLogo());
							itemBundle.putString("checkinId", item.getCheckinId());
							itemBundle.putString("lat", item.getLat());
							itemBundle.putString("lon", item.getLon());
							itemBundle.putString("commentCount", item.getCommentCount());
							itemBundle.putString("likeCount", item.getLikeCount());
							itemBundle.putString("favoriteCount", item.getFavoriteCount());
							itemBundle.putString("huodong", item.getHuodong());
							
							MobclickAgent.onEvent(HuodongActivity.this,"huodong","click");
							
							Intent intent = new Intent(
									"android.intent.action.Checkin");
							intent.setData(Uri.parse("msdata://checkin"
									+ item.getCheckinId()));

							intent.putExtra("ItemBean", itemBundle);
							intent.putExtra("From", "huodong");
							factory.startActivity(intent);
						}

					}
				});
	}
	/**
	 * 显示活动详情，并加载头部图片
	 */
	private void ensureRestUi(){
		//加载头部图片
		new Thread(){
			public void run(){
				
				imgBitmap = null;
				// The image is first looked up in the local file cache by URL. Only on a miss is
				// it downloaded, scaled to the ImageView's layout size when both sides are
				// positive, and saved back to the cache.
				if(img!= null){
					//先检测本地文件信息
					String logoDirectory=LocalFileAndDirectory.UrlDirectoryCheck(img);
					imgBitmap =LocalFileAndDirectory.GetBitmap(logoDirectory);

					if (imgBitmap == null) {
						imgBitmap = Http.LoadPicture(img);
						if (imgBitmap != null) {
							ImageView imageView=(ImageView)findViewById(R.id.img);
							int imageWidth = imageView.getLayoutParams().width;
							int imageHeight = imageView.getLayoutParams().height;
							if(imageWidth>0&&imageHeight>0){
								imgBitmap=Bitmap.createScaledBitmap(imgBitmap,imageWidth,imageHeight, true);
							}
							LocalFileAndDirectory.SaveBitmap(logoDirectory, imgBitmap);
						}
					}
				}
				// When no image is found, no message is sent and the view keeps what it had.
				if(imgBitmap!= null){
					Message message = Message.obtain();
					message.obj = "ImgPicture";
					handler.sendMessage(message);
				}
			} 
		}.start();

		//活动标签
		TextView tag_txt=(TextView)findViewById(R.id.tag);
		TextView tip_txt=(TextView)findViewById(R.id.tip);
		TextView count_txt=(TextView)findViewById(R.id.counts);
		
		// These lines run on the calling thread and read the fields that getHuodong may have
		// replaced.
		tag_txt.setText(tag);
		tip_txt.setText(tip);
		count_txt.setText(count);
		Date endTimeDate =null;
		// The join button is made visible only for status "1" (any case) and only when the end
		// time cannot be parsed or has not yet passed. Otherwise this code does not touch it.
		if("1".equalsIgnoreCase(status)){
			endTimeDate=TimeFactory.TimeFormat(endTime, true);
			if (endTimeDate == null || !TimeFactory.TimePassed(endTimeDate)) {
				View join = findViewById(R.id.join);
				join.setVisibility(View.VISIBLE);
				join.setOnClickListener(joinClick);
			}
		}
	}
}
