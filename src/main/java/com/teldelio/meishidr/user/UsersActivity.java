/*
 * Lists, page by page, the users returned by the GET_FRIENDS address for the user id in the intent
 * extra "otherUserId", reporting load state in a footer row and an empty view. onCreate sets up
 * the views, wires the list listeners and adapter, and then triggers the first load; further pages
 * are requested when the list reaches its end or the footer is clicked or selected. A fresh worker
 * thread per load fetches and parses the XML and posts a status code to handler on the UI thread,
 * which merges the page into items shared with the adapter; only the worker held in thread may
 * deliver.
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

public class UsersActivity extends AbstractListActivity {

	/**
	 * otherUserId is appended straight after this address; url2 and a page number follow only when
	 * asking for a later page.
	 */
	String url=HttpUrl.GET_FRIENDS;
	String url2="?pageNo=";
	/**
	 * Last page number the server reported; 0 until a non-empty page is parsed, and the next-page
	 * request uses this plus one.
	 */
	int pageNo=0;
	
	private String otherUserId=null;
	private String userName=null;
	private String from=null;
	View footerView=null;
    /**
     * Passed by reference into UsersAdapter, so changes here appear in the list after
     * notifyDataSetChanged.
     */
    private List<FollowUser> items = new ArrayList<FollowUser>();
    /**
     * Page most recently parsed by the worker; an empty page here stops automatic loading on
     * scroll.
     */
    private List<FollowUser> items2 = new ArrayList<FollowUser>();
    private UsersAdapter adapter = null;
    /**
     * Marks the active loader; volatile so the worker's identity check reads the latest value
     * written on the UI thread.
     */
    volatile Thread thread = null;
    boolean isRefreshing = false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.listactivity_back);
		
		footerView=getLayoutInflater().inflate(R.layout.content_widget_listview_footerview, null);
		// Extras must be present; the keys read are "otherUserId", "userName" and "From".
		otherUserId=getIntent().getExtras().getString("otherUserId");
		userName=getIntent().getExtras().getString("userName");
		from=getIntent().getExtras().getString("From");
		
		ensureHeader();	
		
		// First. Add empty descriptions
        ensureDescription(100);       
        // The footer goes in before the adapter is set in ensureListUi, as older ListView versions
        // demand.
        getListView().addFooterView(footerView);
        
        // Second. Add ui list of users
        ensureListUi();  
        // Has to come after ensureListUi, which creates the adapter that refreshItemList notifies.
        refreshItemList();
	}
    
    void ensureHeader(){
		TextView text=(TextView)findViewById(R.id.title);
		text.setText(String.format(getString(R.string.followuser_title), userName));
	}
    
	/**
	 * Turns a status code into the message shown by the empty view and the footer: -1, -2 and -3
	 * all show the network-error text, 50 the loaded page number, 97 that there are no users, 99
	 * the end of data, 100 loading with spinners. Other codes leave the views as they are.
	 */
	private void ensureDescription(final int flag) {
	    switch(flag){
		    case -1:
		    	ensureEmpty(getString(R.string.error_net_refresh), View.GONE);
		    	ensureFooter(getString(R.string.error_net_refresh),View.GONE);
		    	break;
		    case -2:
		    	ensureEmpty(getString(R.string.error_net_refresh), View.GONE);
		    	ensureFooter(getString(R.string.error_net_refresh),View.GONE);
		    	break;
		    case -3:
		    	ensureEmpty(getString(R.string.error_net_refresh), View.GONE);
		    	ensureFooter(getString(R.string.error_net_refresh),View.GONE);
		    	break;
		    case 50:	    	
		    	// Reads pageNo after the worker has set it, so a response reporting page 2 shows
		    	// 2.
		    	ensureEmpty(String.format(getString(R.string.data_page), pageNo),View.GONE);
		    	ensureFooter(String.format(getString(R.string.data_page), pageNo),View.GONE);
		    	break;
		    case 97:
		    	// From equal to "main", ignoring case, picks followuser_you_no; anything else,
		    	// including null, picks followuser_no.
		    	if("main".equalsIgnoreCase(from)){		    	
			    	ensureEmpty(getString(R.string.followuser_you_no), View.GONE);
			    	ensureFooter(getString(R.string.followuser_you_no),View.GONE);
		    	}else{		    	
			    	ensureEmpty(getString(R.string.followuser_no), View.GONE);
			    	ensureFooter(getString(R.string.followuser_no),View.GONE);
		    	}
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
	    }
    }
	
	private void ensureFooter(String string, int flag){
		ProgressBar footerview_progressbar=(ProgressBar)footerView.findViewById(R.id.footerview_progressbar);
		TextView footerview_textview=(TextView)footerView.findViewById(R.id.footerview_textview);
		footerview_progressbar.setVisibility(flag);	
		footerview_textview.setText(string);	
	}
	
	private void ensureEmpty(String string, int flag) {
		ProgressBar empty_processbar=(ProgressBar)findViewById(R.id.empty_processbar);
		TextView empty_textview=(TextView)findViewById(R.id.empty_textview);
		empty_processbar.setVisibility(flag);		
		empty_textview.setText(string);
		// Each call reinstalls the listener, so a tap on the empty text restarts loading from the
		// first page in any state.
		empty_textview.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {	
				refreshItemList();
			}			
		});	
	}
	
    // Refresh the users list.
 	public void refreshItemList() {	
 		ensureDescription(100);
        isRefreshing = true;
        // Clearing before the request removes old rows during the load; without a pageNo parameter
        // the server decides which page comes back.
        items.clear();
        adapter.notifyDataSetChanged();
        loadItemsList(url+otherUserId);
    }
 	
 	// Load the next page of the users list.
 	private void loadRemnantItemList() {	
 		ensureDescription(100);
        isRefreshing = true;
        // Rows stay and the result is appended; with pageNo 4 the URL ends in "?pageNo=5".
        loadItemsList(url+otherUserId+url2+(pageNo+1));
    }
 	
 	private void loadItemsList(final String urlString) {	
 		try{
			 // Interrupting only sets the flag on the previous loader; its request still returns,
			 // and the loader then drops the result because thread no longer names it.
			 if(thread!=null&&thread.isAlive()){
				 thread.interrupt();
			 }
		}catch(Exception e){}
		thread = new Thread() {

			@Override
			public void run() {
				String inputString=Http.Get(urlString, true, UsersActivity.this).getResult();
				// 已被新的读取替换：丢弃结果
				if(thread!=this) return;
				Message message = Message.obtain();		
				// The worker itself rides in the message so handleMessage can ignore results from
				// a load that was replaced.
				message.obj=this;
		
				if (!StringFactory.isBlank(inputString)) {
					// "ItemsList" must hold the page's list and "pageNo" its number as a string;
					// if either is absent the code is -2.
					Map<String, Object> map=FollowUserXmlReader.xmlReader(inputString);
					Object obj=map.get("ItemsList");
					Object o_pageNo=map.get("pageNo");
					if(obj!=null&&o_pageNo!=null){
						// A value of an unexpected type or a page string that is not a number
						// throws inside this block and is reported as -3.
						try{
							items2=(List)obj;
							String s_pageNo=(String)o_pageNo;
							// Code 50 is sent either way; only a non-empty page with a page number
							// moves pageNo forward.
							if(!StringFactory.isBlank(s_pageNo)&&items2.size()!=0){
								message.what=50;
								pageNo=Integer.valueOf(s_pageNo);
							}else{
								message.what=50;
							}
						}catch(Exception e){
							message.what=-3;
						}
					}else{
						message.what=-2;
					}
				}else{
					message.what=-1;
				}
				handler.sendMessage(message); 					
			}
		};
		thread.start();
    }
    
    // Handler for processing messages posted by load data thread.
    private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message message) {  
			// 被替换的读取线程在替换前发出的消息也丢弃
			if(message.obj!=thread) return;
			
			// Every code first updates the text; for 50 the code below may overwrite it with 99 or
			// 97.
			ensureDescription(message.what);
			
			// On -1, -2 or -3 this block is skipped and isRefreshing stays true, so only a tap on
			// the empty text or the footer starts another load.
			if(message.what==50){
				if(items2==null){
					items2=new ArrayList<FollowUser>();
				}
				//最后一页时
				if(items2.size()==0&&items.size()!=0){					
					ensureDescription(99);
				}else{
					items.addAll(items2);
					if(items.size()==0){
						ensureDescription(97);
					}
				}
				adapter.notifyDataSetChanged();
				
				isRefreshing = false;
			}
		}
	};
    
	public void ensureListUi() {
	
	    // Listen for scroll changes in order to know when to fire off requests
		// to load more items.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
	
		    // Called many times while the list end remains visible; isRefreshing keeps those calls
		    // from each launching a load.
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem,
		    		int visibleItemCount, int totalItemCount) {
		        // Only if the total number of items is more than 1 (that is, more
		        // than just the footer item), and only if all items are visible
		        // and the last page was not empty, load more data automatically.
		        if (totalItemCount > 1
		                && firstVisibleItem + visibleItemCount == totalItemCount
		                && !isRefreshing
		                &&items2.size()!=0) {
		        	loadRemnantItemList();
		        }
		    }
	
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    }
		});
		
		// Listen for item selections in order to know when the footer item is
		// selected in order to load more data.
		getListView().setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
	
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View selectedView,
		    		int position, long id) {
		        // Fired when keyboard or trackball focus lands on the footer; touch input reaches
		        // onItemClick rather than this.
		        if (footerView == selectedView) {
		        	loadRemnantItemList();
		        	// Issue a request to set selection back to the last data item
		        	// in the list.
		        	getListView().setSelection(position - 1);
		        }
		    }
	
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
	    
	    // Adapt items to an UI ListView
	    adapter = new UsersAdapter(this, items, getListView());
		setListAdapter(adapter);
	
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    	public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				// The adapter count equals items.size(), so the footer's position is that count;
				// with 15 rows the footer is position 15.
				if (position == getListAdapter().getCount()) {
					// The footer was clicked, so load the next page.
					loadRemnantItemList();
				}else{
					String userId=items.get(position).getId();
					String userName=items.get(position).getName();
					if(StringFactory.isBlank(userId)){
						ToastFactory.Toast(R.string.error_net,UsersActivity.this);
		    		}else{
		    			Account ab=AccountFactory.getAccountBean(UsersActivity.this);
		    			// A logged-in user whose stored id equals the row's id gets a toast rather
		    			// than the profile screen.
		    			if(ab.hasLogged()&&(userId.equals(ab.getUserId()))){
				    		ToastFactory.Toast(R.string.yourself,UsersActivity.this);
				    	}else{
				    		MobclickAgent.onEvent(UsersActivity.this,"followuser", "click");
				    		
				    		Bundle b=new Bundle();
				    		b.putString("id", userId);
				    		b.putString("name", userName);
				    		b.putString("From", "users");
							Intent intent=new Intent("android.intent.action.User");
							intent.setData(Uri.parse("msdata://user"+userId));
							intent.putExtra("PeopleBean", b);
							factory.startActivity(intent);
				    	}
		    		}
				}
	           }
	   });
   }
}
