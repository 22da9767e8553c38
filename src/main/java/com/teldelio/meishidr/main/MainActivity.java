/*
 * The app's main tab screen. onCreate refreshes the account on a background thread and sends the
 * result code to handler for a toast. It then clears old cached files and builds four tabs, news,
 * district, guide and profile, whose content comes from one HistoricalTabContentFactory registered
 * under "TAB". Custom LinearLayout buttons switch tabs and keep exactly one of the four marked as
 * selected. A fifth button opens PhotoActivity instead of switching tabs. The back key is handed
 * to the factory, which either steps back through tab history or asks to exit. LocationService
 * runs while the activity is visible: it is started in onStart and stopped in onStop.
 */
package com.teldelio.meishidr.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.main.district.DistrictActivity;
import com.teldelio.meishidr.main.guide.GuideActivity;
import com.teldelio.meishidr.main.news.NewsActivity;
import com.teldelio.meishidr.main.photo.PhotoActivity;
import com.teldelio.meishidr.main.profile.ProfileActivity;
import com.selvarix.meishitai.R;

import common.file.LocalFileAndDirectory;
import common.framework.ToastFactory;
import common.framework.activity.stat.StatTabActivity;
import common.framework.tabhost.HistoricalTabContentFactory;
import common.framework.tabhost.Register;
import common.framework.tabhost.TabHost;
import common.staticvalue.HttpUrl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends StatTabActivity {
	
	// 窗口管理器
	private HistoricalTabContentFactory factory;
	
	/**
	 * Exit stops the upload and location services, then ends this process.
	 */
	private DialogInterface.OnClickListener finish = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent uploadIntent = new Intent(MainActivity.this, UploadService.class);
			stopService(uploadIntent);
			Intent locationIntent = new Intent(MainActivity.this, LocationService.class);
			stopService(locationIntent);
			// Both services are stopped first, and then the whole process is ended rather than
			// only finishing this activity.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	};
	
	/**
	 * The negative button needs no action, because AlertDialog dismisses itself when a button is
	 * clicked.
	 */
	private DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			// These are codes from AccountFactory.reAccount. 1 and 2 need no toast, -1 to -3 each
			// show one, and any other value is ignored.
			if(1==message.what || 2==message.what) {
				// 无需提示
			} else if(-1==message.what) {
				ToastFactory.Toast(R.string.login_unlogin, MainActivity.this);
			} else if(-2==message.what) {
				ToastFactory.Toast(R.string.login_timeout, MainActivity.this);
			} else if(-3==message.what) {
				ToastFactory.Toast(R.string.error_net, MainActivity.this);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		MobclickAgent.update(this);
		
		// 移除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置背景
		getWindow().setBackgroundDrawable(null);
		// 设置内容
		setContentView(R.layout.main_activity);
		
		// reAccount runs off the main thread. handler was created on the main thread, so its
		// toasts run there.
		new Thread() {
			public void run() {
				Message message = Message.obtain();
				message.what = AccountFactory.reAccount(MainActivity.this);
				handler.sendMessage(message);
			}
		}.start();        
		
		// Old files are cleared before the tabs are built. The slow directory deletions inside run
		// on their own thread.
		clearOldData();
		initTabHost();
		
		Log.i("main pid", "" + android.os.Process.myPid());
	}
	
	private void initHttpUrl() {
		// get debug mode or not
        PackageInfo packageInfo = null;
        try {
            // The package's own info is fetched here to read its application flags.
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int flags = packageInfo.applicationInfo.flags;
        // FLAG_DEBUGGABLE is set for debuggable builds. The result is stored in the global
        // HttpUrl.debug.
        if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            System.out.println("debug mode");
            HttpUrl.debug = true;
        } else {
        	System.out.println("release mode");
        	HttpUrl.debug = false;
        }
	}
	
	protected void onNewIntent(Intent intent) {
		String from = intent.getStringExtra("From");
        if ("notification".equalsIgnoreCase(from)) {
        	Intent eventIntent = new Intent("android.intent.action.Event");
        	Uri uri = Uri.parse("msdata://event");
        	eventIntent.setData(uri);
        	factory.startActivity(eventIntent);
        	super.onNewIntent(intent);
        }
	}
	
	@Override 
    protected void onResume() {
		super.onResume();
    }
	
	@Override
	public void onStop() {
		// This is paired with startService in onStart, so location updates run only while the
		// activity is visible.
		stopService(new Intent(this, LocationService.class));
		super.onStop();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		startService(new Intent(this, LocationService.class));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			// Back is always handed to the factory, and the listener set in initTabHost returns
			// true for it, so the event is consumed.
			return factory.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 2 (exit) and 3 (feedback) must match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.exit);// 标题
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.feedback);// 标题
		menu.findItem(2);
		menu.findItem(3);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case 2: 
			// Exit asks for confirmation first. The confirm button runs finish, which kills the
			// process.
			new AlertDialog.Builder(this).setMessage(R.string.exit_question).setPositiveButton(R.string.confirm, finish).setNegativeButton(R.string.cancel, cancel).show(); 
			break;
		case 3:
			MobclickAgent.openFeedbackActivity(this);
			break;
		}
		// false is returned whether or not an item was handled.
		return false;
	}
	
	private void initTabHost() {
		Map<String, Intent> map = new HashMap<String, Intent>();
		// The map keys must match the tab spec tags below, because the factory uses them to pick
		// the activity for each tab.
		map.put("news", new Intent(this, NewsActivity.class));
		map.put("district", new Intent(this, DistrictActivity.class));
		map.put("guide", new Intent(this, GuideActivity.class));
		map.put("profile", new Intent(this, ProfileActivity.class));
		
		factory = new HistoricalTabContentFactory(map, this);
		// 定义返回键功能
		factory.setOnKeyDownListener(new HistoricalTabContentFactory.OnKeyDownListener() {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					// Back walks through the tab's history first, and the exit dialog appears only
					// when there is nothing left to go back to.
					boolean hasHistory = factory==null?false:factory.hasHistory();
					if(hasHistory) {
						factory.backToPrevious();
					} else {
						new android.app.AlertDialog.Builder(MainActivity.this).setMessage(R.string.exit_question).setPositiveButton(R.string.confirm, finish).setNegativeButton(R.string.cancel, cancel).show();
					}
					return true;
				}
				return false;
			}
		});
		// The factory is registered globally under "TAB", so other screens can reach it through
		// Register.
		Register.getInstance().register("TAB", factory);
		
		// The order of the addTab calls fixes the tab indices: news 0, district 1, guide 2,
		// profile 3. The click handlers in ensureTab use these indices.
		getTabHost().addTab(getTabHost().newTabSpec("news").setIndicator(getString(R.string.news)).setContent(factory));
		getTabHost().addTab(getTabHost().newTabSpec("district").setIndicator(getString(R.string.district)).setContent(factory));
		getTabHost().addTab(getTabHost().newTabSpec("guide").setIndicator(getString(R.string.guide)).setContent(factory));
		getTabHost().addTab(getTabHost().newTabSpec("profile").setIndicator(getString(R.string.profile)).setContent(factory));
		
		((TabHost)getTabHost()).setFactory(factory);
		
		// The default tab "news" matches the initial selection that ensureTab makes.
		setDefaultTab("news");
		
		// 处理选择
		ensureTab();
		
	}
	
	// 控制单选
	private void ensureTab() {
		// These LinearLayouts act as the visible tab bar. Each handler below sets its own tab and
		// sets selected to true only on its own view.
		final LinearLayout news = (LinearLayout) findViewById(R.id.news);
		final LinearLayout distrcit = (LinearLayout) findViewById(R.id.district);
		final LinearLayout upload = (LinearLayout) findViewById(R.id.upload);
		final LinearLayout guide = (LinearLayout) findViewById(R.id.guide);
		final LinearLayout profile = (LinearLayout) findViewById(R.id.profile);
		// 默认选中
		news.setSelected(true);
		guide.setSelected(false);
		distrcit.setSelected(false);
		profile.setSelected(false);
		
		news.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MainActivity.this, "news");
				getTabHost().setCurrentTab(0);
				news.setSelected(true);
				guide.setSelected(false);
				distrcit.setSelected(false);
				profile.setSelected(false);
			}
		});
		
		distrcit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The district tab logs the event name "top", not "district".
				MobclickAgent.onEvent(MainActivity.this, "top");
				getTabHost().setCurrentTab(1);
				news.setSelected(false);
				guide.setSelected(false);
				distrcit.setSelected(true);
				profile.setSelected(false);
			}
		});
		
		guide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MainActivity.this, "guide");
				getTabHost().setCurrentTab(2);
				news.setSelected(false);
				guide.setSelected(true);
				distrcit.setSelected(false);
				profile.setSelected(false);
			}
		});
		
		profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MainActivity.this, "profile");
				getTabHost().setCurrentTab(3);
				news.setSelected(false);
				guide.setSelected(false);
				distrcit.setSelected(false);
				profile.setSelected(true);
			}
		});
		
		// Upload has no tab and takes no part in the selection state. It only starts
		// PhotoActivity, passing an empty "huodong" extra.
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MainActivity.this, "upload");
				// 打开PhotoActivity
				Intent intent = new Intent(MainActivity.this ,PhotoActivity.class);
				intent.putExtra("huodong", "");
				startActivity(intent);
			}
		});
	}
	
	// 清理以前的数据
	private void clearOldData() {
		// 目录
		String imageLocation = HttpUrl.MSDR_DATA_LOCATION;
		File imageDirectory = new File(imageLocation);
		// mkdirs creates the data directory if it is missing, so the file paths below have a
		// parent.
		imageDirectory.mkdirs();
		// jpg
		imageLocation += "/avatar.jpg.dat";
		File jpgFile = new File(imageLocation);
		if(jpgFile.exists()) {
			// delDir is applied here to a single file, so the old avatar cache is removed whether
			// it was saved as jpg or png.
			LocalFileAndDirectory.delDir(jpgFile);
		}
		// png
		imageLocation = HttpUrl.MSDR_DATA_LOCATION + "/avatar.png.dat";
		File pngFile = new File(imageLocation);
		if(pngFile.exists()) {
			LocalFileAndDirectory.delDir(pngFile);
		}
		new Thread() {
			public void run() {
				// Two fixed directories are deleted completely if they exist.
				String imageLocation = "/sdcard/meishidr";
				File meishidrDirectory = new File(imageLocation);
				if(meishidrDirectory.exists()) {
					LocalFileAndDirectory.delDir(meishidrDirectory);
				}
				
				imageLocation = "/sdcard/meishitai";
				File meishitaiDirectory = new File(imageLocation);
				if(meishitaiDirectory.exists()) {
					LocalFileAndDirectory.delDir(meishitaiDirectory);
				}
				
				imageLocation = HttpUrl.MSDR_LOCATION;
				File directory = new File(imageLocation);
				// MSDR_LOCATION is created before and after delExpiredFiles, so it exists
				// afterward even if that call removed it.
				if(!directory.exists()) {
					directory.mkdirs();
				}
				LocalFileAndDirectory.delExpiredFiles(directory);
				if(!directory.exists()) {
					directory.mkdirs();
				}
			}
		}.start();
	}
}
