/*
 * Shows the profile screen for the stored account: a header with a login/logout button and an edit
 * button, the user's picture, name, description, counts, and entries that open related screens.
 * Account checks, profile downloads and picture loading run on background threads and report back
 * through one Handler. Senders mark each message either with a what code (1 logged in, -1 logged
 * out, -2 network error) or with a string obj naming the part of the UI to redraw. A logged-in
 * result leads to refreshUserInfo. Its parsed list feeds ensureRestUi, which starts the picture
 * load that ends in ensurePictureUi. The fromLogin and fromUmeng flags let onResume skip one
 * account check after returning from the login screen or the exchange view.
 */
package com.teldelio.meishidr.main.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsalio.Controller.ExchangeDataRequestListener;
import com.solsalio.Controller.ExchangeDataService;
import com.solsalio.View.ExchangeViewManager;
import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.account.LoginActivity;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.surprise.MySurpriseBean;
import com.teldelio.meishidr.surprise.SurpriseInfo;
import com.teldelio.meishidr.user.UserInfo;
import com.teldelio.meishidr.user.UserInfoXmlReader;
import com.selvarix.meishitai.R;

import common.file.LocalFileAndDirectory;
import common.framework.ToastFactory;
import common.framework.tabhost.child.AbstractActivity;
import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends AbstractActivity
{
	/**
	 * Profile values that ensureRestUi copies from the first parsed UserInfo. id is set instead
	 * from the stored account in refreshUserInfo, and the click listeners append it to the URIs
	 * and extras they send.
	 */
	private String id, name, logo, province, city, sex, cafeCount, checkinCount,followCafeCount, commentCount,
			followUserCount, followedCount, foodCount, medalCount, birth, qq,
			msn, mobile, email;

	/**
	 * Set when the login screen returns (request 1) so the onResume that follows skips
	 * checkAccount. onResume clears both flags every time, so each flag suppresses just one check.
	 */
	private boolean fromLogin = false;
	private boolean fromUmeng = false;
	/**
	 * Parsed profile entries, of which only index 0 is read. refreshUserInfo replaces the list
	 * from a background thread, and clearData resets it to one empty UserInfo.
	 */
	List<UserInfo> userInfoList = new ArrayList<UserInfo>();
	/**
	 * The latest account-check thread. It is assigned on the main thread and compared inside the
	 * check thread itself, hence volatile.
	 */
	volatile Thread thread = null;
	/**
	 * Profile picture, reset and filled by ensureRestUi's loader thread and passed to EditActivity
	 * as an extra.
	 */
	private Bitmap userLogo = null;
	String inputString = null;
	int asyncReturn = 0;
	/**
	 * Surprise list loaded by ensureMySurprise. It is null until the first load finishes.
	 */
	private List<MySurpriseBean> lmsb;

	DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
	{
		public void onCancel(DialogInterface dialog)
		{
			if (thread != null && thread.isAlive())
				thread.interrupt();
		}

	};

	ExchangeViewManager exchangeViewManager;

	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// requestWindowFeature must run before setContentView. The window's background drawable is
		// removed as well.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.profile_activity2);

		// Sets the login/logout label and the button listeners. The profile content is drawn only
		// after an account check or login reports a logged-in state.
		ensureHeader();
		Log.i("profile pid", "" + android.os.Process.myPid());

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A fresh local account check runs on every resume, except right after the login screen or
		// the exchange view.
		if (!fromLogin && !fromUmeng)
		{
			checkAccount();
		}

		fromUmeng = false;
		fromLogin = false;
		
		getIntent().getStringExtra("From");
		// The surprise count is reloaded on each resume while the account bean reports logged in.
		if(AccountFactory.getAccountBean(this).hasLogged()){
			System.out.println("ensureSurprise");
			ensureMySurprise();
		}
		
		
	}

	/**
	 * Only which == 1 acts: it opens LoginActivity with request code 1, whose result
	 * onActivityResult handles.
	 */
	private void onNextActivity(int which)
	{
		
		switch (which)
		{
		case 1:
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 1);
			break;

		default:
			break;
		}

	}

	
	private void ensureMySurprise(){
		
		 // doInBackground loads the list off the main thread. publishProgress then passes control
		 // to onProgressUpdate on the main thread, where the count view can be updated.
		 new AsyncTask(){

			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
				TextView mySurprise_tv=(TextView)findViewById(R.id.my_surprise_number);
				mySurprise_tv.setText(""+lmsb.size());
			}

			@Override
			protected Object doInBackground(Object... params) {
				SurpriseInfo si=new SurpriseInfo(ProfileActivity.this);
				// The surprises come back in a map, and only its "list" entry is kept.
				lmsb=(List<MySurpriseBean>) si.getMySuprises().get("list");
				publishProgress();
				return null;
			}
			 
		}.execute();
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 1 is the login screen and request 5 is EditActivity. Other codes are ignored.
		switch (requestCode)
		{

		case 1:

			// Set for every result, cancel included. onActivityResult runs before onResume, so the
			// resume that follows skips the account check.
			fromLogin = true;

			switch (resultCode)
			{
			case RESULT_OK:

				// A successful login takes the same what = 1 path as a passed account check: the
				// header is redrawn and the profile downloaded.
				Message message = Message.obtain();
				message.what = 1;
				handler.sendMessage(message);

				break;
			default:
				break;
			}

			break;

		case 5:

			switch (resultCode)
			{
			case RESULT_OK:
				// After a saved edit the profile is downloaded again, so the changed name, sex and
				// picture appear.
				refreshUserInfo();
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds dialog 3, the logout confirmation opened by the account button. Any other id returns
	 * null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case 3:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.logout_question)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									MobclickAgent.onEvent(ProfileActivity.this,
											"account", "logout");
									// Confirming logs the event, clears the stored account, and
									// sends what = -1 so the handler runs the logged-out path and
									// reopens login.
									AccountFactory
											.clearAccount(ProfileActivity.this);
									ToastFactory.Toast(R.string.logout_done,
											ProfileActivity.this);

									Message message = Message.obtain();
									message.what = -1;
									handler.sendMessage(message);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener()
							{
								// Cancel only closes the dialog.
								public void onClick(DialogInterface dialog,
										int which)
								{

								}
							}).create();
			break;
		default:
			break;
		}

		return dialog;
	}

	private void checkAccount()
	{
		// Only the latest account check counts. Interrupting does not stop an earlier check's
		// request, so a replaced check drops its result, in run and in the handler.
		if (thread != null && thread.isAlive())
			thread.interrupt();

		thread = new Thread()
		{
			public void run()
			{
				Message message = Message.obtain();

				// Maps the local account state to a handler code. Flags 1 or 2 give what 1, and -1
				// or -2 give what -1. Anything else, e.g. 0, gives what -2, which shows the
				// network-error toast.
				Integer checkLocalFlag = AccountFactory
						.checkLocalAccount(ProfileActivity.this);
				if (thread != this)
					return;
				message.obj = this;

				if (1 == checkLocalFlag || 2 == checkLocalFlag)
				{
					message.what = 1;
				} else if (-1 == checkLocalFlag || -2 == checkLocalFlag)
				{
					message.what = -1;
				} else
				{
					message.what = -2;
				}

				handler.sendMessage(message);
			}
		};
		thread.start();
	}

	/**
	 * Called from onCreate and again for each what 1 or -1 message, so the label follows the
	 * current account state. The listeners are set anew each time.
	 */
	private void ensureHeader()
	{
		Button account = (Button) findViewById(R.id.account);
		Button edit = (Button) findViewById(R.id.edit);

		if (AccountFactory.getAccountBean(this).hasLogged())
		{
			account.setText(R.string.logout);

		} else
		{
			account.setText(R.string.login);
		}

		account.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The login state is read again at click time, not taken from the moment the label
				// was set.
				if (!AccountFactory.getAccountBean(ProfileActivity.this)
						.hasLogged())
				{

					onNextActivity(1);

				} else
				{
					showDialog(3);
				}
			}
		});

		edit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!AccountFactory.getAccountBean(ProfileActivity.this)
						.hasLogged())
				{

					// Edit while logged out runs an account check instead. A logged-out result
					// then opens the login screen.
					checkAccount();

				} else
				{
					MobclickAgent.onEvent(ProfileActivity.this, "profile",
							"edit");

					// Hands the current sex, name and picture to EditActivity. Request code 5
					// makes a successful save trigger refreshUserInfo.
					Intent intent = new Intent(ProfileActivity.this,
							EditActivity.class);
					intent.putExtra("sex", sex);
					intent.putExtra("name", name);
					intent.putExtra("bitmap", userLogo);
					startActivityForResult(intent, 5);
				}
			}
		});
	}

	/**
	 * Created during construction on the main thread, so its messages are handled there. This
	 * makes it the one place where results from the background threads reach the views.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message message)
		{
			// The obj tags are compared by reference. This matches only because senders use the
			// same interned string literals. Tags are tested before what because tagged messages
			// keep the default what of 0. An account check's message carries its thread.
			if (message.obj instanceof Thread && message.obj != thread)
				return;
			if (message.obj == "UserInfoActivityPicture")
			{
				ensurePictureUi();
			} else if (message.obj == "UserInfoActivityRest")
			{
				ensureRestUi();
			} else if (1 == message.what)
			{
				// Logged in: redraw the header and download the profile.
				ensureHeader();
				refreshUserInfo();
			} else if (-1 == message.what)
			{
				ensureHeader();
				// Logged out: clearData leaves one empty entry, so ensureRestUi below repaints the
				// fields from it instead of returning early. The login screen then opens.
				clearData();
				// 不再显示上一位用户的头像
				if (userLogo != null)
					((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.default_user);
				ensureRestUi();
				onNextActivity(1);

			} else if (-2 == message.what)
			{
				ToastFactory.Toast(R.string.error_net, ProfileActivity.this);
			}
		}
	};

	/**
	 * Downloads the profile for the stored user id on a new thread. It sends
	 * "UserInfoActivityRest" only when at least one entry was parsed. Empty responses and empty
	 * parse results send nothing and leave the screen as it was.
	 */
	void refreshUserInfo()
	{

		// A local variable, not the thread field, so checkAccount and the cancel listener neither
		// track nor interrupt this download.
		Thread thread = new Thread()
		{
			public void run()
			{
				id = AccountFactory.getAccountBean(ProfileActivity.this)
						.getUserId();
				inputString = Http.Get(HttpUrl.GET_USER + id, true,
						ProfileActivity.this).getResult();
				if (inputString != null && !inputString.equals(""))
				{

					userInfoList = UserInfoXmlReader.xmlReader(inputString);
					if (userInfoList.size() > 0)
					{
						Message mg = Message.obtain();
						mg.obj = "UserInfoActivityRest";
						handler.sendMessage(mg);

					}
				}

			}

		};

		thread.start();

	}

	

	/**
	 * Runs for "UserInfoActivityPicture" after the loader thread has set userLogo.
	 */
	private void ensurePictureUi()
	{
		ImageView imageView = (ImageView) findViewById(R.id.image);
		imageView.setImageBitmap(userLogo);

	}

	private void ensureRestUi()
	{
		UserInfo userInfo;
		try
		{

			// An empty list makes get(0) throw, and the catch returns. With nothing parsed, the
			// screen is left untouched.
			userInfo = userInfoList.get(0);
			if (userInfo == null)
			{
				return;
			}

		} catch (Exception e)
		{
			return;
		}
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

		// Picture loading tries the local file for the logo URL first. Failing that, it downloads
		// the picture, scales it to the ImageView's layout size and saves it to that file, so
		// later loads read it locally.
		Thread thread = new Thread()
		{
			public void run()
			{
				// Reset first, so that with no logo or a failed load no picture message is sent
				// and the field holds no earlier user's picture.
				userLogo = null;

				if (logo != null)
				{

					String logoDirectory = LocalFileAndDirectory
							.UrlDirectoryCheck(logo);
					userLogo = LocalFileAndDirectory.GetBitmap(logoDirectory);

					if (userLogo == null)
					{
						userLogo = Http.LoadPicture(logo);
						if (userLogo != null)
						{
							ImageView imageView = (ImageView) findViewById(R.id.image);

							int width = imageView.getLayoutParams().width;
							int height = imageView.getLayoutParams().height;

							// Layout sizes such as MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not
							// pixel sizes, so scaling happens only for positive values.
							if (width > 0 && height > 0)
							{
								userLogo = Bitmap.createScaledBitmap(userLogo,
										width, height, true);
							}

							LocalFileAndDirectory.SaveBitmap(logoDirectory,
									userLogo);
						}
					}

				}

				if (userLogo != null)
				{
					Message message = Message.obtain();
					message.obj = "UserInfoActivityPicture";
					handler.sendMessage(message);
				}
			}
		};
		thread.start();

		TextView nameText = (TextView) findViewById(R.id.name);
		TextView descriptionText = (TextView) findViewById(R.id.description);
		nameText.setText(name);

		String sexC = "";
		// sex "0" maps to female and "1" to male. Any other value leaves sexC blank, and then only
		// province and city go to CombineString.
		if ("0".equals(sex))
			sexC = getString(R.string.female);
		else if ("1".equals(sex))
			sexC = getString(R.string.male);
		if (StringFactory.isBlank(sexC))
			descriptionText.setText(StringFactory.CombineString(province, city,
					" ,"));
		else
			descriptionText.setText(StringFactory.CombineString(sexC, province, city,
					" ,"));
		
		
		LinearLayout followed = (LinearLayout) findViewById(R.id.followed);
		LinearLayout event = (LinearLayout) findViewById(R.id.event);
		LinearLayout checkin = (LinearLayout) findViewById(R.id.checkin);
		LinearLayout followuser = (LinearLayout) findViewById(R.id.followuser);
		LinearLayout search_user = (LinearLayout) findViewById(R.id.search_user);
		LinearLayout synchronism = (LinearLayout)findViewById(R.id.synchronism);
		LinearLayout mySurprise = (LinearLayout)findViewById(R.id.mySurprise);
		LinearLayout myUmeng = (LinearLayout) findViewById(R.id.umeng);

		TextView followed_number = (TextView) findViewById(R.id.followed_number);
		TextView event_number = (TextView) findViewById(R.id.event_number);
		TextView checkin_number = (TextView) findViewById(R.id.checkin_number);
		TextView followuser_number = (TextView) findViewById(R.id.followuser_number);

		// Blank or missing counts show an empty field.
		if (StringFactory.isBlank(followedCount))
			followed_number.setText("");
		else
			followed_number.setText(followedCount);
		if (checkinCount == null || checkinCount.equals(""))
			checkin_number.setText("");
		else
			checkin_number.setText(checkinCount);
		if (followUserCount == null || followUserCount.equals(""))
			followuser_number.setText("");
		else
			followuser_number.setText(followUserCount);

		// The event count comes from the "EVENT" preferences, not from the profile, and shows 0
		// when none is stored.
		SharedPreferences eventSetting = getSharedPreferences("EVENT", MODE_PRIVATE);
		String eventNum = eventSetting.getString("EventNumber", null);
		if (StringFactory.isBlank(eventNum))
			event_number.setText("0");
		else
			event_number.setText(eventNum);

		// The entries get their listeners only here, so they do nothing until ensureRestUi has
		// drawn a profile, or a cleared one.
		event.setOnClickListener(myEventClick);
		checkin.setOnClickListener(myTraceClick);
		followed.setOnClickListener(myFollowedClick);
		followuser.setOnClickListener(myFocusUserClick);
		search_user.setOnClickListener(searchUserClick);
		synchronism.setOnClickListener(sychronismClick);
		mySurprise.setOnClickListener(mySurpriseClick);
		myUmeng.setOnClickListener(myUmengClick);

	}

	/**
	 * Opens the surprise list and passes the loaded list as a Serializable extra. When logged out
	 * it runs an account check instead.
	 */
	private View.OnClickListener mySurpriseClick=new View.OnClickListener()
	{

		public void onClick(View v)
		{
			if (AccountFactory.getAccountBean(ProfileActivity.this).hasLogged())
			{
				MobclickAgent.onEvent(ProfileActivity.this, "profile", "mySurprise");
				// Until ensureMySurprise has finished, lmsb is null and the click does nothing.
				if(lmsb!=null){
					Intent intent=new Intent("android.intent.action.MySurpriseList");
					intent.putExtra("surprise_type", "my_surprise");
					intent.putExtra("data", (Serializable)lmsb);
					intent.setData(Uri.parse("msdata://Profile"));
					factory.startActivity(intent);
				}
				
			} else
			{
				checkAccount();
			}
			
		}
		
	};
	
	/**
	 * Each profile entry follows the same pattern: log the click, then start its screen by custom
	 * action and msdata URI through factory. When logged out, it runs an account check instead.
	 */
	private View.OnClickListener searchUserClick = new View.OnClickListener()
	{

		public void onClick(View v)
		{
			if (AccountFactory.getAccountBean(ProfileActivity.this).hasLogged())
			{
				MobclickAgent.onEvent(ProfileActivity.this, "profile", "search");
				Intent intent = new Intent("android.intent.action.SearchUser");

				intent.setData(Uri.parse("msdata://searchuser"));
				intent.putExtra("From", "main");
				factory.startActivity(intent);
				System.out.println("user search");

			} else
			{
				checkAccount();
			}

		}

	};

	private View.OnClickListener myEventClick = new View.OnClickListener()
	{

		public void onClick(View v)
		{
			if (AccountFactory.getAccountBean(ProfileActivity.this).hasLogged())
			{
				MobclickAgent.onEvent(ProfileActivity.this, "profile",
						"event");
				Intent intent = new Intent("android.intent.action.Event");
				intent.setData(Uri.parse("msdata://event"));
				factory.startActivity(intent);

			} else
			{
				checkAccount();
			}

		}
	};
	
	private View.OnClickListener myTraceClick = new View.OnClickListener()
	{

		public void onClick(View v)
		{
			if (AccountFactory.getAccountBean(ProfileActivity.this).hasLogged())
			{
				MobclickAgent.onEvent(ProfileActivity.this, "profile",
						"activitiy");
				Intent intent = new Intent("android.intent.action.UserActivity");

				intent.setData(Uri.parse("msdata://useractivity" + id));
				intent.putExtra("latestProducerId", id);
				intent.putExtra("userName", getString(R.string.me));
				intent.putExtra("From", "main");
				factory.startActivity(intent);

			} else
			{
				checkAccount();
			}

		}
	};

	private View.OnClickListener myFollowedClick = new View.OnClickListener()
	{

		public void onClick(View v)
		{
			if (AccountFactory.getAccountBean(ProfileActivity.this).hasLogged())
			{

				MobclickAgent.onEvent(ProfileActivity.this, "profile",
						"followed");
				Intent intent = new Intent("android.intent.action.UserFollowed");

				intent.setData(Uri.parse("msdata://userfollowed" + id));
				intent.putExtra("userName", getString(R.string.me));
				intent.putExtra("userId", id);
				intent.putExtra("From", "main");
				factory.startActivity(intent);

			} else
			{
				checkAccount();
			}
		}
	};

	private View.OnClickListener myFocusUserClick = new View.OnClickListener()
	{

		public void onClick(View v)
		{
			if (AccountFactory.getAccountBean(ProfileActivity.this).hasLogged())
			{
				MobclickAgent.onEvent(ProfileActivity.this, "profile",
						"followuser");
				Intent intent = new Intent("android.intent.action.FollowUser");
				intent.setData(Uri.parse("msdata://followuser" + id));

				intent.putExtra("otherUserId", id);
				intent.putExtra("userName", getString(R.string.me));

				intent.putExtra("From", "main");
				factory.startActivity(intent);

			} else
			{
				checkAccount();
			}
		}
	};

	/**
	 * Requests exchange data asynchronously. The exchange view is added only when the callback
	 * reports a nonzero result.
	 */
	private View.OnClickListener myUmengClick = new View.OnClickListener()
	{

		public void onClick(View v)
		{
			ExchangeDataService.requestDataAsyn(ProfileActivity.this,
					new ExchangeDataRequestListener()
					{

						@Override
						public void dataReceived(int result)
						{
							// 0 means the request failed
							if (result == 0)
							{
								Log.i("exchange", "failed to get request data");
							}
							else
							{
								exchangeViewManager = new ExchangeViewManager();
								exchangeViewManager.addView(ProfileActivity.this,
										7);
								// Set only when the exchange view is shown, so the onResume that
								// follows it skips the account check.
								fromUmeng = true;
							}
						}
					});

		}
	};

	/**
	 * Keeps exactly one blank entry, so userInfoList.get(0) in ensureRestUi succeeds after logout.
	 */
	public void clearData()
	{

		userInfoList.clear();
		UserInfo userInfo = new UserInfo();
		userInfoList.add(userInfo);

	}

	/**
	 * Opens the synchronisation screen directly. Unlike the other entries, it has no login check.
	 */
	private View.OnClickListener sychronismClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent();
			intent.setClass(ProfileActivity.this, ProfileSynchronismActivity.class);

			startActivity(intent);
		}
	};

}
