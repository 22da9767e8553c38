/*
 * Shows one user's profile screen: header details and counters, a follow/unfollow button, and a
 * paged list of that user's recent activity. onCreate starts three independent background loads:
 * the profile XML, the follow state and the first activity page. Each worker thread writes shared
 * fields and then posts a Message to the main-thread handler, which is the only place their
 * results reach the views. The follow button moves through string states held in checkFollowed
 * ("unlogin", "false", "true", "self"), with the server reply kept in response. Paging appends
 * each page held in items2 to items, using the server's BeginTime as the cursor for the next
 * request.
 */
package com.teldelio.meishidr.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.account.LoginActivity;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.activity.Activity;
import com.teldelio.meishidr.activity.ActivityAdapter;
import com.teldelio.meishidr.activity.ActivityXmlReader;
import com.selvarix.meishitai.R;

import common.file.LocalFileAndDirectory;
import common.framework.ToastFactory;
import common.framework.tabhost.child.AbstractListActivity;
import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 用户主界面
 */
public class UserInfoActivity extends AbstractListActivity {

	/**
	 * Request code for the login screen; onActivityResult checks it to resume the follow action
	 * after a successful login.
	 */
	private static final int LOGIN = 1;

	private String from = null;
	// 用户信息
	private String id, name, logo, province, city, sex, cafeCount, checkinCount,
			commentCount, followCafeCount, followUserCount, followedCount,
			foodCount, medalCount, birth, qq, msn, mobile, email;
	/**
	 * Decoded avatar, written by the picture thread in ensureRestUi and shown only after the
	 * "UserInfoActivityPicture" message reaches the handler.
	 */
	Bitmap userLogo = null;
	// 是否已关注该用户变量
	String checkFollowed = null;
	// 勋章xml数据
	String inputString = null;
	// 数据返回码变量
	String response = null;
	// 关注/取消关注该用户变量
	Thread followThread = null;
	// 用户动态
	String url = HttpUrl.GET_LATEST_ITEMS + "?producerId=";
	/**
	 * Appended after url + id to ask for older items, with beginTime as the time parameter. For id
	 * "42" and beginTime "1000" the request becomes
	 * GET_LATEST_ITEMS?producerId=42&latest=false&time=1000.
	 */
	String url2 = "&latest=false&time=";
	/**
	 * List footer that shows loading, end or error text; it must exist before ensureDescription
	 * runs, because ensureFooter looks up views inside it.
	 */
	View footerView = null;
	/**
	 * Paging cursor taken from a page's BeginTime. It is updated only when that page had a
	 * non-blank value and at least one item, so an empty page keeps the previous cursor. Case 50
	 * of ensureDescription also reads it as epoch milliseconds.
	 */
	private String beginTime = null;
	/**
	 * Backing list of the adapter; it is changed only on the main thread, cleared in
	 * refreshItemList and appended to in the handler.
	 */
	private List<Activity> items = new ArrayList<Activity>();
	/**
	 * Last page parsed by the load thread; the scroll listener treats an empty page as the end and
	 * stops asking for more.
	 */
	private List<Activity> items2 = new ArrayList<Activity>();
	private ActivityAdapter adapter = null;
	/**
	 * Current load thread; volatile because the worker compares itself to it to detect that it was
	 * replaced, and the handler compares message.obj to it.
	 */
	volatile Thread thread = null;
	/**
	 * Set when a load starts and reset only when a page with status 50 is handled. While it is
	 * set, scrolling to the end starts no load, so after an error a new load comes from tapping
	 * the footer or the empty text instead.
	 */
	boolean isRefreshing = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before setContentView, since Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.userinfo_activity);
		// 获取传递参数
		Intent intent = this.getIntent();
		// The caller is expected to pass a "PeopleBean" bundle holding the profile id, the display
		// name and the source screen under "From".
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("PeopleBean");
			id = bundle.getString("id");
			name = bundle.getString("name");
			from = bundle.getString("From");
		}
		// Shows the passed name at once so the header is not blank while the full profile loads.
		if (!StringFactory.isBlank(name)) {
			((TextView) this.findViewById(R.id.name)).setText(name);
		}
		footerView = this.getLayoutInflater().inflate(
				R.layout.content_widget_listview_footerview, null);
		// The footer exists now, so the loading spinner and text can be set on both the empty view
		// and the footer.
		ensureDescription(100);
		// Added before ensureListUi sets the adapter, because older ListView versions accept
		// footers only before setAdapter.
		getListView().addFooterView(footerView);
		// Creates the adapter; refreshItemList below calls adapter.notifyDataSetChanged, so this
		// call has to come first.
		ensureListUi();
		// The three loads run in parallel and may finish in any order; the handler deals with each
		// result on its own.
		getUserInfo();
		checkFollowed();
		refreshItemList();
	}

	/**
	 * Opens the login screen for a result instead of following directly; LOGIN is the only case.
	 */
	private void onNextActivity(int which) {
		switch (which) {
		case LOGIN:
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, LOGIN);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled login changes nothing and sends no request.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case UserInfoActivity.LOGIN:
				doUpLoad();
				break;
			}
		}
	}

	/**
	 * 描述信息
	 * 
	 * @param flag
	 */
	private void ensureDescription(int flag) {
		// Maps a load status to the empty-view and footer text: -1 to -3 are network or parse
		// failures, 50 a loaded page, 97 no items at all, 98 and 99 no newer data or end of data,
		// and 100 loading. Only 100 shows the spinners, and any other value, such as the 0 of
		// status messages, changes nothing.
		switch (flag) {
		case -1:
		case -2:
		case -3:
			ensureEmpty(this.getString(R.string.error_net), View.GONE);
			ensureFooter(this.getString(R.string.error_net), View.GONE);
			break;
		case 50:
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// If beginTime is null or not a number, the exception is swallowed and both views
				// keep their current text and spinners; the handler may then overwrite them with
				// 97 or 99.
				String string = sdf.format(new Date(Long.parseLong(beginTime)));
				ensureEmpty(string, View.GONE);
				ensureFooter(string, View.GONE);
			} catch (Exception e) {
			}
			break;
		case 97:
			ensureEmpty(this.getString(R.string.activity_user_no), View.GONE);
			ensureFooter(this.getString(R.string.activity_user_no), View.GONE);
			break;
		case 98:
			ensureEmpty(this.getString(R.string.data_new), View.GONE);
			ensureFooter(this.getString(R.string.data_new), View.GONE);
			break;
		case 99:
			ensureEmpty(this.getString(R.string.data_new), View.GONE);
			ensureFooter(this.getString(R.string.data_end), View.GONE);
			break;
		case 100:
			ensureEmpty(this.getString(R.string.loading_data), View.VISIBLE);
			ensureFooter(this.getString(R.string.loading_data), View.VISIBLE);
			break;
		}
	}

	/**
	 * Sets the footer spinner's visibility from flag, a View visibility constant, and puts the
	 * given text in the footer.
	 */
	private void ensureFooter(String string, int flag) {
		ProgressBar footerview_progressbar = (ProgressBar) footerView
				.findViewById(R.id.footerview_progressbar);
		TextView footerview_textview = (TextView) footerView
				.findViewById(R.id.footerview_textview);
		footerview_progressbar.setVisibility(flag);
		footerview_textview.setText(string);
	}

	/**
	 * Same for the list's empty view; tapping its text reloads from the first page, which is how a
	 * user retries after an error on an empty list.
	 */
	private void ensureEmpty(String string, int flag) {
		ProgressBar empty_processbar = (ProgressBar) this
				.findViewById(R.id.empty_processbar);
		TextView empty_textview = (TextView) this
				.findViewById(R.id.empty_textview);
		empty_processbar.setVisibility(flag);
		empty_textview.setText(string);
		empty_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshItemList();
			}
		});
	}

	/**
	 * 刷新数据
	 */
	public void refreshItemList() {
		// Turns on the loading text and spinners, and sets isRefreshing so scrolling cannot start
		// a second load meanwhile.
		ensureDescription(100);
		isRefreshing = true;
		// 清空原数据
		items.clear();
		// Notifies at once so the list shows empty while the first page loads.
		adapter.notifyDataSetChanged();
		// 重新加载
		this.loadItemsList(url + id);
	}

	/**
	 * 加载更多
	 */
	private void loadRemnantItemList() {
		// Keeps the current items and only appends the older page that follows the cursor.
		ensureDescription(100);
		isRefreshing = true;
		this.loadItemsList(url + id + url2 + beginTime);
	}

	/**
	 * 加载数据
	 * 
	 * @param urlString
	 */
	private void loadItemsList(final String urlString) {
		try {
			// The previous load thread is interrupted before a new one is started for the new URL.
			// The interrupt does not stop its request; the old thread drops its result below.
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
		} catch (Exception e) {
		}
		// Each load gets its own thread object; both the check below and the handler identify the
		// current load by this reference.
		thread = new Thread() {
			@Override
			public void run() {
				// Blocking GET on this worker thread; the result is the raw XML body, and a blank
				// result is reported as -1.
				String inputString = Http.Get(urlString, true,
						UserInfoActivity.this).getResult();
				// 已被新的读取替换：丢弃结果
				if (thread != this) return;
				Message message = Message.obtain();
				// Tags the message with this thread so the handler can drop results from a
				// replaced load.
				message.obj = this;
				if (!StringFactory.isBlank(inputString)) {
					Map<String, Object> params = ActivityXmlReader
							.xmlReader(inputString);
					Object itemsList = params.get("ItemsList");
					Object beginTimeObject = params.get("BeginTime");
					if (itemsList == null || beginTimeObject == null) {
						message.what = -2;
					} else {
						try {
							items2 = (List<Activity>) itemsList;
							String beginTime2 = (String) beginTimeObject;
							// An empty page or a blank time keeps the old cursor but still reports
							// 50, so the handler can tell the end of data from an empty list.
							if (!StringFactory.isBlank(beginTime2)
									&& items2.size() != 0) {
								message.what = 50;
								beginTime = beginTime2;
							} else {
								message.what = 50;
							}
						} catch (Exception e) {
							message.what = -3;
						}
					}
				} else {
					message.what = -1;
				}
				// Results reach the views only through the handler, on the main thread.
				handler.sendMessage(message);
			}
		};
		thread.start();
	}

	/**
	 * 设置列表界面
	 */
	public void ensureListUi() {
		// Loads older items when the last row, the footer, comes into view.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// totalItemCount includes the footer, so more than 1 means at least one activity row.
			// With 10 rows plus the footer the total is 11; first visible 5 and 6 visible gives 5
			// + 6 == 11, so a load starts if none is running and the last page was not empty.
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 加载更多
				if (totalItemCount > 1
						&& firstVisibleItem + visibleItemCount == totalItemCount
						&& !isRefreshing && items2.size() != 0) {
					loadRemnantItemList();
				}
			}
		});
		// Selecting the footer with a keypad or trackball also loads more; the selection then
		// moves to the row above so it does not stay on the footer.
		getListView().setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// 加载更多
						if (footerView == arg1) {
							loadRemnantItemList();
							getListView().setSelection(arg2 - 1);
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		// The adapter wraps the items list itself, so changes to items appear after
		// notifyDataSetChanged.
		adapter = new ActivityAdapter(this, this.items, getListView());
		setListAdapter(adapter);
		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// getListAdapter returns the adapter set above, which excludes the footer,
						// so a position equal to its count is the footer; with 10 items the footer
						// is at position 10.
						if (position == getListAdapter().getCount()) {
							loadRemnantItemList();
						} else {
							// Copies each field of the tapped activity into the "ItemBean" bundle
							// so the detail screen receives the item's data.
							Activity item = (Activity) getListAdapter()
									.getItem(position);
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
							// 详情页需要的
							b.putString("commentCount", item.getCommentCount());
							b.putString("likeCount", item.getLikeCount());
							b.putString("favoriteCount",
									item.getFavoriteCount());
							b.putString("huodong", item.getHuodong());
							MobclickAgent.onEvent(UserInfoActivity.this, "user", "click");
							Intent intent = new Intent("android.intent.action.Checkin");
							intent.setData(Uri.parse("msdata://" + "checkin"
									+ item.getCheckinId()));
							intent.putExtra("ItemBean", b);
							intent.putExtra("From", "user");
							factory.startActivity(intent);
						}
					}
				});
	}

	/**
	 * 获取用户信息
	 */
	void getUserInfo() {
		// Runs the profile request off the main thread; ensureRestUi reads the fields set here
		// only after the "UserInfoActivityRest" message arrives.
		new Thread() {
			public void run() {
				// Keeps the raw profile XML in the inputString field; medalClick later passes this
				// same string to the medal screen.
				inputString = Http.Get(HttpUrl.GET_USER + id, true,
						UserInfoActivity.this).getResult();
				if (!StringFactory.isBlank(inputString)) {
					List<UserInfo> items = UserInfoXmlReader.xmlReader(inputString);
					// Only the first record is used. With a blank body or no records no message is
					// sent, and the header keeps the name from the intent.
					if (items != null && items.size() > 0) {
						UserInfo userInfo = items.get(0);
						name = userInfo.getName();
						logo = userInfo.getLogo();
						province = userInfo.getProvince();
						city = userInfo.getCity();
						sex = userInfo.getSex();
						cafeCount = userInfo.getCafeCount();
						checkinCount = userInfo.getCheckinCount();
						commentCount = userInfo.getCommentCount();
						followCafeCount = userInfo.getFollowCafeCount();
						followUserCount = userInfo.getFollowUserCount();
						followedCount = userInfo.getFollowedCount();
						foodCount = userInfo.getFoodCount();
						medalCount = userInfo.getMedalCount();
						birth = userInfo.getBirth();
						qq = userInfo.getQq();
						msn = userInfo.getMsn();
						mobile = userInfo.getMobile();
						email = userInfo.getEmail();
						Message mg = Message.obtain();
						mg.obj = "UserInfoActivityRest";
						handler.sendMessage(mg);
					}
				}
			}
		}.start();
	}

	/**
	 * UI显示挂起任务
	 * 
	 * @return void
	 */
	private void ensurePictureUi() {
		// Runs on the main thread after the picture thread has set userLogo.
		ImageView imageView = (ImageView) this.findViewById(R.id.image);
		imageView.setImageBitmap(userLogo);
	}

	/**
	 * UI显示挂起任务
	 * 
	 * @return void
	 */
	private void ensureFollowButton() {
		Button followButton = (Button) this.findViewById(R.id.follow);
		// "false" and "unlogin" show a follow button, and "true" shows it as followed and
		// selected. Any other value, such as "self", hides the button.
		if (checkFollowed.equals("false")) {
			followButton.setText(R.string.follow);
			followButton.setSelected(false);
			followButton.setVisibility(View.VISIBLE);
		} else if (checkFollowed.equals("true")) {
			followButton.setText(R.string.follow_done);
			followButton.setSelected(true);
			followButton.setVisibility(View.VISIBLE);
		} else if (checkFollowed.equals("unlogin")) {
			followButton.setText(R.string.follow);
			followButton.setSelected(false);
			followButton.setVisibility(View.VISIBLE);
		} else {
			followButton.setSelected(false);
			followButton.setVisibility(View.INVISIBLE);
		}
		// The listener is set again on every redraw. A tap while logged out goes to the login
		// screen, and the follow resumes in onActivityResult.
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AccountFactory.getAccountBean(UserInfoActivity.this)
						.hasLogged()) {
					doUpLoad();
				} else {
					onNextActivity(LOGIN);
				}
			}
		});
	}

	/**
	 * 上传数据
	 */
	private void doUpLoad() {
		// 上传前先不能按
		Button followButton = (Button) this.findViewById(R.id.follow);
		// Stays hidden until the "FollowEnd" message redraws it, which stops a double tap from
		// sending two requests.
		followButton.setVisibility(View.INVISIBLE);
		// Cleared so that an earlier reply is not read as this one; it stays null when nothing is
		// sent, and the handler then shows a network error.
		response = null;
		if (followThread != null && followThread.isAlive()) {
			followThread.interrupt();
		}
		followThread = new Thread() {
			@Override
			public void run() {
				// checkFollowed picks the request: "false" follows, "true" unfollows, and
				// "unlogin" means the user has only just logged in, so the state is checked first.
				// A reply of "true" counts as success in the handler.
				Account ab = AccountFactory.getAccountBean(UserInfoActivity.this);
				if (checkFollowed.equals("false")) {
					MobclickAgent.onEvent(UserInfoActivity.this, "user", "follow");
					response = Http.Post(HttpUrl.ADD_FRIENDS + id, ab, null,
							false, UserInfoActivity.this).getResult();
				} else if (checkFollowed.equals("true")) {
					MobclickAgent.onEvent(UserInfoActivity.this, "user", "unfollow");
					response = Http.Post(HttpUrl.DELETE_FRIENDS + id, ab, null,
							false, UserInfoActivity.this).getResult();
				} else if (checkFollowed.equals("unlogin")) {
					// Following one's own profile is never sent; "self" makes the handler hide the
					// button.
					if (ab.getUserId().equals(id)) {
						response = "self";
					} else {
						// Fetches the state now that the user is logged in. If it returns "false"
						// and ADD_FRIENDS replies "true", the handler shows follow_done and sets
						// the state to "true".
						checkFollowed = Http.Post(HttpUrl.CHECK_FRIEND_FOLLOWED
								+ id, ab, null, false, UserInfoActivity.this)
								.getResult();
						if (checkFollowed.equals("false")) {
							MobclickAgent.onEvent(UserInfoActivity.this, "user", "follow");
							response = Http.Post(HttpUrl.ADD_FRIENDS + id, ab,
									null, false, UserInfoActivity.this)
									.getResult();
						} else if (checkFollowed.equals("true")) {
							// 登录前已关注：按关注成功处理，不再取消
							checkFollowed = "unlogin";
							response = "true";
						} else {
							// 查询失败：仍按未登录处理，提示网络错误并再显示关注按钮
							checkFollowed = "unlogin";
						}
					}
				}
				// Posted in every branch, even when no request was made, so the hidden button is
				// redrawn.
				Message message = Message.obtain();
				message.obj = "FollowEnd";
				handler.sendMessage(message);
			}
		};
		followThread.start();
	}

	/**
	 * UI显示挂起任务
	 * 
	 * @return void
	 */
	private void ensureRestUi() {
		// The avatar loads on its own thread; the text fields below are set at once on the main
		// thread.
		new Thread() {
			@Override
			public void run() {
				// Cleared so that a failed load posts nothing and the current image stays.
				userLogo = null;
				if (logo != null) {
					// Maps the logo URL to its local cache path, which is used for both reading
					// and saving; the download happens only when the cache has no bitmap.
					String logoDirectory = LocalFileAndDirectory
							.UrlDirectoryCheck(logo);
					userLogo = LocalFileAndDirectory.GetBitmap(logoDirectory);
					if (userLogo == null) {
						userLogo = Http.LoadPicture(logo);
						if (userLogo != null) {
							ImageView imageView = (ImageView) UserInfoActivity.this
									.findViewById(R.id.image);
							// Reads the ImageView size from this thread. Only fixed sizes are
							// positive, while MATCH_PARENT and WRAP_CONTENT are -1 and -2, so in
							// those cases the bitmap keeps its downloaded size.
							int width = imageView.getLayoutParams().width;
							int height = imageView.getLayoutParams().height;
							if (width > 0 && height > 0) {
								userLogo = Bitmap.createScaledBitmap(userLogo,
										width, height, true);
							}
							// The scaled bitmap is what gets cached, so later cache hits are
							// already sized.
							LocalFileAndDirectory.SaveBitmap(logoDirectory,
									userLogo);
						}
					}
				}
				if (userLogo != null) {
					Message message = Message.obtain();
					message.obj = "UserInfoActivityPicture";
					handler.sendMessage(message);
				}
			}
		}.start();
		TextView nameText = (TextView) this.findViewById(R.id.name);
		TextView descriptionText = (TextView) this.findViewById(R.id.description);
		nameText.setText(name);
		// sex "0" maps to female and "1" to male; any other value leaves sexC empty, so only
		// province and city go to CombineString.
		String sexC = "";
		if ("0".equalsIgnoreCase(sex)) {
			sexC = this.getString(R.string.female);
		} else if ("1".equalsIgnoreCase(sex)) {
			sexC = this.getString(R.string.male);
		}
		if (StringFactory.isBlank(sexC)) {
			descriptionText.setText(StringFactory.CombineString(province, city,
					" ,"));
		} else {
			descriptionText.setText(StringFactory.CombineString(sexC, province,
					city, " ,"));
		}

		// 设置其它Button
		LinearLayout followed = (LinearLayout) this.findViewById(R.id.followed);
		LinearLayout followuser = (LinearLayout) this
				.findViewById(R.id.followuser);
		TextView followed_number = (TextView) this
				.findViewById(R.id.followed_number);
		TextView followuser_number = (TextView) this
				.findViewById(R.id.followuser_number);
		TextView checkin_number = (TextView) this
				.findViewById(R.id.checkin_number);
		TextView medal_number = (TextView) this
				.findViewById(R.id.medal_number);
		// Each count is written only when non-empty; otherwise the layout's default text stays.
		if (followedCount != null && !followedCount.equals("")) {
			followed_number.setText(followedCount);
		}
		if (followUserCount != null && !followUserCount.equals("")) {
			followuser_number.setText(followUserCount);
		}
		if (checkinCount != null && !checkinCount.equals("")) {
			checkin_number.setText(checkinCount);
		}
		if (medalCount != null && !medalCount.equals("")) {
			medal_number.setText(medalCount);
		}

		followed.setOnClickListener(followedClick);
		followuser.setOnClickListener(followuserClick);
		this.findViewById(R.id.medal).setOnClickListener(medalClick);
	}

	/**
	 * 查看是否已关注该用户
	 * 
	 * @return void
	 */
	private void checkFollowed() {
		final Account ab = AccountFactory.getAccountBean(this);
		if (ab.hasLogged()) {
			if (followThread != null && followThread.isAlive()) {
				followThread.interrupt();
			}
			followThread = new Thread() {
				@Override
				public void run() {
					// On one's own profile no request is made and checkFollowed stays null, so no
					// message is posted and the button keeps its layout state.
					if (!ab.getUserId().equals(id)) {
						checkFollowed = Http.Get(HttpUrl.CHECK_FRIEND_FOLLOWED
								+ id, ab, false, UserInfoActivity.this)
								.getResult();
					}
					// Only a clear "true" or "false" reply redraws the button; any other reply
					// leaves it untouched.
					if (checkFollowed != null && (checkFollowed.equals("false")
							|| checkFollowed.equals("true"))) {
						Message mg = Message.obtain();
						mg.obj = "UserInfoActivityCheckFollowed";
						handler.sendMessage(mg);
					}
				}
			};
			followThread.start();
		} else {
			// Posted from the main thread itself, so the button is drawn when the queue reaches
			// this message, after onCreate returns.
			checkFollowed = "unlogin";
			Message mg = Message.obtain();
			mg.obj = "UserInfoActivityCheckFollowed";
			handler.sendMessage(mg);
		}
	}

	/**
	 * Created on the main thread as a field initializer, so handleMessage runs there. Page
	 * messages carry a status in what. The others have what 0 and one of four string tags in obj,
	 * compared by reference against the same literals.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			// 被替换的读取线程在替换前发出的页面消息也丢弃（状态消息的 what 为 0）
			if (message.what != 0 && message.obj != thread) return;
			// 设置页面显示
			ensureDescription(message.what);
			// An empty page after earlier items means end of data (99); otherwise the page is
			// appended, and a list that is still empty shows 97. A first page of 0 items gives 97;
			// a 0-item page after 10 items gives 99.
			if (message.what == 50) {
				if (items2 == null) {
					items2 = new ArrayList<Activity>();
				}
				if (items2.size() == 0 && items.size() != 0) {
					ensureDescription(99);
				} else {
					items.addAll(items2);
					if (items.size() == 0) {
						// 没有任何动态
						ensureDescription(97);
					}
				}
				adapter.notifyDataSetChanged();
				// Reset only here, so scroll paging resumes only after a successful page.
				isRefreshing = false;
			} else if (message.obj == "UserInfoActivityPicture") {
				ensurePictureUi();
			} else if (message.obj == "UserInfoActivityRest") {
				ensureRestUi();
			} else if (message.obj == "UserInfoActivityCheckFollowed") {
				ensureFollowButton();
				
			} else if (message.obj == "FollowEnd") {
				// "false" and "unlogin" mean a follow was tried. A "true" reply marks the user as
				// followed, "self" leaves the button hidden, and anything else shows a network
				// error but keeps the state so the button can be tapped again.
				if ("false".equalsIgnoreCase(checkFollowed) || "unlogin".equalsIgnoreCase(checkFollowed)) {
					if ("true".equalsIgnoreCase(response)) {
						MobclickAgent.onEvent(UserInfoActivity.this, "user", "follow_done");
						ToastFactory.Toast(R.string.follow_done,
								UserInfoActivity.this);
						checkFollowed = "true";
					} else if ("self".equalsIgnoreCase(response)) {
						ToastFactory.Toast(R.string.yourself,
								UserInfoActivity.this);
						checkFollowed = "self";
					} else {
						ToastFactory.Toast(R.string.error_net,
								UserInfoActivity.this);
					}
				} else if ("true".equalsIgnoreCase(checkFollowed)) {
					// For an unfollow, a "true" reply means success and the state goes back to
					// "false".
					if ("true".equalsIgnoreCase(response)) {
						MobclickAgent.onEvent(UserInfoActivity.this, "user", "unfollow_done");
						ToastFactory.Toast(R.string.unfollow_done,
								UserInfoActivity.this);
						checkFollowed = "false";
					} else {
						ToastFactory.Toast(R.string.error_net,
								UserInfoActivity.this);
					}
				}
				// Redraws and shows again the button that doUpLoad hid.
				ensureFollowButton();
			}
		}
	};

	/**
	 * 点击被关注
	 */
	private View.OnClickListener followedClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(UserInfoActivity.this, "user", "followed");
			Intent intent = new Intent("android.intent.action.UserFollowed");
			intent.setData(Uri.parse("msdata://" + "userfollowed" + id));
			intent.putExtra("userName", name);
			intent.putExtra("userId", id);
			intent.putExtra("From", "user");
			factory.startActivity(intent);
		}
	};

	/**
	 * 点击关注用户
	 */
	private View.OnClickListener followuserClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(UserInfoActivity.this, "user", "followuser");
			Intent intent = new Intent("android.intent.action.FollowUser");
			intent.setData(Uri.parse("msdata://" + "followuser" + id));
			intent.putExtra("userName", name);
			// Unlike followedClick, the id goes under "otherUserId".
			intent.putExtra("otherUserId", id);
			intent.putExtra("From", "user");
			factory.startActivity(intent);
		}
	};

	/**
	 * 点击关注Cafe
	 */
	private View.OnClickListener followcafeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(UserInfoActivity.this, "user", "followcafe");
			Intent intent = new Intent("android.intent.action.FollowCafe");
			intent.setData(Uri.parse("msdata://" + "followcafe" + id));
			intent.putExtra("userName", name);
			intent.putExtra("otherUserId", id);
			intent.putExtra("From", "user");
			factory.startActivity(intent);
		}
	};

	/**
	 * 点击勋章
	 */
	private View.OnClickListener medalClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(UserInfoActivity.this, "user", "medal");
			Intent intent = new Intent("android.intent.action.Medal");
			intent.setData(Uri.parse("msdata://" + "medal" + id));
			intent.putExtra("userName", name);
			// Passes the raw profile XML from getUserInfo as the medal data; it is null until that
			// load finishes.
			intent.putExtra("medalsXmlString", inputString);
			intent.putExtra("From", "user");
			factory.startActivity(intent);
		}
	};

}
