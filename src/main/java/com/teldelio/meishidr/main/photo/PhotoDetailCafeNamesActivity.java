/*
 * Lets the user pick a cafe near a latitude/longitude pair, passed in or chosen on a map screen,
 * and hands the choice back to the caller as a result. onCreate reads the extras and starts a
 * load. The worker thread fetches every page of names and posts the list to the handler, which
 * swaps it into cafeNames and refilters it. selectList rebuilds the adapter on each keystroke. The
 * footer row reports the load state, and tapping it opens the map, whose result starts a new load.
 */
package com.teldelio.meishidr.main.photo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.cafe.CafeBasicInfo;
import com.teldelio.meishidr.cafe.CafeBasicInfoXmlReader;
import com.selvarix.meishitai.R;

import common.framework.activity.stat.StatListActivity;
import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotoDetailCafeNamesActivity extends StatListActivity {
	/**
	 * Coordinates come from the launching intent, or from the map screen's result, and are sent as
	 * query parameters on every page request.
	 */
	private String lat = null;
	private String lon = null;
	private String cafeId = null;
	private String cafeName = null;
	/**
	 * Becomes true once the map screen returns a location; it then picks the "new cafe" or "no
	 * location" footer text instead of the location error text.
	 */
	private boolean mannual_located = false;

	
	View footerView = null;
	/**
	 * False while a load is in flight, so selectList shows the loading footer; it becomes true
	 * only when the handler receives code 4.
	 */
	boolean listFlag = false;
	
	private List<CafeBasicInfo>  cafeNames = new ArrayList<CafeBasicInfo>();
	/**
	 * Rebuilt from cafeNames on every non-blank filter, so row positions in the list index into
	 * this list, not cafeNames.
	 */
	private List<CafeBasicInfo>  cafeNamesSelected = new ArrayList<CafeBasicInfo>();

	private PhotoDetailCafeNamesAdapter adapter = null;
	/**
	 * A worker posts only while it is still the thread stored here, so starting a new load
	 * silences any older one.
	 */
	volatile Thread thread = null; // 最新的加载线程
	
	private Handler handler = new Handler()
	{
		public void handleMessage(Message message)
		{
			// Workers send only 4 (list ready) or -99 (fetch or parse failed); every other code is
			// handed to ensureDescription as a footer state.
			if (message.what == 4)
			{
				// 加载线程建好的列表在主线程换上
				cafeNames = (List<CafeBasicInfo>) message.obj;
				listFlag = true;
				// Reapplies whatever the user has typed so far, so text entered during loading
				// filters the new list at once.
				selectList(cafeName);

			}
			else
			{
				ensureDescription(message.what);
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 去掉标题，设置背景
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);

		setContentView(R.layout.checkin_detail_cafe_name_activity);
		
		footerView = getLayoutInflater().inflate(R.layout.content_widget_listview_footerview,null);
		// getExtras() must be non-null; the caller has to pass at least one extra or this line
		// throws.
		cafeId = getIntent().getExtras().getString("cafeId");
		cafeName = getIntent().getExtras().getString("cafeName");
		lat = getIntent().getExtras().getString("lat");
		lon = getIntent().getExtras().getString("lon");
		
		ensureUi();
		// Sets the footer to loading before it is attached, so it never shows its empty layout.
		ensureDescription(100);
		getListView().addFooterView(footerView);
		
		// Both coordinates are required to query by position; without them the footer shows the
		// no-location text and the map opens so the user can pick a point.
		if((!StringFactory.isBlank(lat))&&(!StringFactory.isBlank(lon)))
		{
			refreshCafeNameList();
		}
		else
		{
			ensureDescription(-3);
			goToMap();
		}
	}
	
	/**
	 * Maps a state code to footer text and spinner visibility. Only 100 shows the spinner. 1 and 2
	 * mean matches exist, -1 and -2 mean none; within each pair the text depends only on
	 * mannual_located. -99 is a network error and -3 means no coordinates. Any other code leaves
	 * the footer unchanged.
	 */
	private void ensureDescription(int flag)
	{
		switch(flag)
		{
		case -99:
			ensureFooter(this.getString(R.string.error_net),View.GONE);
			break;
		case 100:
			ensureFooter(this.getString(R.string.loading_data_cafe),View.VISIBLE);
			break;
		case 1:
			if(mannual_located)
				ensureFooter(this.getString(R.string.no_location),View.GONE);
			else
				ensureFooter(this.getString(R.string.error_location),View.GONE);
			break;
		case 2:
			if(mannual_located)
				ensureFooter(this.getString(R.string.no_location),View.GONE);
			else
				ensureFooter(this.getString(R.string.error_location),View.GONE);
			//既定位又搜索，找到即（新地点）
			break;
		
		case -1:
			if(mannual_located)
				ensureFooter(this.getString(R.string.new_cafe),View.GONE);
			else
				ensureFooter(this.getString(R.string.error_location),View.GONE);
			//已定位未搜索，未找到即（自定义为新地点）
			break;
		case -2:
			if(mannual_located)
				ensureFooter(this.getString(R.string.new_cafe),View.GONE);
			else
				ensureFooter(this.getString(R.string.error_location),View.GONE);
			//已定位已搜索，未找到即（自定义为新地点）
			break;
		case -3:
			ensureFooter(this.getString(R.string.error_no_location),View.GONE);
			
		break;
		}
	
	}

	private void ensureFooter(String text, int flag)
	{
		ProgressBar footerview_progressbar = ((ProgressBar) footerView.findViewById(R.id.footerview_progressbar));
		TextView footerview_textview = ((TextView) footerView.findViewById(R.id.footerview_textview));

		footerview_progressbar.setVisibility(flag);
		footerview_textview.setText(text);
		// The footer is a real list row, so this listener and the footer-position check in
		// selectList both lead to the map.
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goToMap();
			}
		});
	}

	/**
	 * 返回、筛选、确定
	 */
	void ensureUi()
	{	
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				finish();
			}
		});
		Button confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MobclickAgent.onEvent(PhotoDetailCafeNamesActivity.this, "photo_cafe", "confirm");
				confirm();
			}
		});
		
		final EditText editText = (EditText) findViewById(R.id.name);
		TextWatcher fieldValidatorTextWatcher = new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start,
					int before, int count)
			{
				// 按键时更新
				cafeName = StringFactory.ReplaceBlank(editText.getText().toString()); 
				selectList(cafeName);
			}
			public void afterTextChanged(Editable s)
			{
			}
		};
		
		// Filled before the watcher is attached, so the initial text does not trigger a filter;
		// onCreate's load calls selectList later.
		editText.setText(cafeName);
		editText.addTextChangedListener(fieldValidatorTextWatcher);

	}
	
	/**
	 * A blank name lists all of cafeNames; otherwise it lists the names containing it. Either way
	 * it sets the footer from listFlag and the match count, then installs a fresh adapter and
	 * click listener. Tapping a cafe returns its id, name and coordinates with RESULT_OK and
	 * finishes.
	 */
	void selectList(String Name)
	{
		if(StringFactory.isBlank(Name))
		{
			if(listFlag)
			{
				if(cafeNames.size() > 0)
				{
					ensureDescription(1);
				}
				else
				{		
					ensureDescription(-1);
				}				
			}
			else
			{
				ensureDescription(100);
			}
			
			adapter = new PhotoDetailCafeNamesAdapter(this, cafeNames);
			getListView().setAdapter(adapter);
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					// The footer sits one past the last item, so with 3 cafes position 3 is the
					// footer.
					if(position == cafeNames.size())
					{
						goToMap();
					}
					else
					{
						cafeId = cafeNames.get(position).getId();
						cafeName = cafeNames.get(position).getName();				
						MobclickAgent.onEvent(PhotoDetailCafeNamesActivity.this, "photo_cafe", "click");
						Intent intent = new Intent();
						intent.putExtra("cafeId", cafeId);
						Log.i("cafe_name_activity", intent.getStringExtra("cafeId"));
						intent.putExtra("cafeName", cafeName);
						intent.putExtra("lon", lon);
						intent.putExtra("lat", lat);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});
				
		}
		else
		{		
			cafeNamesSelected = new ArrayList<CafeBasicInfo>();
			for(int i = 0; i < cafeNames.size();i++)
			{
				String namei = cafeNames.get(i).getName();
				
				// The match is case-sensitive: "Cafe" matches "Blue Cafe" but not "blue cafe". The
				// length test is implied by contains.
				if((Name.length() <= namei.length()) && namei.contains(Name))
				{
					cafeNamesSelected.add(cafeNames.get(i));
				}
			}
			if(listFlag)
			{
				if(cafeNamesSelected.size() > 0)
				{
					ensureDescription(2);
				}
				else
				{
					ensureDescription(-2);
					
				}			
			}
			else
			{
				ensureDescription(100);
			}
			
			adapter = new PhotoDetailCafeNamesAdapter(this, cafeNamesSelected);
			getListView().setAdapter(adapter);
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					if(position == cafeNamesSelected.size())
					{
						goToMap();
					}
					else
					{	
						cafeId = cafeNamesSelected.get(position).getId();
						cafeName = cafeNamesSelected.get(position).getName();
						MobclickAgent.onEvent(PhotoDetailCafeNamesActivity.this, "photo_cafe", "click");
						Intent intent = new Intent();
						intent.putExtra("cafeId", cafeId);
						intent.putExtra("cafeName", cafeName);
						intent.putExtra("lon", lon);
						intent.putExtra("lat", lat);
						setResult(RESULT_OK, intent);
						finish();
					}				
				}
			});
		}
	}
	
	/**
	 * Shows an empty list in the loading state, then fetches every page on a worker thread into
	 * its own list. It posts code 4 with that list on success and -99 on a blank or incomplete
	 * first response; a load replaced by a newer one posts nothing.
	 */
	void refreshCafeNameList()
	{
		listFlag = false;
		ensureDescription(100);
		cafeNames.clear();
		selectList("");
		thread = new Thread()
		{

			public void run()
			{
				// Page 1 is requested without pageNo; its response also carries totalPages.
				String inputString = Http.Get(HttpUrl.GET_RESTNAME_BY_POS + "?lat="+lat+"&lon="+lon, true, PhotoDetailCafeNamesActivity.this).getResult();
				Log.i("cafe",inputString);
				Message message = Message.obtain();
				if(!StringFactory.isBlank(inputString))
				{
					Map<String, Object> map = CafeBasicInfoXmlReader.xmlReader(inputString);
					Object postsList = map.get("ItemsList");
					Object totalPagesObj = map.get("totalPages");

					if ((null != postsList) && (null != totalPagesObj))
					{
						List<CafeBasicInfo> names = (List<CafeBasicInfo>)postsList;
						String totalPagesObj2 = (String)totalPagesObj;
						try {
						// If totalPages is not numeric, the exception is swallowed and page 1's
						// names are still posted with code 4.
						int totalpages1 = Integer.valueOf(totalPagesObj2);
	
						//后续page
						if(totalpages1 > 1)
						{
							// Requests pages 2 through totalPages inclusive; for totalPages 3 that
							// is pages 2 and 3. A blank or item-less page is skipped, not treated
							// as a failure.
							for(int i = 2; i < totalpages1 + 1;i++)
							{
								 inputString = Http.Get(HttpUrl.GET_RESTNAME_BY_POS + "?lat="+lat+"&lon="+lon+"&pageNo="+i, true, PhotoDetailCafeNamesActivity.this).getResult();
								if(!StringFactory.isBlank(inputString))
								{
									map = CafeBasicInfoXmlReader.xmlReader(inputString);
									postsList = map.get("ItemsList");
									if (null != postsList)
									{
										names.addAll((List<CafeBasicInfo>)postsList);
									}
			
								}
							}
						}
						} catch (Exception e) {
							
						
						}
						// Pages are appended in order onto page 1's list, and that list becomes
						// cafeNames on the main thread.
						message.what = 4;
						message.obj = names;
					}
					else
					{
						message.what = -99;
					}
				}
				else
				{
					message.what = -99;
				}
				if (thread != this) return; // 已被新的加载（如在地图上另选了地点）替换
				handler.sendMessage(message);
			}
		};
		thread.start();
	}
	
	
	/**
	 * Returns the typed name as the choice. The id is that of the first loaded cafe whose name
	 * equals it ignoring case, and null if the name is blank, nothing matches or no list has
	 * loaded. With cafes "Blue" (id 7) and "Red", typing "blue" returns id 7.
	 */
	void confirm()
	{
		
		if (cafeNames.size()>0)
		{
			if((cafeName==null) || (cafeName.equals("")))
			{
				cafeId = null;
			}
			else
			{
				for (int i=0;i<cafeNames.size();i++)
				{
					// Each mismatch resets cafeId, so a match must stop the loop; otherwise a
					// later mismatch would clear the found id.
					if(cafeName.equalsIgnoreCase(cafeNames.get(i).getName()))
					{
						cafeId = cafeNames.get(i).getId();
						break;
					}
					else
					{
						cafeId = null;
					}
				}
			}
			
		}
		else
		{
			cafeId = null;
		}
		Intent intent = new Intent();
		intent.putExtra("cafeId", cafeId);
		intent.putExtra("cafeName", cafeName);
		intent.putExtra("lon", lon);
		intent.putExtra("lat", lat);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Passes the current coordinates so the map opens at them; they are null when onCreate found
	 * none.
	 */
	void goToMap()
	{
		MobclickAgent.onEvent(PhotoDetailCafeNamesActivity.this, "photo_cafe", "map");
		Intent intentMap = new Intent(PhotoDetailCafeNamesActivity.this,
				PhotoDetailLocationActivity.class);
		//加入经纬度，由这条信息显示出location界面的地点
		intentMap.putExtra("lon", lon);
		intentMap.putExtra("lat", lat);
		startActivityForResult(intentMap, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 0:
			if (RESULT_OK == resultCode) {
				// A new point resets the list through refreshCafeNameList. Any earlier worker is
				// replaced in the thread field, so its result is dropped.
				mannual_located = true;
				lat = data.getExtras().getString("lat");
				lon = data.getExtras().getString("lon");
				refreshCafeNameList();		
			}
			break;
		default:
			break;
		}
	}
}
