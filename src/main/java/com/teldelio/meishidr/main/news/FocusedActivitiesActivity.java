/*
 * Shows a paged list of activities fetched with the local account, with all slow work on
 * background threads. onCreate builds the status texts and the list, then checkAccount tests the
 * local account on a worker and posts a code: 1 calls refreshItemList, while -5 and -4 show an
 * account message and open the login screen. A successful login returns through onActivityResult,
 * which posts code 1 so the list loads. Each page request sends the account bean, parses the XML
 * reply into items2 and beginTime, and posts code 50 or a negative error, which the handler
 * appends and displays. Scrolling to, selecting or clicking the footer fetches the next older page
 * from the saved beginTime, and only the newest list loader's result is applied.
 */
package com.teldelio.meishidr.main.news;

import android.content.Intent;
import android.net.Uri;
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
import com.teldelio.meishidr.account.LoginActivity;
import com.teldelio.meishidr.account.storage.AccountFactory;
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

public class FocusedActivitiesActivity extends AbstractListActivity {
    /**
     * First-page request with no query string; Http.Get sends the account bean along with it.
     */
    String url= HttpUrl.GET_LATEST_ITEMS;
    /**
     * Starts a query string because the base URL has none; loadRemnantItemList appends beginTime
     * after "time=".
     */
    String url2="?latest=false&time=";
    View footerView=null;
    /**
     * Changed only by a reply with a non-blank BeginTime and at least one item; it is the paging
     * mark for the next older page and the time shown for code 50.
     */
    private String beginTime=null;
    /**
     * The adapter was built on this reference, so rows are cleared and appended in place, never by
     * assigning a new list.
     */
    private List<Activity> items=new ArrayList<Activity>();
    /**
     * Latest page from a worker; the handler appends it to items, and the scroll listener asks for
     * more only while it is non-empty.
     */
    private List<Activity> items2=new ArrayList<Activity>();
    private ActivityAdapter adapter=null;
    /**
     * Newest worker, either an account check or a list load; volatile because workers compare
     * themselves with it from their own threads.
     */
    volatile Thread thread=null;
    /**
     * Set when a page request starts and cleared when its code-50 message is handled; while set,
     * the scroll listener does not start another page.
     */
    private boolean isRefreshing=false;

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int LOGIN=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.news_activities_activity);
        // Inflated without a parent so it can be handed to addFooterView.
        footerView=getLayoutInflater().inflate(R.layout.content_widget_listview_footerview, null);
        ensureHeader();
        ensureDescription(100);
        // Added before ensureListUi sets the adapter; on older platforms addFooterView must come
        // before setListAdapter.
        getListView().addFooterView(footerView);
        ensureListUi();

        // Starts the account worker, whose message leads either to the first list load or to the
        // login screen.
        checkAccount();
    }

    /**
     * LOGIN opens the login screen. Any other value does nothing.
     */
    private void onNextActivity(int which){
        switch(which){
            case LOGIN:
                Intent intent=new Intent(this,LoginActivity.class);
                startActivityForResult(intent, LOGIN);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login reloads; if login is cancelled, the account message posted
        // before it stays on screen.
        if(resultCode==RESULT_OK){
            switch(requestCode){
                case LOGIN:
                    // Posted with no obj, so the handler never drops it as stale, and code 1 then
                    // runs refreshItemList.
                    Message msg2= Message.obtain();
                    msg2.what=1;
                    handler.sendMessage(msg2);
                    break;
            }
        }
    }

    private void ensureHeader() {
        Button refreshButton=(Button) findViewById(R.id.all_refresh);
        // The refresh button records an analytics event and restarts from the account check rather
        // than reloading directly.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(FocusedActivitiesActivity.this, "focused","refresh");
                ensureDescription(100);
                checkAccount();
            }
        });
    }

    /**
     * Maps a status code to text and spinner visibility for both the empty view and the footer:
     * negative codes are failures, 1 and 100 are busy states with a spinner, 50, 97, 98 and 99 are
     * finished states, and any other code changes nothing.
     */
    private void  ensureDescription(int flag){
        switch (flag){
            case -5:
                //未登录
                ensureEmpty(getString(R.string.login_unlogin_refresh),View.GONE);
                ensureFooter(getString(R.string.login_unlogin), View.GONE);
                break;
            case -4:
                //账号异常
                ensureEmpty(getString(R.string.error_account_refresh),View.GONE);
                ensureFooter(getString(R.string.error_account), View.GONE);
                break;
            case -3:
                //解析有问题
                ensureEmpty(getString(R.string.error_net_refresh),View.GONE);
                ensureFooter(getString(R.string.error_net_refresh), View.GONE);
                break;
            case -2:
                //返回的XML有问题
                ensureEmpty(getString(R.string.error_net_refresh),View.GONE);
                ensureFooter(getString(R.string.error_net_refresh), View.GONE);
                break;
            case -1:
                //网络异常
                ensureEmpty(getString(R.string.error_net_refresh),View.GONE);
                ensureFooter(getString(R.string.error_net_refresh), View.GONE);
                break;
            case 1:
                //加载中
                ensureEmpty(getString(R.string.loading_data),View.VISIBLE);
                ensureFooter(getString(R.string.loading_data), View.VISIBLE);
                break;
            case 50:
                //新鲜事已刷新至
                try{
                    // Example: a beginTime of "0" is formatted as 1970-01-01 00:00:00 UTC, shown
                    // in the device's time zone.
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // beginTime is read as epoch milliseconds. When it is null or not numeric, the
                    // no-new-data text is shown.
                    String string=sdf.format(new Date(Long.parseLong(this.beginTime)));
                    ensureEmpty(string,View.GONE);
                    ensureFooter(string, View.GONE);
                }catch(Exception e){
                    // Reached, for example, when the first reply had a blank BeginTime and none
                    // was stored yet.
                    ensureDescription(98);
                }
                break;
            case 97:
                //关注的人无活动
                ensureEmpty(getString(R.string.activity_focused_no),View.GONE);
                ensureFooter(getString(R.string.activity_focused_no),View.GONE);
                break;
            case 98:
                //已是最新新鲜事
                ensureEmpty(getString(R.string.data_new),View.GONE);
                ensureFooter(getString(R.string.data_new), View.GONE);
                break;
            case 99:
                //已无新鲜事
                ensureEmpty(getString(R.string.data_end),View.GONE);
                ensureFooter(getString(R.string.data_end), View.GONE);
                break;
            case 100:
                //检查账号中
                ensureEmpty(getString(R.string.checking_account),View.VISIBLE);
                ensureFooter(getString(R.string.checking_account), View.VISIBLE);
                break;
        }
    }

    /**
     * Updates the list footer; flag is a View visibility constant applied to its progress bar.
     */
    private void ensureFooter(String string,int flag){
        ProgressBar footerview_progressbar = (ProgressBar) footerView.findViewById(R.id.footerview_progressbar);
        TextView footerview_textview = (TextView) footerView.findViewById(R.id.footerview_textview);

        footerview_progressbar.setVisibility(flag);
        footerview_textview.setText(string);
    }

    /**
     * Updates the list's empty view and makes its text a tap target that reloads the list; the
     * click listener is replaced on every call.
     */
    private void ensureEmpty(String string, int flag) {
        ProgressBar empty_processbar=(ProgressBar) findViewById(R.id.empty_processbar);
        TextView empty_textview=(TextView) findViewById(R.id.empty_textview);
        empty_processbar.setVisibility(flag);
        empty_textview.setText(string);
        empty_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重新刷新新鲜事列表
                refreshItemList();
            }
        });

    }

    /**
     * Created while the activity is constructed on the UI thread, so handleMessage runs there and
     * may touch views, items and the adapter.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // A message from a list loader that a newer load has replaced is dropped.
            if(msg.obj instanceof Thread&&msg.obj!=FocusedActivitiesActivity.this.thread) return;
            // The status is shown first; for code 50 it may be overridden just below when the page
            // turned out empty.
            ensureDescription(msg.what);
            if(msg.what==50){
                if(FocusedActivitiesActivity.this.items2==null)
                    FocusedActivitiesActivity.this.items2=new ArrayList<Activity>();
                // Example: 10 rows shown and the next page returns 0 items gives 99 (no more); a
                // fresh refresh that returns 0 items leaves items empty and gives 97.
                if(FocusedActivitiesActivity.this.items2.size()==0&&FocusedActivitiesActivity.this.items.size()!=0){
                    ensureDescription(99);
                }else{
                    FocusedActivitiesActivity.this.items.addAll(FocusedActivitiesActivity.this.items2);
                    if(FocusedActivitiesActivity.this.items.size()==0)
                        ensureDescription(97);
                }
                // The adapter reads items directly, so it must be told after every append.
                FocusedActivitiesActivity.this.adapter.notifyDataSetChanged();
                FocusedActivitiesActivity.this.isRefreshing=false;
            }else if(1==msg.what){
                //账号可用，刷新列表
                refreshItemList();
            }else if(-5==msg.what||-4==msg.what){
                //未登录或账号异常，转到登录
                onNextActivity(LOGIN);
            }
        }
    };



    /**
     * Tests the local account on a worker and turns its flag into a handler code; these messages
     * carry no obj, so the handler never drops them as stale.
     */
    private void checkAccount(){
        try {
            // Account checks and list loads share this one field. A previous worker still alive is
            // interrupted before it is replaced; a replaced list loader drops its result.
            if(this.thread!=null&&this.thread.isAlive())
                this.thread.interrupt();
        }catch (Exception e){

        }
        this.thread=new Thread(){
            @Override
            public void run() {
                Message msg=Message.obtain();
                Integer flag= AccountFactory.checkLocalAccount(FocusedActivitiesActivity.this);
                // Flags 1 and 2 both count as usable; -1 becomes -5 and -2 becomes -4, both of
                // which open login, and any other flag shows the network error text.
                if(1==flag||2==flag){
                    msg.what=1;
                }else if(-1==flag){
                    msg.what=-5;
                }else if(-2==flag){
                    msg.what=-4;
                }else{
                    msg.what=-1;
                }
                FocusedActivitiesActivity.this.handler.sendMessage(msg);
            }
        };
        this.thread.start();
    }
    /**
     * Restarts paging from the newest page when the account bean reports a login; otherwise it
     * runs the account check again, which can open the login screen.
     */
    private void refreshItemList(){
        if(AccountFactory.getAccountBean(this).hasLogged()){
            ensureDescription(1);
            this.isRefreshing=true;
            // Cleared and redrawn before the request so old rows disappear while the new first
            // page loads.
            this.items.clear();
            this.adapter.notifyDataSetChanged();
            loadItemsList(this.url);
        }else{
            ensureDescription(100);
            checkAccount();
        }

    }
    private void loadRemnantItemList(){
        ensureDescription(1);
        this.isRefreshing=true;
        loadItemsList(this.url+this.url2+this.beginTime);
    }
    /**
     * Replaces any running worker with one that fetches urlString with the account and posts a
     * code: -1 for an empty reply, -2 when ItemsList or BeginTime is missing, -3 when either has
     * the wrong type, otherwise 50.
     */
    private void loadItemsList(final String urlString){
        try {
            if(this.thread!=null&&this.thread.isAlive())
                this.thread.interrupt();
        }catch (Exception e){

        }
        this.thread=new Thread(){
            @Override
            public void run() {
                // Blocking HTTP call carrying the account bean; the identity check after it
                // discards the reply if a newer check or load started in the meantime.
                String inputString=Http.Get(urlString, AccountFactory.getAccountBean(FocusedActivitiesActivity.this), true, FocusedActivitiesActivity.this).getResult();
                if(FocusedActivitiesActivity.this.thread!=this) return;
                Message msg=Message.obtain();
                // Tags the message with its sender so the handler can also drop it when a newer
                // worker starts after the send.
                msg.obj=this;
                if(!StringFactory.isBlank(inputString)){
                    Map<String, Object> xmlMap = ActivityXmlReader.xmlReader(inputString);
                    Object itemsObject = xmlMap.get("ItemsList"); //xml解析后的item列表
                    Object beginTimeObject = xmlMap.get("BeginTime"); //获取beginTime
                    if(null != itemsObject && beginTimeObject != null){
                        try{
                            // The List cast is unchecked and fails only when itemsObject is not a List.
                            // The String cast below throws for any other type, which maps to -3.
                            FocusedActivitiesActivity.this.items2= (List<Activity>) itemsObject;
                            String beginTime=(String)beginTimeObject;
                            // Both branches post 50; the only difference is that beginTime is kept
                            // unchanged when the reply's value is blank or the page is empty.
                            if(StringFactory.isBlank(beginTime)||FocusedActivitiesActivity.this.items2.size()==0)
                                msg.what=50;
                            else{
                                msg.what=50;
                                FocusedActivitiesActivity.this.beginTime=beginTime;
                            }
                        }catch (Exception e){
                            msg.what=-3;
                        }
                    }else{
                        msg.what=-2;
                    }
                }else{
                    msg.what=-1;
                }
                FocusedActivitiesActivity.this.handler.sendMessage(msg);
            }
        };
        this.thread.start();
    }



    /**
     * Sets up paging and item navigation on the list and binds items to the adapter.
     */
    public void ensureListUi(){
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row, the footer, comes into view; totalItemCount includes
                // the footer, so more than 1 means at least one data row is shown.
                if(totalItemCount > 1 && firstVisibleItem + visibleItemCount == totalItemCount
                        && !FocusedActivitiesActivity.this.isRefreshing  && FocusedActivitiesActivity.this.items2.size()!=0){
                    loadRemnantItemList();
                }
            }
        });

        getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Keyboard or trackball selection of the footer loads more rows and moves the
                // selection back to the row above it.
                if(footerView==arg1){
                    loadRemnantItemList();
                    getListView().setSelection(arg2-1);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // The adapter keeps the items reference, so later changes only need notifyDataSetChanged.
        adapter=new ActivityAdapter(FocusedActivitiesActivity.this,FocusedActivitiesActivity.this.items,getListView());
        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // getListAdapter returns the adapter given to setListAdapter, which does not count
                // the footer, so a position equal to its count is the footer row.
                if(position==getListAdapter().getCount()){
                    loadRemnantItemList();
                }else{
                    MobclickAgent.onEvent(FocusedActivitiesActivity.this,"focused","click");
                    Activity bean=(Activity) getListAdapter().getItem(position);

                    // Copies each bean field into a Bundle of strings for the detail screen.
                    Bundle b = new Bundle();
                    b.putString("id", bean.getId());
                    b.putString("img", bean.getImg());
                    b.putString("type", bean.getType());
                    b.putString("time", bean.getTime());
                    b.putString("foodId", bean.getFoodId());
                    b.putString("foodName", bean.getFoodName());
                    b.putString("userId", bean.getUserId());
                    b.putString("userName", bean.getUserName());
                    b.putString("cafeId", bean.getCafeId());
                    b.putString("cafeName", bean.getCafeName());
                    b.putString("rate", bean.getRate());
                    b.putString("clientName", bean.getClientName());
                    b.putString("description", bean.getDescription());
                    b.putString("userLogo", bean.getUserLogo());
                    b.putString("checkinId", bean.getCheckinId());
                    b.putString("lat", bean.getLat());
                    b.putString("lon", bean.getLon());
                    b.putString("commentCount", bean.getCommentCount());
                    b.putString("likeCount", bean.getLikeCount());
                    b.putString("favoriteCount", bean.getFavoriteCount());
                    b.putString("huodong", bean.getHuodong());

                    // Implicit intent by action name; the data URI ends in the checkin id, so
                    // intents for different checkins differ in their data.
                    Intent intent = new Intent("android.intent.action.Checkin");
                    intent.setData(Uri.parse("msdata://checkin" + bean.getCheckinId()));
                    intent.putExtra("ItemBean", b);
                    intent.putExtra("From", "main");
                    // The intent is started through the inherited factory field, not through this
                    // activity.
                    factory.startActivity(intent);
                }
            }
        });
    }


}
