/*
 * Lets the user pick or type a food name for a cafe, and returns it to the caller as foodId and
 * foodName extras with RESULT_OK. onCreate reads the cafe and food extras and wires the back,
 * confirm and text-watch controls. refreshFoodNameList then starts a worker thread that gathers
 * every page of the cafe's foods and hands the list to the handler, which swaps it into foodNames
 * on the main thread. Each keystroke and each finished load runs selectList, which rebuilds the
 * adapter over the full list or its substring matches and sets the footer message through
 * ensureDescription. Tapping a row returns that food; confirm returns the typed name with the id
 * of a case-insensitive exact match, or a null id.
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
import com.teldelio.meishidr.food.Food;
import com.teldelio.meishidr.food.FoodXmlReader;
import com.selvarix.meishitai.R;

import common.framework.activity.stat.StatListActivity;
import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotoDetailFoodNamesActivity extends StatListActivity {
	/**
	 * A blank cafeId means no server list is fetched; a blank cafeName switches most footer states
	 * to the suggestion text.
	 */
	private String cafeId = null;
	private String cafeName = null;
	private String foodId = null;
	private String foodName = null;
	View footerView = null; 
	/**
	 * Stays false until the server list arrives; while false, selectList keeps the loading footer
	 * instead of reporting found or not found.
	 */
	boolean listFlag = false;
	
	private List<Food> foodNames = new ArrayList<Food>();
	/**
	 * Holds the rows on screen while a non-blank filter is applied; click positions index into it.
	 */
	private List<Food> foodNamesSelected = new ArrayList<Food>();
	private PhotoDetailFoodNamesAdapter adapter = null;
    
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Code 4 carries the complete list; any other code, such as -99 for a failed or
			// unreadable response, only changes the footer text.
			if(msg.what == 4){
				foodNames = (List<Food>) msg.obj; // 加载线程建好的列表在主线程换上
				listFlag = true;
				// Reapplies whatever the user has typed so far to the new list.
				selectList(foodName);
			} else { 
				ensureDescription(msg.what);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.checkin_detail_food_name_activity);
		
		// Inflated once and kept; ensureFooter writes the message and spinner state into it.
		footerView = getLayoutInflater().inflate(R.layout.content_widget_listview_footerview, null);
        
		cafeId = getIntent().getStringExtra("cafeId");
		cafeName = getIntent().getStringExtra("cafeName");
		// getExtras() is dereferenced directly, so the caller must start this activity with
		// extras.
		foodId = getIntent().getExtras().getString("foodId");
		foodName = getIntent().getExtras().getString("foodName");
		ensureUi();
		// For a named cafe without an id, code 100 shows the new-cafe text without a spinner,
		// since no list will be fetched.
		ensureDescription(100);
		// Added before refreshFoodNameList sets the first adapter; on older Android releases
		// addFooterView fails once an adapter is set.
		getListView().addFooterView(footerView);
		refreshFoodNameList();
		// 在 refreshFoodNameList 之后：惊喜指定的美食不被加载开始时的空列表盖掉，加载完成前先显示
		preShowSurpriseFoods();
	}
	
	private void preShowSurpriseFoods() {
		
		// Missing or blank leaves the list alone. Otherwise each comma-separated entry becomes a
		// Food built from its name, e.g. "a,b" gives two rows, listed and picked from until the
		// cafe's own list arrives.
		String assignedFoods = getIntent().getStringExtra("assinged_foods");
		Log.i("foodname","" + assignedFoods);
		if(!StringFactory.isBlank(assignedFoods)) {
			String[] foods = assignedFoods.split(",");
			List<Food> foodsList = new ArrayList<Food>();
			for(String food : foods) {
				foodsList.add(new Food(food));
			}
			// From here, confirm and the click listener that selectList installed look rows up in
			// this list until the handler swaps in the fetched one.
			foodNames = foodsList;
			PhotoDetailFoodNamesAdapter adapter = new PhotoDetailFoodNamesAdapter(this, foodsList);
			this.setListAdapter(adapter);
		}
	}

	/**
	 * Maps a state code to a footer message and spinner: 1 full list, 2 filter has matches, -1
	 * empty list, -2 no match, 100 loading, -99 network error; other codes change nothing. Without
	 * a cafe name, every code except -99 shows the suggestion text.
	 */
	private void ensureDescription(int state) {
		switch(state){
		case 1:
			if (StringFactory.isBlank(cafeName)) {
				ensureFooter(getString(R.string.food_suggestion),View.GONE);
			}else{
				ensureFooter(getString(R.string.food_list),View.GONE);
			}
			break;
		case 2:
			if (StringFactory.isBlank(cafeName)) {
				ensureFooter(getString(R.string.food_suggestion),View.GONE);
			}else{
				ensureFooter(String.format(getString(R.string.food_list_selected), foodName),View.GONE);
			}
			break;
		case 100:
			if (StringFactory.isBlank(cafeName)) {
				ensureFooter(getString(R.string.food_suggestion),View.GONE);
			}else {
				if(StringFactory.isBlank(cafeId)) {
					ensureFooter(getString(R.string.food_newcafe),View.GONE);
				} else {
					ensureFooter(getString(R.string.loading_data_food),View.VISIBLE);
				}
			}
			break;
		case -2:
			if (StringFactory.isBlank(cafeName)) {
				ensureFooter(getString(R.string.food_suggestion),View.GONE);
			}else{
				ensureFooter(String.format(getString(R.string.food_nolist_selected), foodName),View.GONE);
			}
			break;
		case -1:
			if (StringFactory.isBlank(cafeName)) {
				ensureFooter(getString(R.string.food_suggestion),View.GONE);
			}else{
				ensureFooter(getString(R.string.food_nolist),View.GONE);
			}
			break;
		case -99:
			ensureFooter(getString(R.string.error_net),View.GONE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The views are looked up on each call; only state 100 with both a cafe name and an id passes
	 * VISIBLE for the spinner.
	 */
	private void ensureFooter(String description,int progressbarVisibility){
		ProgressBar footerview_progressbar = (ProgressBar) footerView.findViewById(R.id.footerview_progressbar);
		TextView footerview_textview = (TextView) footerView.findViewById(R.id.footerview_textview);
		
		footerview_progressbar.setVisibility(progressbarVisibility);
		footerview_textview.setText(description);
	}
	
	void ensureUi() {
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(PhotoDetailFoodNamesActivity.this, "photo_food", "confirm");
				confirm();
			}
		});

		final EditText editText = (EditText) findViewById(R.id.name);
		TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {  
				// The watcher reads the whole field, not the change arguments; the result of
				// ReplaceBlank becomes foodName, which confirm later returns.
				foodName = StringFactory.ReplaceBlank(editText.getText().toString());
				selectList(foodName);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};
		// Set before the listener is attached, so the preset name does not filter here; the first
		// filter by it runs when the list arrives.
		editText.setText(foodName);
		editText.addTextChangedListener(fieldValidatorTextWatcher);
	}
	
	/**
	 * A blank condition shows all of foodNames. Otherwise it keeps names that contain the
	 * condition as a case-sensitive substring: "rice" keeps "fried rice" but not "Rice cake". Each
	 * call installs a new adapter and click listener.
	 */
	void selectList(String condition){
		if(StringFactory.isBlank(condition)){
			
			if(listFlag){
				if(foodNames.size()>0){
					ensureDescription(1);
				}else{
					ensureDescription(-1);
				}
			} else {
				ensureDescription(100);
			}
			
			adapter = new PhotoDetailFoodNamesAdapter(PhotoDetailFoodNamesActivity.this,foodNames);
			getListView().setAdapter(adapter);	
			getListView().setOnItemClickListener( new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {	            	
	            	// the footer sits at position == size
	            	if(position != foodNames.size()){
	            		// Picking a row returns its id and name at once, without going through
	            		// confirm.
	            		foodId = foodNames.get(position).getFoodId();
	            		foodName = foodNames.get(position).getFoodName();
	            		
	            		MobclickAgent.onEvent(PhotoDetailFoodNamesActivity.this, "photo_food", "click");
	            		
	            		Intent intent = new Intent();
	    		        intent.putExtra("foodId", foodId);
	    		        intent.putExtra("foodName", foodName);
	    		        setResult(RESULT_OK, intent);
	    		        finish();
	            	} 
	            }
	        	});
		}else{
			foodNamesSelected = new ArrayList<Food>();
			for(int i=0;i<foodNames.size();i++){
				String foodname = foodNames.get(i).getFoodName();
				// Names shorter than the condition cannot contain it, so they are skipped before
				// the contains test.
				if(condition.length()>foodname.length()){
					continue;
				}
				if(foodname.contains(condition)){
					foodNamesSelected.add(foodNames.get(i));
				}
			}
			if(listFlag){
				if(foodNamesSelected.size()>0){
					ensureDescription(2);
				}else{
					ensureDescription(-2);
				}
			} else {
				ensureDescription(100);
			}
			adapter = new PhotoDetailFoodNamesAdapter(PhotoDetailFoodNamesActivity.this,foodNamesSelected);
			getListView().setAdapter(adapter);	
			getListView().setOnItemClickListener( new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {	            	
	            	// The same footer guard applies, with positions indexing the filtered rows.
	            	if(position != foodNamesSelected.size()){
	            		foodId = foodNamesSelected.get(position).getFoodId();
	            		foodName = foodNamesSelected.get(position).getFoodName();
	            		
	            		MobclickAgent.onEvent(PhotoDetailFoodNamesActivity.this, "photo_food", "click");
	            		
	            		Intent intent = new Intent();
	    		        intent.putExtra("foodId", foodId);
	    		        intent.putExtra("foodName", foodName);
	    		        setResult(RESULT_OK, intent);
	    		        finish();
	            	} 
	            }
	        	});
		}
	}
	
	/**
	 * Clears the list and shows it empty with the loading state. When cafeId is set, a worker
	 * thread then fetches page 1 and every later page into its own list, posted with code 4.
	 */
	void refreshFoodNameList(){
		// Reset before the clear so that selectList("") below reports loading instead of an empty
		// list.
		listFlag = false;
		ensureDescription(100);
		foodNames.clear(); 
		selectList("");
		if(!StringFactory.isBlank(cafeId)){
			new Thread(){
				public void run() {		
					// The first request carries no pageNo; its totalPages decides how many more
					// requests follow.
					String inputString = Http.Get(HttpUrl.GET_DISHNAME_BY_REST+"?cafeId="+cafeId,true,PhotoDetailFoodNamesActivity.this).getResult();
					Message message;
					if(!StringFactory.isBlank(inputString)){
						Map<String, Object> xmlReader = FoodXmlReader.xmlReader(inputString);
						Object objectList = xmlReader.get("ItemsList");
						Object objectTotalPages = xmlReader.get("totalPages");
						if(objectList!=null&&objectTotalPages!=null){
							List<Food> names = (List<Food>) objectList;
							String totalPages = (String)objectTotalPages;
							try{
								// A non-numeric totalPages throws here and is swallowed, so only
								// page 1 is posted; a failure partway through the loop posts the
								// pages gathered so far.
								int ctotalPages = Integer.valueOf(totalPages);	
								if(ctotalPages>1){
									// fetch the remaining pages and append them
									for(int i=2;i<ctotalPages+1;i++){
										inputString = Http.Get(HttpUrl.GET_DISHNAME_BY_REST+"?cafeId="+cafeId+"&pageNo="+i,true,PhotoDetailFoodNamesActivity.this).getResult();
										if(!StringFactory.isBlank(inputString)){
											objectList = FoodXmlReader.xmlReader(inputString).get("ItemsList");
											if(objectList!=null){
												names.addAll((List<Food>) objectList);
											}	
										}
									}
								}
							}catch(Exception e){}	
							message = Message.obtain();
							message.what = 4;
							message.obj = names;
						}else{
							message = Message.obtain();
							message.what = -99;
						}
					}else {
						message = Message.obtain();
						message.what = -99;
					}
					// handler was created on the main thread with the activity, so foodNames is
					// replaced there and not on this worker.
					handler.sendMessage(message);	
		        }
			}.start();
		}
	}
	
	/**
	 * Looks for a case-insensitive exact name match in foodNames, not in the filtered rows: typed
	 * "Tea" matches "tea" and returns its id. With no match, a blank name or an empty list, foodId
	 * is null and the typed name is returned anyway.
	 */
	void confirm(){
		if(foodNames.size()>0){
			if(foodName!=null&&!foodName.equals("")){
				for(int i=0;i<foodNames.size();i++){
					if(foodName.equalsIgnoreCase(foodNames.get(i).getFoodName())){
						foodId = foodNames.get(i).getFoodId();
						break;
					}
					// Cleared on every miss, so foodId stays set only when the loop leaves through
					// break.
					foodId = null;
				}	
			}else{
				foodId = null;
			}
		}else{
			foodId = null;	
		}
		
		Intent intent = new Intent();
        intent.putExtra("foodId", foodId);
        intent.putExtra("foodName", foodName);
        setResult(RESULT_OK, intent);
        finish();
	}
	
}
