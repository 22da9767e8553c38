/*
 * Searches users by name and shows the results as a paged list. Typing a non-blank name shows the
 * done button and stores the name; pressing it, or tapping the empty text, clears the list and
 * requests the first page, while scrolling to the end or tapping or selecting the footer requests
 * the next one. Each request runs on a new worker thread that parses the reply into items2 and
 * pageNo and posts a status code to the handler. On the UI thread the handler updates the empty
 * view and footer text and appends items2 to the shown list. Tapping a user row opens that user's
 * page unless it is the logged-in account.
 */
package com.teldelio.meishidr.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

public class SearchUsersActivity extends AbstractListActivity {
    /**
     * The search name is URL-encoded and appended after this prefix; later pages also append url2 and a
     * page number.
     */
    String url = HttpUrl.FIND_FRIENDS;
    String url2 = "&pageNo=";
    /**
     * Page number the server last reported along with a non-empty page; it starts at 0, and the
     * next page requested is this value plus one.
     */
    int pageNo = 0;
    View footerView = null;
    /**
     * Rows the adapter shows. It changes only on the UI thread: refreshItemList clears it and the
     * handler appends to it.
     */
    private List<FollowUser> items = new ArrayList<FollowUser>();
    /**
     * Last page parsed by the worker thread, replaced on each successful parse; the scroll
     * listener keeps paging only while it is non-empty.
     */
    private List<FollowUser> items2 = new ArrayList<FollowUser>();
    private UsersAdapter adapter = null;
    /**
     * Current loader. It is volatile so a worker reading it sees a replacement made on the UI
     * thread, and both the worker and the handler compare against it to drop stale results.
     */
    volatile Thread thread = null;
    /**
     * Set when a load starts and cleared only when the handler gets code 50, so after an error
     * code the scroll listener stops paging until a tap starts a new load.
     */
    boolean isRefreshing = false;
    /**
     * Last non-blank search text; clearing the field leaves it unchanged.
     */
    String userName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.listactivity_search_back);
        // Inflated first because ensureDescription, called next, writes into this footer.
        footerView = getLayoutInflater().inflate(R.layout.content_widget_listview_footerview, null);

        ensureHeader();
        ensureDescription(1);
        // The footer is added before ensureListUi sets the adapter, an order that older list views
        // require.
        getListView().addFooterView(footerView);
        ensureListUi();
        // Runs after ensureListUi so that adapter exists before the done button can call
        // refreshItemList.
        ensureSearchUi();
    }

    private void ensureSearchUi() {
        EditText editText = (EditText) findViewById(R.id.search);
        TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change re-reads the whole field; a blank result hides done and keeps the
                // previous userName.
                String cName = StringFactory.ReplaceBlank(editText.getText().toString());
                final Button done = (Button) findViewById(R.id.done);
                if (StringFactory.isBlank(cName)) {
                    editText.setBackgroundResource(R.drawable.edittext_search);
                    done.setVisibility(View.GONE);
                } else {
                    done.setVisibility(View.VISIBLE);
                    editText.setBackgroundResource(R.drawable.edittext_search_half);
                    userName = cName;
                    // The listener is replaced on every change, and the search runs only when done
                    // is pressed, not while typing.
                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refreshItemList();
                        }
                    });
                }
            }
        };
        editText.addTextChangedListener(fieldValidatorTextWatcher);
    }

    /**
     * ensureHeader:设置抬头
     */
    void ensureHeader() {
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(R.string.search_user);
    }

    /**
     * ensureDescription:根据状态设置空视图和列表底部的提示
     *
     * @param flag -3、-2、-1：读取或解析出错，提示用户刷新；
     *             1：初始搜索提示；
     *             50：数据加载成功，显示当前页；
     *             97：没有搜到用户；
     *             98：数据已最新；
     *             99：没有更多数据；
     *             100：正在读取数据
     */
    private void ensureDescription(int flag) {
        // The handler calls this with the worker's code and may call it again with 99 or 97, so
        // the later call's text wins. Only 100 shows the progress bars, every other listed case
        // hides them, and an unlisted code changes nothing.
        switch (flag) {
            case 1:
                ensureEmpty(getString(R.string.search_init), View.GONE);
                ensureFooter(getString(R.string.search_init), View.GONE);
                break;
            case 50:
                // Example: after the server reports page 3, both texts become data_page formatted
                // with 3.
                ensureEmpty(String.format(getString(R.string.data_page), pageNo), View.GONE);
                ensureFooter(String.format(getString(R.string.data_page), pageNo), View.GONE);
                break;
            case 97:
                ensureEmpty(String.format(getString(R.string.search_no), userName), View.GONE);
                ensureFooter(String.format(getString(R.string.search_no), userName), View.GONE);
                break;
            case 98:
                ensureEmpty(getString(R.string.data_new), View.GONE);
                ensureFooter(getString(R.string.data_new), View.GONE);
                break;
            case 99:
                ensureEmpty(getString(R.string.data_new), View.GONE);
                ensureFooter(getString(R.string.data_end), View.GONE);
                break;
            case -1:
                ensureEmpty(getString(R.string.error_net_refresh), View.GONE);
                ensureFooter(getString(R.string.error_net_refresh), View.GONE);
                break;
            case -2:
                ensureEmpty(getString(R.string.error_net_refresh), View.GONE);
                ensureFooter(getString(R.string.error_net_refresh), View.GONE);
                break;
            case -3:
                ensureEmpty(getString(R.string.error_net_refresh), View.GONE);
                ensureFooter(getString(R.string.error_net_refresh), View.GONE);
                break;
            case 100:
                ensureEmpty(getString(R.string.loading_data), View.VISIBLE);
                ensureFooter(getString(R.string.loading_data), View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void ensureFooter(String string, int flag) {
        ProgressBar footerview_progressbar = (ProgressBar) footerView.findViewById(R.id.footerview_progressbar);
        TextView footerview_textview = (TextView) footerView.findViewById(R.id.footerview_textview);
        // flag is a View visibility constant applied to the footer's progress bar.
        footerview_progressbar.setVisibility(flag);
        footerview_textview.setText(string);
    }

    private void ensureEmpty(String string, int flag) {
        ProgressBar empty_processbar = (ProgressBar) findViewById(R.id.empty_processbar);
        TextView empty_textview = (TextView) findViewById(R.id.empty_textview);
        empty_processbar.setVisibility(flag);
        empty_textview.setText(string);
        // The click listener is reset on every status change; a tap reruns the search only once a
        // name has been entered.
        empty_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StringFactory.isBlank(userName)) {
                    refreshItemList();
                }
            }
        });
    }

    /**
     * 清空列表并重新搜索第一页
     */
    public void refreshItemList() {
        ensureDescription(100);
        isRefreshing = true;
        // Clearing and notifying before the request empties the list at once, so the empty view
        // shows the loading text while the first page loads.
        items.clear();
        adapter.notifyDataSetChanged();
        // No page parameter is sent here. pageNo is not reset either; a non-empty reply overwrites
        // it.
        loadItemsList(url + Uri.encode(userName));
    }

    /**
     * 加载下一页
     */
    private void loadRemnantItemList() {
        ensureDescription(100);
        isRefreshing = true;
        // Example: with pageNo 2 and name "li", the URL is url + "li" + "&pageNo=" + 3.
        loadItemsList(url + Uri.encode(userName) + url2 + (pageNo + 1));
    }

    private void loadItemsList(final String urlString) {
        try {
            // Any previous loader is interrupted so the new request takes over the thread field.
            // The interrupt does not stop its request; the old loader drops its result below.
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
        } catch (Exception e) {
        }
        // The field is set before start, so the new worker already sees itself as current when its
        // check runs.
        thread = new Thread() {
            public void run() {
                // Runs on the worker thread; a blank result maps to code -1.
                String inputString = Http.Get(urlString, true, SearchUsersActivity.this)
                        .getResult();
                // 已被新的读取替换：丢弃结果
                if (thread != this) return;
                Message message = Message.obtain();
                // The sender is stored so the handler can drop a message from a worker that was
                // replaced after the check above.
                message.obj = this;
                if (!StringFactory.isBlank(inputString)) {
                    Map<String, Object> params = UserBasicInfoXmlReader
                            .xmlReader(inputString);
                    Object itemsList = params.get("ItemsList");
                    Object pageNoValue = params.get("pageNo");
                    // xmlReader fills both keys even when parsing fails, but it leaves pageNo null
                    // whenever the root's pageNo attribute was not read, so a malformed reply
                    // lands on -2.
                    if (itemsList != null && pageNoValue != null) {
                        try {
                            // items2 is written here, before the message is sent, and the handler
                            // reads it on the UI thread.
                            items2 = (List<FollowUser>) itemsList;
                            String pageNo2 = (String) pageNoValue;
                            if (!StringFactory.isBlank(pageNo2) && items2.size() != 0) {
                                message.what = 50;
                                // Integer.valueOf runs before the assignment, so a non-numeric
                                // page leaves pageNo unchanged and the catch turns the 50 into -3.
                                // For example, "2" sets pageNo to 2.
                                pageNo = Integer.valueOf(pageNo2);
                            } else {
                                message.what = 50;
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
                handler.sendMessage(message); //发消息，通知刷新
            }
        };
        thread.start();
    }

    /**
     * 线程返回的Message处理程序
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // 被替换的读取线程在替换前发出的消息也丢弃
            if (msg.obj != thread) return;
            //状态显示
            ensureDescription(msg.what);
            //数据显示
            if (msg.what == 50) {//把读出的item追加到列表末尾，并刷新list视图
                if (items2 == null) {
                    items2 = new ArrayList<FollowUser>();
                }
                // Example: an empty page after 10 shown rows means the end (99), and an empty
                // first page leaves items empty and shows 97; any other page is appended.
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

    public void ensureListUi() {
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer, so more than one means at least one user
                // row. The load fires when the last visible row is the last row.
                if (totalItemCount > 1) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        // items2 stays empty until a search returns rows, and an empty page stops
                        // further scroll loads.
                        if (!isRefreshing && items2.size() != 0 && !StringFactory.isBlank(userName)) {
                            loadRemnantItemList();
                        }
                    }
                }
            }
        });
        getListView().setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Covers moving onto the footer by keys or trackball; the selection then
                        // steps back one row.
                        if (footerView == view && !StringFactory.isBlank(userName)) {
                            loadRemnantItemList();
                            getListView().setSelection(position - 1);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        adapter = new UsersAdapter(this, items, getListView());
        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 点击的是列表底部
                if (position == getListAdapter().getCount()) {
                    if (!StringFactory.isBlank(userName)) {
                        loadRemnantItemList();
                    }
                } else {
                    // This local userName shadows the search field and holds the tapped row's
                    // name.
                    String userId = items.get(position).getId();
                    String userName = items.get(position).getName();
                    if (StringFactory.isBlank(userId)) {
                        ToastFactory.Toast(R.string.error_net, SearchUsersActivity.this);
                    } else {
                        Account ab = AccountFactory.getAccountBean(SearchUsersActivity.this);
                        // A logged-in user who taps their own row gets a toast instead of their
                        // own page.
                        if (ab.hasLogged() && userId.equals(ab.getUserId())) {
                            ToastFactory.Toast(R.string.yourself, SearchUsersActivity.this);
                        } else {
                            MobclickAgent.onEvent(SearchUsersActivity.this, "followuser", "click");

                            Bundle b = new Bundle();
                            b.putString("id", userId);
                            b.putString("name", userName);
                            b.putString("From", "users");
                            // The target screen is resolved by this action. The id goes both into
                            // the data URI and, with the name and source, into the PeopleBean
                            // bundle.
                            Intent intent = new Intent("android.intent.action.User");
                            intent.setData(Uri.parse("msdata://user" + userId));
                            intent.putExtra("PeopleBean", b);
                            factory.startActivity(intent);
                        }
                    }
                }
            }
        });
    }
}
