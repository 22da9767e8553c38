/*
 * Shows one check-in as a header (food, user, cafe, optional activity tag, photo, avatar, favorite
 * and comment counts) above a paged list of comments with a loading footer. onCreate fills the
 * fields from the launching intent's bundle and draws the header. It then starts worker threads
 * that refetch the check-in, check the favorite state and load the first comment page. Every
 * worker reports back through one Handler, keyed by a string in obj or, for list pages, by the
 * thread itself plus a numeric what code, and the Handler updates views on the UI thread.
 * Commenting, replying and favoriting need a logged-in account; the login screen's result resumes
 * the interrupted action.
 */
package com.teldelio.meishidr.checkin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.account.LoginActivity;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.checkin.comment.CommentForCheckin;
import com.teldelio.meishidr.checkin.comment.CommentForCheckinXmlReader;
import com.selvarix.meishitai.R;

import common.file.AsyncImageLoader;
import common.file.AsyncImageLoader.ImageCallback;
import common.file.LocalFileAndDirectory;
import common.framework.ToastFactory;
import common.framework.tabhost.child.AbstractListActivity;
import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;
import common.util.TimeFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckinInfoActivity extends AbstractListActivity {

	// RequestCode
	private static final int LOGIN = 1; // 登录

	/**
	 * The first comment page is fetched from url plus checkinId; later pages append url2 and a
	 * page number.
	 */
	String url = HttpUrl.GET_ITEM_COMMENTS;
	String url2 = "?pageNo=";

	/**
	 * These fields start from the intent bundle, are overwritten from the server by
	 * getCheckinInfo's worker thread, and are read by ensureDetailView and the click handlers.
	 */
	private String img;
	private String type;
	private String time;
	private String foodId;
	private String foodName;
	private String userId;
	private String userName;
	private String cafeId;
	private String cafeName;
	private String rate;
	private String clientName;
	private String description;
	private String userLogo;
	private String checkinId;
	private String lat;
	private String lon;
	private String commentCount;
	private String favoriteCount;
	private String huodong;
	private String from;

	View detailView = null;
	View footerView = null;
	Thread image_thread = null;
	Thread logo_thread = null;
	/**
	 * The newest list-loading thread; volatile because each worker compares itself with this field
	 * from its own thread to learn whether it was replaced.
	 */
	volatile Thread thread = null;
	/**
	 * Thread of the running account check, comment or reply upload, kept so that cancelling its
	 * progress dialog can interrupt it.
	 */
	Thread upload_thread = null;
	/**
	 * Written by the image and logo worker threads and put on screen by ensurePictureUi and
	 * ensureLogoUi once the Handler gets their message.
	 */
	Bitmap image = null;
	Bitmap logo = null;
	/**
	 * Shared by checkFollowed and doUpLoad; starting either interrupts a follow thread that is
	 * still alive.
	 */
	Thread followThread = null;
	/**
	 * Raw result of the last add or remove favorite request; the FollowEnd branch treats only
	 * "true", ignoring case, as success.
	 */
	String response = null;

	/**
	 * Text typed into the comment dialog, kept in a field so doUpload's worker thread can read it.
	 */
	String comment = null;

	/**
	 * Page number last reported by the server; loadRemnantItemList asks for pageNo + 1.
	 */
	int pageNo = 0;

	/**
	 * Rows shown by the adapter, which is built on this same list, so additions appear after
	 * notifyDataSetChanged.
	 */
	private List<CommentForCheckin> items = new ArrayList<CommentForCheckin>();
	/**
	 * The page fetched last; when it is empty, scrolling to the bottom no longer triggers another
	 * load.
	 */
	private List<CommentForCheckin> items2 = new ArrayList<CommentForCheckin>();
	private CommentForCheckinsAdapter adapter = null;

	/**
	 * True from the start of a list load until its result is handled, so scrolling does not start
	 * overlapping loads.
	 */
	boolean isRefreshing = false;

	/**
	 * Holds "true" or "false" from the server, "unlogin" when no account was logged in at check
	 * time, or whatever other text the server returned.
	 */
	private String isFavorited; // 是否收藏

	/**
	 * Attached to each upload progress dialog; cancelling the dialog interrupts whichever thread
	 * upload_thread currently holds.
	 */
	DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			if (upload_thread != null && upload_thread.isAlive()) {
				upload_thread.interrupt();
			}
		}
	};

	/**
	 * The header and footer are added to the list before ensureListUi sets the adapter, and
	 * ensureListUi must run before refreshItemList because it creates the adapter that
	 * refreshItemList notifies.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.checkin_info_activity);

		detailView = getLayoutInflater().inflate(
				R.layout.checkin_info_detail, null);
		footerView = getLayoutInflater().inflate(
				R.layout.content_widget_listview_footerview, null);

		// Starts the footer in its loading state (text plus visible spinner) before any data is
		// requested.
		ensureDescription(100);

		getListView().addHeaderView(detailView);
		getListView().addFooterView(footerView);

		Intent startingIntent = getIntent();

		if (startingIntent != null) {
			// Bundle values are shown at once by ensureDetailView, before the server copy of the
			// check-in arrives.
			Bundle bundle = startingIntent.getBundleExtra("ItemBean");
			img = bundle.getString("img");
			type = bundle.getString("type");
			time = bundle.getString("time");
			foodId = bundle.getString("foodId");
			foodName = bundle.getString("foodName");
			userId = bundle.getString("userId");
			userName = bundle.getString("userName");
			cafeId = bundle.getString("cafeId");
			cafeName = bundle.getString("cafeName");
			rate = bundle.getString("rate");
			clientName = bundle.getString("clientName");
			description = bundle.getString("description");
			userLogo = bundle.getString("userLogo");
			checkinId = bundle.getString("checkinId");
			lat = bundle.getString("lat");
			lon = bundle.getString("lon");
			commentCount = bundle.getString("commentCount");
			favoriteCount = bundle.getString("favoriteCount");
			huodong = bundle.getString("huodong");

			// From names the screen that opened this one; the click handlers compare it with
			// "user", "cafe" and "huodong" to go back instead of opening a new copy of that
			// screen.
			from = startingIntent.getExtras().getString("From");
		}
		ensureListUi();
		ensureDetailView();
		// The three requests below run on separate threads in no fixed order; each posts its own
		// message to the Handler.
		getCheckinInfo();
		checkFollowed();
		refreshItemList();
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
	}

	private void clearBitmap() {
		if (image != null) {
			image.recycle();
			image = null;
		}
		if (logo != null) {
			logo.recycle();
			logo = null;
		}
	}

	/**
	 * The value is passed to LoginActivity as STATUS, and onActivityResult reads STATUS back to
	 * know which action to resume: 1 from favoriteClick, 2 from the comment path.
	 */
	private void onNextActivity(int requestCode, int value) {
		switch (requestCode) {
		case LOGIN:
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("STATUS", value);
			startActivityForResult(intent, LOGIN);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed login drops the pending action.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case LOGIN:
			int status = data.getIntExtra("STATUS", 0);
			switch (status) {
			// Status 1 came from favoriteClick while logged out, so isFavorited is "unlogin" and
			// doUpLoad first asks the server for the real state before posting.
			case 1:
				doUpLoad();
				break;
			// Status 2 came from commentClick or doAccount; the comment dialog opens now that an
			// account exists.
			case 2:
				showDialog(LOGIN);
				break;
			}
			break;
		}
	}

	/**
	 * Builds the comment dialog for id LOGIN; the activity caches the built dialog until
	 * removeDialog(LOGIN) is called after a successful upload.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LOGIN:
			final Dialog dlg = new Dialog(this, R.style.full_dialog);
			LayoutInflater inflater = LayoutInflater.from(this);
			View comment_view = inflater.inflate(R.layout.dialog_comment, null);

			Button cancel = (Button) comment_view.findViewById(R.id.cancel);
			Button confirm = (Button) comment_view.findViewById(R.id.confirm);
			final EditText text = (EditText) comment_view
					.findViewById(R.id.text);

			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.cancel();
				}
			});

			confirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stored in the field so doUpload's worker thread can read it; blank text only
					// shows a toast and sends nothing.
					comment = text.getText().toString();
					if (StringFactory.isBlank(comment)) {
						ToastFactory.Toast(R.string.content_noempty,
								CheckinInfoActivity.this);
					} else {
						doUpload();
					}
				}
			});
			dlg.setContentView(comment_view);
			dialog = dlg;
			break;
		}
		return dialog;
	}

	/**
	 * 获取签到信息
	 */
	private void getCheckinInfo() {
		new Thread() {

			@Override
			public void run() {
				// Fetches the check-in by id; an empty result or a parse with no entries both end
				// as the network error toast.
				String returnCode = Http.Get(HttpUrl.GET_CHECKIN + checkinId,
						true, CheckinInfoActivity.this).getResult();
				Message message = Message.obtain();
				if (StringFactory.isBlank(returnCode) == true) {
					message.obj = "ensureDetailError";
				} else {
					List<CheckinInfo> items = CheckinInfoXmlReader
							.xmlReaderOne(returnCode);
					if (items != null && items.size() > 0) {
						CheckinInfo checkinInfo = items.get(0);
						img = checkinInfo.getFoodImg();
						type = checkinInfo.getType();
						time = checkinInfo.getCheckinTime();
						foodId = checkinInfo.getFoodId();
						foodName = checkinInfo.getFoodName();
						userId = checkinInfo.getUserId();
						userName = checkinInfo.getUserName();
						cafeId = checkinInfo.getCafeId();
						cafeName = checkinInfo.getCafeName();
						rate = checkinInfo.getRate();
						clientName = checkinInfo.getClientName();
						description = checkinInfo.getDescription();
						userLogo = checkinInfo.getUserLogo();
						checkinId = checkinInfo.getCheckinId();
						// Server coordinates are used only when the intent left lat or lon blank;
						// if the bundle gave both, they are kept.
						if (StringFactory.isBlank(lat)
								|| StringFactory.isBlank(lon)) {
							lat = checkinInfo.getLat();
							lon = checkinInfo.getLon();
						}
						commentCount = checkinInfo.getCommentCount();
						favoriteCount = checkinInfo.getFavoriteCount();
						huodong = checkinInfo.getHuodong();
						// Fields were written on this worker thread; ensureDetailView reads them
						// on the UI thread only after this message is handled.
						message.obj = "ensureDetail";
					} else {
						message.obj = "ensureDetailError";
					}
				}
				handler.sendMessage(message);
			}

		}.start();
	}

	/**
	 * 查看用户收藏状态
	 */
	private void checkFollowed() {
		Account accountBean = AccountFactory
				.getAccountBean(CheckinInfoActivity.this);
		// Logged in: the server is asked whether this account has favorited the check-in.
		if (accountBean.hasLogged()) {
			if (followThread != null && followThread.isAlive()) {
				followThread.interrupt();
			}
			followThread = new Thread() {

				@Override
				public void run() {
					isFavorited = Http.Get(HttpUrl.CHECK_CHECKIN_FOLLOWED
							+ checkinId, AccountFactory
							.getAccountBean(CheckinInfoActivity.this), false,
							CheckinInfoActivity.this).getResult();
					// Only an exact "true" or "false" refreshes the footer; any other result stays
					// in isFavorited but leaves the footer as it was.
					if (isFavorited != null
							&& (isFavorited.equals("false") || isFavorited
									.equals("true"))) {
						Message mg = Message.obtain();
						mg.obj = "CheckinInfoActivityCheckFollowed";
						handler.sendMessage(mg);
					}
				}
			};
			followThread.start();
		} else {
			// Logged out: marked "unlogin" and sent through the Handler like a server reply, so
			// the footer is drawn the same way.
			isFavorited = "unlogin";
			Message mg = Message.obtain();
			mg.obj = "CheckinInfoActivityCheckFollowed";
			handler.sendMessage(mg);
		}
	}

	/**
	 * 处理后台线程返回的消息
	 */
	private Handler handler = new Handler() {
		// Runs on the UI thread for every worker's message, which is why all view changes from
		// workers are routed through here.
		@Override
		public void handleMessage(Message msg) {
			// A list result from a thread that a newer load replaced is dropped.
			if (msg.obj instanceof Thread && msg.obj != thread) {
				return;
			}
			// Every other message passes through here, including the ones keyed by a text obj. Those
			// leave what at 0, which matches no case in ensureDescription, so the footer text is
			// changed only by list-load results (50, -1, -2, -3).
			ensureDescription(msg.what);
			// Example: page one returns 0 comments while items is empty, so nothing is added and
			// the footer reads no comments (97); a later page returning 0 while 10 rows are shown
			// gives the end-of-data text (99) instead.
			if (msg.what == 50) {
				if (items2 == null) {
					items2 = new ArrayList<CommentForCheckin>();
				}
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
			} else if (msg.obj == "ItemActivityImage") {
				ensurePictureUi();
			} else if (msg.obj == "ItemActivityLogo") {
				ensureLogoUi();
			} else if (msg.obj == "ensureDetail") {
				ensureDetailView();
			} else if (msg.obj == "ensureDetailError") {
				ToastFactory.Toast(R.string.error_net, CheckinInfoActivity.this);
			} else if (msg.obj == "CheckinInfoActivityCheckFollowed") {
				ensureFooter();
			} else if (msg.obj == "FollowEnd") {
				// The state before the request decides whether the response meant add or remove.
				// Example: favoriteCount "5", adding succeeds, so the count becomes "6" and
				// isFavorited "true"; a non-numeric count is left unchanged.
				if ("false".equalsIgnoreCase(isFavorited)
						|| "unlogin".equalsIgnoreCase(isFavorited)) { // 没有收藏
					if ("true".equalsIgnoreCase(response)) {
						// 收藏成功
						MobclickAgent.onEvent(CheckinInfoActivity.this,
								"cafe", "follow_done");
						ToastFactory.Toast(R.string.checkin_favorite_done,
								CheckinInfoActivity.this);
						try {
							int favorite = Integer.valueOf(favoriteCount);
							favorite++;
							favoriteCount = "" + favorite;
						} catch (Exception e) {

						}
						isFavorited = "true";
					} else {
						ToastFactory.Toast(R.string.error_net,
								CheckinInfoActivity.this);

					}
				} else if ("true".equalsIgnoreCase(isFavorited)) { // 已经收藏
					if ("true".equalsIgnoreCase(response)) {
						// 取消收藏成功
						MobclickAgent.onEvent(CheckinInfoActivity.this,
								"cafe", "unfollow_done");
						ToastFactory.Toast(R.string.checkin_unfavorite_done,
								CheckinInfoActivity.this);
						try {
							int favorite = Integer.valueOf(favoriteCount);
							favorite--;
							// Removing from a count of "0" keeps it at "0" rather than showing a
							// negative number.
							if (favorite < 0) {
								favorite = 0;
							}
							favoriteCount = "" + favorite;
						} catch (Exception e) {

						}
						isFavorited = "false";
					} else {
						ToastFactory.Toast(R.string.error_net,
								CheckinInfoActivity.this);
					}
				}
				// Redrawn on failure too, so the selected state and counts always match
				// isFavorited and favoriteCount.
				ensureFooter();
			}
		}
	};

	/**
	 * 点击用户
	 */
	private OnClickListener userClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opened from this user's page with history available: going back returns to that page
			// instead of stacking another copy.
			if ("user".equals(from) && factory.hasHistory()) {
				factory.backToPrevious();
			} else {
				if (StringFactory.isBlank(userId)) {
					ToastFactory.Toast(R.string.error_net,
							CheckinInfoActivity.this);
				} else {
					Account ab = AccountFactory
							.getAccountBean(CheckinInfoActivity.this);
					// Tapping the logged-in account's own name only shows a toast.
					if (ab.hasLogged() && userId.equals(ab.getUserId())) {
						ToastFactory.Toast(R.string.yourself,
								CheckinInfoActivity.this);
						return;
					}
					MobclickAgent.onEvent(CheckinInfoActivity.this, "checkin",
							"user");
					Bundle b = new Bundle();
					b.putString("id", userId);
					b.putString("name", userName);
					b.putString("From", "checkin");
					Intent intent = new Intent("android.intent.action.User");
					intent.setData(Uri.parse("msdata://user" + userId));
					intent.putExtra("PeopleBean", b);
					factory.startActivity(intent);
				}
			}
		}

	};

	/**
	 * 点击商家
	 */
	private OnClickListener cafeClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same back-or-open rule as userClick, keyed on "cafe".
			if ("cafe".equals(from) && factory.hasHistory()) {
				factory.backToPrevious();
			} else {
				if (StringFactory.isBlank(cafeId)) {
					ToastFactory.Toast(R.string.error_net,
							CheckinInfoActivity.this);
				} else {
					MobclickAgent
							.onEvent(CheckinInfoActivity.this, "checkin", "cafe");
					Bundle b = new Bundle();
					b.putString("id", cafeId);
					b.putString("name", cafeName);
					b.putString("From", "checkin");
					Intent intent = new Intent("android.intent.action.Cafe");
					intent.setData(Uri.parse("msdata://cafe" + cafeId));
					intent.putExtra("PeopleBean", b);
					factory.startActivity(intent);
				}
			}
		}
	};

	/**
	 * 点击查看地图
	 */
	private OnClickListener mapClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The map opens only when both coordinates are present; otherwise the network error
			// toast is shown.
			if (StringFactory.isBlank(lat) || StringFactory.isBlank(lon)) {
				ToastFactory
						.Toast(R.string.error_net, CheckinInfoActivity.this);
			} else {
				MobclickAgent.onEvent(CheckinInfoActivity.this, "checkin", "map");
				Intent intent = new Intent("android.intent.action.ItemMap");
				intent.setData(Uri.parse("msdata://map" + lat + lon));
				intent.putExtra("lat", lat);
				intent.putExtra("lon", lon);
				factory.startActivity(intent);
			}
		}

	};

	/**
	 * 点击活动
	 */
	private OnClickListener huodongClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same back-or-open rule as userClick, keyed on "huodong"; the activity tag itself is
			// passed as "tag".
			if ("huodong".equals(from) && factory.hasHistory()) {
				factory.backToPrevious();
			} else {
				if (StringFactory.isBlank(huodong)) {
					ToastFactory.Toast(R.string.error_net,
							CheckinInfoActivity.this);
				} else {
					MobclickAgent.onEvent(CheckinInfoActivity.this, "checkin",
							"huodong");
					Bundle b = new Bundle();
					b.putString("tag", huodong);
					b.putString("From", "checkin");
					Intent intent = new Intent("android.intent.action.Huodong");
					intent.setData(Uri.parse("msdata://huodong" + huodong));
					intent.putExtra("PeopleBean", b);
					factory.startActivity(intent);
				}
			}
		}
	};

	/**
	 * 点击评论
	 */
	private OnClickListener commentClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(CheckinInfoActivity.this, "checkin", "comment");
			Account accountBean = AccountFactory
					.getAccountBean(CheckinInfoActivity.this);
			// Logged-in users go through doAccount's account check first; others go to login with
			// status 2.
			if (accountBean.hasLogged()) {
				doAccount();
			} else {
				onNextActivity(LOGIN, 2);
			}
		}
	};

	/**
	 * 点击收藏
	 */
	private OnClickListener favoriteClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(CheckinInfoActivity.this, "checkin", "favourite");
			Account accountBean = AccountFactory
					.getAccountBean(CheckinInfoActivity.this);
			// Logged-in users favorite or unfavorite directly; others go to login with status 1,
			// which resumes doUpLoad afterwards.
			if (accountBean.hasLogged()) {
				doUpLoad();
			} else {
				onNextActivity(LOGIN, 1);
			}
		}
	};

	/**
	 * 验证用户信息
	 */
	private void doAccount() {
		// Runs checkLocalAccount on a worker thread behind a cancellable progress dialog, then
		// decides on the UI thread whether to open the comment dialog.
		Account accountBean = AccountFactory
				.getAccountBean(CheckinInfoActivity.this);
		if (accountBean.hasLogged()) {
			final ProgressDialog progressDialog = ProgressDialog.show(
					CheckinInfoActivity.this,
					getString(R.string.waiting),
					getString(R.string.checking_account), true);
			progressDialog.setOnCancelListener(listener);
			progressDialog.setCancelable(true);
			Runnable accountRunnable = new Runnable() {

				@Override
				public void run() {
					// check Account
					final Integer checkLocalFlag = AccountFactory
							.checkLocalAccount(CheckinInfoActivity.this);

					Runnable accountEndRunnable = new Runnable() {
						@Override
						public void run() {
							progressDialog.cancel();
							// Result codes: -1 or -2 send the user to login with status 2; 1 or 2
							// open the comment dialog; any other value shows the network error
							// toast.
							if (-1 != checkLocalFlag.intValue()
									&& -2 != checkLocalFlag.intValue()) {
								if (1 == checkLocalFlag.intValue()
										|| 2 == checkLocalFlag.intValue()) {
									showDialog(LOGIN);
								} else {
									ToastFactory.Toast(R.string.error_net,
											CheckinInfoActivity.this);
								}
							} else {
								onNextActivity(LOGIN, 2);
							}
						}
					};
					// Posted to the UI thread because the outcome touches dialogs and toasts.
					runOnUiThread(accountEndRunnable);
				}
			};
			upload_thread = new Thread(null, accountRunnable, "account");
			upload_thread.start();
		} else {
			showDialog(LOGIN);
		}
	}

	/**
	 * 赞功能
	 */
	private void doUpLoad() {
		// Cleared first so that a success from an earlier request is not read as this request's
		// result.
		response = null;
		if (followThread != null && followThread.isAlive()) {
			followThread.interrupt();
		}
		followThread = new Thread() {

			@Override
			public void run() {
				Account accountBean = AccountFactory
						.getAccountBean(CheckinInfoActivity.this);
				// "false" posts an add, "true" posts a remove and "unlogin" checks the server
				// first; any other value sends nothing, so response stays null and the Handler
				// only redraws the footer.
				if ("false".equals(isFavorited)) {
					MobclickAgent
					.onEvent(CheckinInfoActivity.this, "cafe", "follow");
					response = Http.Post(HttpUrl.ADD_CHECKIN + checkinId,
							accountBean, null, false,
							CheckinInfoActivity.this).getResult();
				} else if ("true".equals(isFavorited)) {
					MobclickAgent.onEvent(CheckinInfoActivity.this,
							"cafe", "unfollow");
					response = Http.Post(HttpUrl.DELETE_CHECKIN + checkinId,
							accountBean, null, false,
							CheckinInfoActivity.this).getResult();
				} else if ("unlogin".equals(isFavorited)) {
					isFavorited = Http.Get(HttpUrl.CHECK_CHECKIN_FOLLOWED
							+ checkinId, accountBean, false, CheckinInfoActivity.this).getResult();
					if ("false".equals(isFavorited)) {
						MobclickAgent.onEvent(CheckinInfoActivity.this,
								"cafe", "follow");
						response = Http.Post(HttpUrl.ADD_CHECKIN + checkinId,
								accountBean, null, false,
								CheckinInfoActivity.this).getResult();
					} else if ("true".equals(isFavorited)) {
						// Already favorited on the server: report the request as succeeded without
						// posting, as a favorite that the count already holds.
						isFavorited = "unlogin";
						// Worked through the Handler: favoriteCount "5" becomes "4" here, then
						// FollowEnd sees "unlogin" with response "true" and adds one, giving "5"
						// again with isFavorited "true".
						try {
							favoriteCount = "" + (Integer.valueOf(favoriteCount) - 1);
						} catch (Exception e) {
						}
						response = "true";
					}
				}


				Message message = Message.obtain();
				message.obj = "FollowEnd";
				handler.sendMessage(message);
			}
		};
		followThread.start();
	}

	/**
	 * 上传
	 */
	private void doUpload() {
		// Posts the dialog's comment as XML under a cancellable progress dialog; the result is
		// handled on the UI thread.
		final ProgressDialog progressDialog = ProgressDialog.show(
				CheckinInfoActivity.this, getString(R.string.waiting),
				getString(R.string.uploading), true);
		progressDialog.setOnCancelListener(listener);
		progressDialog.setCancelable(true);
		Runnable uploadRunnable = new Runnable() {

			@Override
			public void run() {

				String xmlContentToSend = CommentForCheckinXmlReader
						.getCommentXML(comment);
				final String returnCode = Http.Post(HttpUrl.POST_ITEM_COMMENT
						+ checkinId, AccountFactory
						.getAccountBean(CheckinInfoActivity.this),
						xmlContentToSend, false, CheckinInfoActivity.this)
						.getResult();

				Runnable uploadEndRunnable = new Runnable() {
					@Override
					public void run() {
						if (returnCode != null && returnCode.equals("true")) {
							ToastFactory.Toast(R.string.upload_done,
									CheckinInfoActivity.this);
							progressDialog.cancel();
							// Discards the cached comment dialog so the next showDialog(LOGIN)
							// builds a fresh one with empty text.
							removeDialog(LOGIN);
							// Reloads the list from page one so the new comment appears.
							refreshItemList();
							try {
								// Example: commentCount "3" becomes "4"; a non-numeric count is
								// left as it was.
								int i = Integer.valueOf(commentCount);
								i++;
								commentCount = "" + i;
							} catch (Exception e) {

							}
							ensureFooter();
							MobclickAgent.onEvent(CheckinInfoActivity.this,
									"checkin", "comment_done");
						} else {
							progressDialog.cancel();
							ToastFactory.Toast(R.string.error_net,
									CheckinInfoActivity.this);
						}
					}
				};
				runOnUiThread(uploadEndRunnable);
			}

		};
		upload_thread = new Thread(null, uploadRunnable, "upload");
		upload_thread.start();
	}

	/**
	 * 页脚
	 */
	private void ensureFooter() {
		// Safe to call repeatedly: it looks up the footer views and rebinds the same listeners
		// each time.
		LinearLayout favorite = (LinearLayout) detailView
				.findViewById(R.id.favorite);
		LinearLayout commentLayout = (LinearLayout) detailView
				.findViewById(R.id.commentLayout);
		TextView favorite_number = (TextView) detailView
				.findViewById(R.id.favorite_number);
		TextView comment_number = (TextView) detailView
				.findViewById(R.id.comment_number);
		favorite.setOnClickListener(favoriteClick);
		commentLayout.setOnClickListener(commentClick);

		// Only "true" shows the favorite as selected; "unlogin" and unexpected server text show it
		// unselected.
		if ("true".equalsIgnoreCase(isFavorited)) {
			favorite.setSelected(true);
		} else {
			favorite.setSelected(false);
		}
		if (StringFactory.isBlank(favoriteCount)) {
			favorite_number.setText(R.string.favorite);
		} else {
			favorite_number.setText(String.format(
					getString(R.string.favorite_count), favoriteCount));
		}
		if (StringFactory.isBlank(commentCount)) {
			comment_number.setText(R.string.comment);
		} else {
			comment_number.setText(String.format(
					getString(R.string.comment_count), commentCount));
		}
	}

	/****************************************************************************************************
	 * 设置footerview
	 * 
	 * @param flag
	 *            标识
	 */
	private void ensureDescription(int flag) {
		// Flags: 100 loading with spinner, 99 end of data, 98 new data, 97 no comments, 50 current
		// page number, -1, -2 and -3 network error; any other value, such as 0, changes nothing.
		switch (flag) {
		case 100:
			ensureListFooter(getString(R.string.loading_data), View.VISIBLE);
			break;
		case 99:
			ensureListFooter(getString(R.string.data_end), View.GONE);
			break;
		case 98:
			ensureListFooter(getString(R.string.data_new), View.GONE);
			break;
		case 97:
			ensureListFooter(getString(R.string.comment_no), View.GONE);
			break;
		// Shows pageNo, which loadItemsList sets before sending the message that leads here.
		case 50:
			ensureListFooter(String.format(getString(R.string.data_page),
					pageNo), View.GONE);
			break;
		case -1:
			ensureListFooter(getString(R.string.error_net), View.GONE);
			break;
		case -2:
			ensureListFooter(getString(R.string.error_net), View.GONE);
			break;
		case -3:
			ensureListFooter(getString(R.string.error_net), View.GONE);
			break;
		}
	}

	/*****************************************************************************************************
	 * 根据flag设置footerview
	 * 
	 * @param options
	 *            显示的文字
	 * @param flag
	 *            进度条的可见性
	 */
	private void ensureListFooter(String options, int flag) {
		// Sets the footer text and the spinner's visibility (View.VISIBLE or View.GONE).
		ProgressBar footerview_progressbar = (ProgressBar) footerView
				.findViewById(R.id.footerview_progressbar);
		TextView footerview_textview = (TextView) footerView
				.findViewById(R.id.footerview_textview);
		footerview_progressbar.setVisibility(flag);
		footerview_textview.setText(options);
	}

	/**
	 * 签到信息
	 */
	private void ensureDetailView() {
		// Runs once in onCreate with the intent's data and again when getCheckinInfo succeeds,
		// which also restarts the image and avatar loads.
		ensureFooter();
		
		Button mapButton = (Button) findViewById(R.id.map);
		LinearLayout userLayout = (LinearLayout) findViewById(R.id.user_layout);
		LinearLayout cafeLayout = (LinearLayout) findViewById(R.id.cafe_layout);
		LinearLayout huodongLayout = (LinearLayout) findViewById(R.id.huodong_layout);

		TextView foodTextView = (TextView) findViewById(R.id.food); // 标题 = 食物名称
		TextView userTextView = (TextView) detailView.findViewById(R.id.user);
		TextView timeTextView = (TextView) detailView.findViewById(R.id.time);
		TextView cafeTextView = (TextView) detailView.findViewById(R.id.cafe);
		TextView huodongTextView = (TextView) detailView
				.findViewById(R.id.huodong);
		TextView descriptionTextView = (TextView) detailView
				.findViewById(R.id.description);

		foodTextView.setText(foodName);
		userTextView.setText(userName);
		cafeTextView.setText(cafeName);
		// The cafe row takes the bottom-cell background when no activity row follows it, and the
		// middle-cell background when the activity row is shown below.
		if (StringFactory.isBlank(huodong)) {
			huodongLayout.setVisibility(View.GONE);
			cafeLayout.setBackgroundResource(R.drawable.cell_bottom);
		} else {
			cafeLayout.setBackgroundResource(R.drawable.cell_middle);
			huodongLayout.setBackgroundResource(R.drawable.cell_bottom);
			huodongTextView.setText(String.format(
					getString(R.string.checkin_huodong), huodong));
			huodongLayout.setVisibility(View.VISIBLE);
			huodongLayout.setOnClickListener(huodongClick);
		}

		// The time line names the client only when clientName is present, using a second format
		// string with an extra argument.
		if (StringFactory.isBlank(clientName)) {
			timeTextView.setText(String.format(
					getString(R.string.info_time),
					TimeFactory.TimeBeforeNow(time, this)));
		} else {
			timeTextView.setText(String.format(
					getString(R.string.info_time_client),
					TimeFactory.TimeBeforeNow(time, this), clientName));
		}
		if (StringFactory.isBlank(description)) {
			descriptionTextView.setVisibility(View.GONE);
		} else {
			descriptionTextView.setText(String.format(
					getString(R.string.info_description), description));
			descriptionTextView.setVisibility(View.VISIBLE);
		}

		mapButton.setOnClickListener(mapClick);
		userLayout.setOnClickListener(userClick);
		cafeLayout.setOnClickListener(cafeClick);
		
		try {
			if (image_thread != null && image_thread.isAlive()) {
				image_thread.interrupt();
			}
		} catch (Exception e) {

		}
		// Only names ending in ".jpg" are loaded; for example "pics/abc.jpg" is requested as
		// "pics/abc-middle.jpg".
		if (img != null && img.length() > 4
				&& img.substring(img.length() - 4).equals(".jpg")) {
			image_thread = new Thread() {

				@Override
				public void run() {
					String urlString = img.substring(0, img.lastIndexOf("."))
							+ "-middle.jpg";
					image = null;
					if (urlString != null) {
						String picDirectory = LocalFileAndDirectory
								.UrlDirectoryCheck(urlString);
						// Checks the local cache first and downloads only on a miss; a download is
						// scaled to the view's layout size when both sides are positive, since
						// WRAP_CONTENT and MATCH_PARENT are negative, then saved to the cache.
						image = LocalFileAndDirectory.GetBitmap(picDirectory);
						if (image == null) {
							image = Http.LoadPicture(urlString);
							if (image != null) {
								ImageView imageView = (ImageView) detailView
										.findViewById(R.id.image);
								int width = imageView.getLayoutParams().width;
								int height = imageView.getLayoutParams().height;
								if (width > 0 && height > 0) {
									image = Bitmap.createScaledBitmap(image,
											width, height, true);
								}
								LocalFileAndDirectory.SaveBitmap(picDirectory,
										image);
							}
						}
					}
					// A message is sent only when a bitmap was obtained, so a failure keeps
					// whatever the view showed before.
					if (image != null) {
						Message message = Message.obtain();
						message.obj = "ItemActivityImage";
						handler.sendMessage(message);
					}
				}

			};
			image_thread.start();
		}

		try {
			if (logo_thread != null && logo_thread.isAlive()) {
				logo_thread.interrupt();
			}
		} catch (Exception e) {

		}
		if (userLogo != null && userLogo.length() > 4
				&& userLogo.substring(userLogo.length() - 4).equals(".jpg")) {
			logo_thread = new Thread() {

				@Override
				public void run() {
					logo = null;
					// Rewrites the userLogo field itself to the "-min.jpg" name, then loads it
					// cache-first like the photo above.
					userLogo = userLogo.substring(0, userLogo.lastIndexOf("."))
							+ "-min.jpg";
					if (userLogo != null) {
						String logoDirectory = LocalFileAndDirectory
								.UrlDirectoryCheck(userLogo);
						logo = LocalFileAndDirectory.GetBitmap(logoDirectory);
						if (logo == null) {
							logo = Http.LoadPicture(userLogo);
							if (logo != null) {
								ImageView logoView = (ImageView) detailView.findViewById(R.id.logo);
								int width = logoView.getLayoutParams().width;
								int height = logoView.getLayoutParams().height;
								if (width > 0 && height > 0) {
									logo = Bitmap.createScaledBitmap(logo,
											width, height, true);
								}
								LocalFileAndDirectory.SaveBitmap(logoDirectory,
										logo);
							}
						}
					}
					if (logo != null) {
						Message message = Message.obtain();
						message.obj = "ItemActivityLogo";
						handler.sendMessage(message);
					}
				}

			};
			logo_thread.start();
		}
	}

	/**
	 * 更新封面照片
	 */
	private void ensurePictureUi() {
		// Called from the Handler after the image thread stored its bitmap in the image field.
		ImageView imageView = (ImageView) detailView.findViewById(R.id.image);
		imageView.setImageBitmap(image);
	}

	/**
	 * 更新头像
	 */
	private void ensureLogoUi() {
		ImageView logoView = (ImageView) detailView.findViewById(R.id.logo);
		logoView.setImageBitmap(logo);
	}

	/*****************************************************************************************************
	 * 重新加载数据
	 */
	public void refreshItemList() {
		// Clears the shown rows and requests page one; the adapter must already exist.
		ensureDescription(100);
		isRefreshing = true;
		items.clear();
		adapter.notifyDataSetChanged();
		loadItemsList(url + checkinId);
	}

	/*****************************************************************************************************
	 * 加载剩余数据
	 */
	private void loadRemnantItemList() {
		// Keeps the current rows and requests the page after pageNo; the Handler appends the
		// result.
		ensureDescription(100);
		isRefreshing = true;
		loadItemsList(url + checkinId + url2 + (pageNo + 1));
	}

	/**
	 * 加载获取的数据
	 */
	private void loadItemsList(final String urlString) {
		// Each call replaces the thread field, so only the newest request's result reaches the
		// list.
		try {
			// Interrupting does not stop the earlier thread's request; once replaced it drops its
			// own result.
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
		} catch (Exception e) {

		}
		thread = new Thread() {

			@Override
			public void run() {
				String inputString = Http.Get(urlString, true,
						CheckinInfoActivity.this).getResult();
				// Checked after the blocking request returns, because a newer load may have
				// started while this one waited.
				if (thread != this) {
					return;
				}
				Message message = Message.obtain();
				// The thread itself goes in obj so the Handler can compare it with the thread
				// field when the message arrives.
				message.obj = this;
				if (!StringFactory.isBlank(inputString)) {
					Map<String, Object> params = CommentForCheckinXmlReader
							.xmlReader(inputString);
					Object itemsObject = params.get("ItemsList");
					Object pageNoObject = params.get("pageNo");
					// -1 means an empty response, -2 a parse missing the list or page number, and
					// -3 a page number that is not an integer.
					if (itemsObject != null && pageNoObject != null) {
						try {
							items2 = (List<CommentForCheckin>) itemsObject;
							String pageNoValue = (String) pageNoObject;
							// Both cases report 50, but pageNo advances only for a non-empty page
							// with a page number. Example: page value "3" with 10 comments sets
							// pageNo to 3, so the next request asks for page 4.
							if (StringFactory.isBlank(pageNoValue)
									|| items2.size() == 0) {
								message.what = 50;
							} else {
								message.what = 50;
								pageNo = Integer.valueOf(pageNoValue);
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
				handler.sendMessage(message);
			}
		};
		thread.start();
	}
	/**
	 * Listview
	 */
	public void ensureListUi() {
		// 设置滑动监听
		getListView().setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Header and footer are counted in totalItemCount, so more than 2 means at least
				// one comment; the last visible row equal to the total means the bottom was
				// reached.
				if (totalItemCount > 2
						&& (firstVisibleItem + visibleItemCount == totalItemCount)) {
					if (!isRefreshing
							&& items2.size() != 0) {
						loadRemnantItemList();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});

		// 设置Listview监听
		getListView().setOnItemSelectedListener(
				new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Reaching the footer by keys or trackball loads the next page, then moves
						// the selection to the row above the footer.
						if (footerView == view) { // 加载剩余
							loadRemnantItemList();
							getListView().setSelection(position - 1);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// Built on the items list itself, so the adapter sees every addAll and clear made
		// elsewhere.
		adapter = new CommentForCheckinsAdapter(this, items, getListView());

		setListAdapter(adapter);
		getListView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> view, View v, int position,
					long id) {
				// Position 0 is the header. Comments sit at 1 to n and map to items index position
				// - 1; a higher position is the footer. Example: with 3 comments, position 4 loads
				// more.
				if (position == 0) {

				} else {
					int listCount = getListAdapter().getCount();
					if (position > listCount) {
						loadRemnantItemList();
					} else {
						try {
							CommentForCheckin bean = items.get(position - 1);
							if (StringFactory.isBlank(bean.getColumn4())) {
								ToastFactory.Toast(R.string.error_net,
										CheckinInfoActivity.this);
							} else {
								Account ab = AccountFactory
										.getAccountBean(CheckinInfoActivity.this);
								if (ab.hasLogged()
										&& bean.getColumn4()
												.equals(ab.getUserId())) {
									ToastFactory.Toast(R.string.yourself,
											CheckinInfoActivity.this);
								} else {
									// Tapping a commenter who is this check-in's user, when opened
									// from that user's page, goes back instead of opening the page
									// again.
									if("user".equals(from)&&bean.getColumn4()
											.equals(userId)&&factory.hasHistory()){
										factory.backToPrevious();
										return;
									}
									MobclickAgent.onEvent(
											CheckinInfoActivity.this, "checkin",
											"click");
									Bundle b = new Bundle();
									b.putString("id", bean.getColumn4());
									b.putString("name", bean.getColumn6());
									b.putString("From", "checkin");
									Intent intent = new Intent(
											"android.intent.action.User");
									intent.setData(Uri.parse("msdata://user"
											+ bean.getColumn4()));
									intent.putExtra("PeopleBean", b);
									factory.startActivity(intent);
								}
							}
						} catch (Exception e) {

						}
					}
				}
			}
		});
	}

	/**
	 * 评论列表
	 */
	public class CommentForCheckinsAdapter extends
			ArrayAdapter<CommentForCheckin> {
		/**
		 * Loads avatars in the background; its callback finds the target row by tag.
		 */
		private LayoutInflater mInflater;
		private AsyncImageLoader imageLoader;
		private ListView listView;

		public CommentForCheckinsAdapter(Context context,
				List<CommentForCheckin> newsList, ListView listView) {
			super(context, 0, newsList);
			mInflater = LayoutInflater.from(context);
			this.listView = listView;
			imageLoader = new AsyncImageLoader();
		}

		/**
		 * Rows reuse recycled views through a ViewHolder kept in the view's tag, so every field
		 * set here must also be reset when not used.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.commentforcheckins_listview_item, null);
				holder = new ViewHolder();
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.time);
				holder.userName = (TextView) convertView.findViewById(R.id.user);
				holder.comment = (TextView) convertView
						.findViewById(R.id.comment);
				holder.reply = (TextView) convertView.findViewById(R.id.reply);
				holder.reply_layout = (LinearLayout) convertView
						.findViewById(R.id.reply_layout);
				holder.userLogo = (ImageView) convertView.findViewById(R.id.logo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CommentForCheckin commentBean = getItem(position);
			holder.userName.setText(commentBean.getColumn6());
			holder.comment.setText(commentBean.getColumn1());
			holder.commentTime.setText(TimeFactory.TimeBeforeNow(
					commentBean.getColumn2(), getContext()));
			
			final String userId = commentBean.getColumn4();
			final String userName = commentBean.getColumn6();
			final Account ab = AccountFactory.getAccountBean(CheckinInfoActivity.this);
			// A reply link shows only for a logged-in account, a commenter with an id, and a
			// commenter other than that account, compared ignoring case.
			if (ab.hasLogged() && !StringFactory.isBlank(userId) && !ab.getUserId().equalsIgnoreCase(userId)) {
				holder.reply.setText(Html.fromHtml("<u>"
						+ getString(R.string.reply) + "</u>"));
				holder.reply.setVisibility(View.VISIBLE);
				OnClickListener replyClick = new OnClickListener() {

					@Override
					public void onClick(View v) {
						final Dialog dlg = new Dialog(getContext(),
								R.style.full_dialog);
						LayoutInflater inflater = LayoutInflater
								.from(getContext());
						View comment_view = inflater.inflate(
								R.layout.dialog_comment, null);

						Button cancel = (Button) comment_view
								.findViewById(R.id.cancel);
						Button confirm = (Button) comment_view
								.findViewById(R.id.confirm);
						final EditText text = (EditText) comment_view
								.findViewById(R.id.text);

						cancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v1) {
								dlg.cancel();
							}
						});
						confirm.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								final String comment = text.getText()
										.toString();
								if (StringFactory.isBlank(comment)) {
									ToastFactory.Toast(R.string.content_noempty,
											getContext());
								} else {
									final ProgressDialog progressDialog = ProgressDialog
											.show(CheckinInfoActivity.this,
													getString(R.string.waiting),
													getString(R.string.uploading),
													true);
									progressDialog
											.setOnCancelListener(listener);
									progressDialog.setCancelable(true);
									Runnable uploadRunnable = new Runnable() {

										@Override
										public void run() {
											// The reply is sent as an ordinary comment whose text
											// starts with the reply_user string formatted with the
											// commenter's name.
											String commentEnd = String.format(
													getString(R.string.reply_user),
													userName)
													+ comment;
											String xmlContentToSend = CommentForCheckinXmlReader
													.getCommentXML(commentEnd);
											// The reply is posted to the check-in id and the
											// replied-to user's id, joined by "/".
											final String returnCode = Http
													.Post(HttpUrl.POST_ITEM_REPLY
															+ checkinId + "/"+userId, ab,
															xmlContentToSend, false,
															CheckinInfoActivity.this)
													.getResult();

											Runnable uploadEndRunnable = new Runnable() {
												@Override
												public void run() {
													if (returnCode != null
															&& returnCode
																	.equals("true")) {
														ToastFactory
																.Toast(R.string.upload_done,
																		CheckinInfoActivity.this);
														progressDialog.cancel();
														removeDialog(LOGIN);
														refreshItemList();
														MobclickAgent
																.onEvent(CheckinInfoActivity.this,
																		"checkin",
																		"reply_done");
														// The reply dialog closes only on success; on
														// failure it stays open with the text so the user
														// can try again.
														dlg.cancel();
													} else {
														progressDialog.cancel();
														ToastFactory
																.Toast(R.string.error_net,
																		CheckinInfoActivity.this);
													}
												}
											};
											runOnUiThread(uploadEndRunnable);
										}

									};
									upload_thread = new Thread(null,
											uploadRunnable, "upload");
									upload_thread.start();
								}
							}
						});
						dlg.setContentView(comment_view);
						dlg.show();
					}

				};
				holder.commentTime.setOnClickListener(replyClick);
				holder.reply.setOnClickListener(replyClick);
				holder.reply_layout.setOnClickListener(replyClick);
			} else {
				holder.reply.setVisibility(View.GONE);
			}

			/*
			 * 加载头像 以下内容是加载头像
			 */
			String logoUrl = commentBean.getColumn5();
			// Reset on every bind because a recycled row still holds the previous comment's avatar
			// and tag.
			holder.userLogo.setImageResource(R.drawable.default_user);
			holder.userLogo.setTag("");
			if (logoUrl != null && logoUrl.length() > 4
					&& logoUrl.substring(logoUrl.length() - 4).equals(".jpg")) {
				logoUrl = logoUrl.substring(0, logoUrl.lastIndexOf("."))
						+ "-min.jpg";
				String logoDirectory = LocalFileAndDirectory
						.UrlDirectoryCheck(logoUrl);
				// A cache hit is set right away; on a miss the URL becomes the view's tag and the
				// image arrives later through the callback.
				Bitmap bMap = LocalFileAndDirectory.GetBitmap(logoDirectory);
				if (bMap != null) {
					holder.userLogo.setImageBitmap(bMap);
				} else {
					holder.userLogo.setTag(logoUrl);
					imageLoader.loadBitmap(
							logoUrl,
							holder.userLogo.getLayoutParams().width,
							holder.userLogo.getLayoutParams().height,
							new ImageCallback() {
								public void imageLoaded(Bitmap imageBitmap,
										String imageUrl) {
									if (imageBitmap != null) {
										// Looking the view up by URL tag means that if the row was
										// recycled for another comment and its tag changed, no
										// view matches and the late image is dropped.
										ImageView imageViewByTag = (ImageView) listView
												.findViewWithTag(imageUrl);
										if (imageViewByTag != null) {
											imageViewByTag
													.setImageBitmap(imageBitmap);
										}
									}
								}
							});
				}
			}

			return convertView;
		}

		/**
		 * Holds one row's child views so getView looks them up only when it inflates a new row.
		 */
		class ViewHolder {
			ImageView userLogo;
			TextView userName;
			TextView commentTime;
			TextView comment;
			TextView reply;
			LinearLayout reply_layout;
		}

	}
}
