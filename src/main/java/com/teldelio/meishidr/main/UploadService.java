/*
 * Uploads queued photo check-ins from the SQLite table "infos" in the background and reports
 * progress in a status-bar notification. onStart starts at most one worker thread. The worker
 * walks every row. For each pending row whose photo file exists, it runs initConnection, then
 * getDataToConn, then uploadToInternet, all on the shared static conn. Rows flagged deletable are
 * removed together with their photo file. The worker sends results as Message codes to handler,
 * which shows toasts and, on 98, clears runFlag so a later start can run a new pass.
 */
package com.teldelio.meishidr.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.main.photo.DatabaseHelper;
import com.teldelio.meishidr.medal.Medal;
import com.teldelio.meishidr.medal.ReturnXmlReader;
import com.teldelio.meishidr.surprise.MultipleSurpriseExchangeActivity;
import com.teldelio.meishidr.surprise.MySurpriseBean;
import com.teldelio.meishidr.surprise.SingleSurpriseExchangeActivity;
import com.teldelio.meishidr.surprise.SurpriseInfo;
import com.selvarix.meishitai.R;

import common.framework.ToastFactory;
import common.location.LocationFactory;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 
 * 上传服务，使用Service执行后台的长时间上传动作
 *
 */
public class UploadService extends Service{
	/**
	 * Opened by the worker thread for one pass and closed by it at the end; onDestroy closes them
	 * only while mainCursor is still open.
	 */
	private DatabaseHelper mainDBHelper;
	private SQLiteDatabase mainSqliteDatabase;
	private Cursor mainCursor;
	/**
	 * Copied from the current row by getDataToConn and then written into the XML part of the same
	 * request.
	 */
	String foodId = null;
	String foodName = null;
	String cafeId = null;
	String cafeName = null;
	String descriptionText = null;
	String longitude = null;
	String latitude = null;
	String city = null;
	String huodong = null;
	Thread thread = null;
	boolean runFlag = false;
	/**
	 * Number of rows with deletableFlag = 0 at the last count. It is updated by the worker and by
	 * uploadToInternet, and it keeps its value between passes.
	 */
	int numOfFilesInList = 0;
	/**
	 * When true, getDataToConn sends a fixed cafeId instead of the stored one.
	 */
	private boolean debug = false;
	/**
	 * Set only by initNotification, so later notify calls depend on that method having run once.
	 */
	private NotificationManager notificationManager;
	private Notification notificationEvent;
	private PendingIntent pendingIntent;
	/**
	 * One connection shared by the three upload steps of a row. The worker disconnects it and sets
	 * it to null after every row, whether the row succeeded or failed.
	 */
	private static HttpURLConnection conn;
	/**
	 * Set from the start intent's extras. They only decide which share tokens go into the Cookie
	 * header.
	 */
	boolean syncSina;
	boolean syncRenren;
	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound.
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// The worker closes these objects at the end of a pass, so after a full pass this branch
		// finds the cursor closed and does nothing.
		if (mainCursor != null && !mainCursor.isClosed()) {
			mainCursor.close();
			mainSqliteDatabase.close();
			mainDBHelper.close();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both start callbacks read the same extras, so either entry point leaves the share
		// switches set for the next upload. A sticky restart brings a null intent: both off.
		syncSina = intent != null && intent.getBooleanExtra("sync_sina", false);
		syncRenren = intent != null && intent.getBooleanExtra("sync_renren", false);
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		syncSina = intent != null && intent.getBooleanExtra("sync_sina", false);
		syncRenren = intent != null && intent.getBooleanExtra("sync_renren", false);
		// Uses the count left by an earlier pass to show the waiting notification at once; the
		// worker then counts again.
		if (numOfFilesInList>0) {
			initNotification(numOfFilesInList);
		}
		// runFlag allows only one worker thread at a time. It is set here, before the worker starts,
		// so a second start that comes before the worker runs sees it; the handler clears it on 98.
		if (!runFlag) {
			String sDStateString = Environment.getExternalStorageState();
			// Uploads start only when external storage is mounted, read-write or read-only;
			// otherwise the start is ignored.
			if (sDStateString.endsWith(Environment.MEDIA_MOUNTED_READ_ONLY) || sDStateString.equals(Environment.MEDIA_MOUNTED)) {
				// The old thread is only asked to stop; nothing waits for it to end.
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
				runFlag = true;
				thread = new Thread(){
					@Override
					public void run() {
						// The worker opens its own helper; mainCursor covers all rows, including
						// rows already flagged for deletion.
						mainDBHelper = new DatabaseHelper(UploadService.this, HttpUrl.DATABASE_SQLLITE, DatabaseHelper.VERSION);
						mainSqliteDatabase = mainDBHelper.getReadableDatabase();
						mainCursor = mainSqliteDatabase.query("infos", null, null, null, null, null, null);
						// False when the table is empty, so the loop is skipped and the pass goes
						// straight to the final count and message 98.
						boolean cursorNotNull = mainCursor.moveToFirst();
						//通知栏显示有多少内容在后台上传
						Cursor countCursor = mainSqliteDatabase.query("infos", null, "deletableFlag = 0", null, null, null, null);
						numOfFilesInList = countCursor.getCount();
						countCursor.close();
						if (numOfFilesInList>0) {
							initNotification(numOfFilesInList);
						}
						// Set only when a 401 stops the loop, so the final notification shows the
						// account text.
						boolean accountFailed = false;
						while (cursorNotNull) {
							int deletableFlag = mainCursor.getInt(mainCursor.getColumnIndex("deletableFlag"));
							String filePath = mainCursor.getString(mainCursor.getColumnIndex("filePath"));
							File picFile = new File(filePath);
							// Only rows whose file exists and is still pending are uploaded; every
							// other row takes the else branch.
							if (picFile.exists()&&deletableFlag == 0) {
								picFile.setLastModified(System.currentTimeMillis());
								//初始化连接
								if (!initConnection(syncSina, syncRenren)) {
									try {conn.disconnect();
									} catch (Exception e) {}
									conn = null;
									cursorNotNull = mainCursor.moveToNext();
									continue;
								}
								//写入数据至缓存
								if (!getDataToConn(picFile, filePath)) {
									try {conn.disconnect();
									} catch (Exception e){}
									conn = null;
									cursorNotNull = mainCursor.moveToNext();
									continue;
								}
								//从缓存中获得数据上传
								if (uploadToInternet(mainSqliteDatabase,filePath)) {
									try {conn.disconnect();
									} catch (Exception e) {}
									conn = null;
									Message message = Message.obtain();
									message.what = -2;
									handler.sendMessage(message);
									accountFailed = true;
									break;
								}
								
								// Counts again after each upload. Example: 3 pending, one
								// succeeds, so the notification shows 2. At 0 the notification is
								// cancelled and message 100 shows the done toast.
								Cursor countCursorInLoop = mainSqliteDatabase.query("infos", null, "deletableFlag = 0", null, null, null, null);
								numOfFilesInList = countCursorInLoop.getCount();
								countCursorInLoop.close();
								if (numOfFilesInList>0) {
									String notificationNums = String.format(getString(R.string.upload_waiting), numOfFilesInList);
									notificationEvent.setLatestEventInfo(UploadService.this, 
											getString(R.string.uploading), notificationNums, pendingIntent);
									notificationManager.notify(1, notificationEvent);
								}
								else {
									notificationManager.cancel(1);
									Message message = Message.obtain();
									message.what = 100;
									handler.sendMessage(message);
								}
								
								//断开
								try {conn.disconnect();
								} catch (Exception e) {}
								conn = null;
							}
							else {
								// Rows whose file is gone, or that were already flagged, are
								// marked 1 here so the check below deletes them.
								ContentValues values = new ContentValues();
								values.put("deletableFlag", true);
								mainSqliteDatabase.update("infos", values, "filePath=?", new String[]{filePath});
							}
							// The flag is read from the table, not the cursor's snapshot, so a row
							// flagged in this pass goes now. The file and row are deleted only after
							// the cursor has moved on.
							Cursor flagCursor = mainSqliteDatabase.query("infos", new String[]{"deletableFlag"}, "filePath=?", new String[]{filePath}, null, null, null);
							// A row that is no longer in the table reads as 0 and is left alone.
							int deletableFlagAfter = flagCursor.moveToFirst() ? flagCursor.getInt(0) : 0;
							flagCursor.close();
							cursorNotNull = mainCursor.moveToNext();
							if (deletableFlagAfter == 1) {
								deleteData( picFile, mainSqliteDatabase, filePath);
							}
						}
						//通知栏显示有多少内容在后台上传
						Cursor countCursorFinal = mainSqliteDatabase.query("infos", null, "deletableFlag = 0", null, null, null, null);
						numOfFilesInList = countCursorFinal.getCount();
						countCursorFinal.close();
						mainCursor.close();
						mainSqliteDatabase.close();
						mainDBHelper.close();
						
						// Rows still pending at the end are reported as failed with their count, or
						// with the account text after a 401. Otherwise the notification is
						// cancelled, with a guard because initNotification runs only when something
						// was pending.
						if (numOfFilesInList>0) {
							String notificationNums = accountFailed ? getString(R.string.upload_failed_account) : String.format(getString(R.string.upload_failed_net), numOfFilesInList);
							notificationEvent.setLatestEventInfo(UploadService.this, 
									getString(R.string.upload_failed), notificationNums, pendingIntent);
							notificationManager.notify(1, notificationEvent);
						} else {
							if (notificationManager!=null) {
								notificationManager.cancel(1);
							}
						}
						// Sent after the database is closed; handler then clears runFlag.
						Message message = Message.obtain();
						message.what = 98;
						handler.sendMessage(message);
					}
				};
				thread.start();
			}
		}
	}

	/**
	 * 初始化连接
	 */
	private boolean initConnection(boolean syncSina, boolean syncRenren) {
		//参数声明
		String BOUNDARY = "_1_19106770_1279107383418";
		// The Content-Type boundary "Boundary" plus BOUNDARY must match the "--Boundary" plus
		// BOUNDARY delimiter lines that getDataToConn writes.
		String MULTIPART_MIX_DATA = "multipart/mixed";
		
		boolean success = false; //是否连接成功
		URL url;
		try {
			url = new URL(HttpUrl.CHECK_IN);
			// openConnection only sets up the request. Nothing is sent until getDataToConn asks
			// for the output stream, so only an IOException from setup makes this return false.
			conn = (HttpURLConnection)url.openConnection();
			conn.setReadTimeout(HttpUrl.TIMEOUT_READIMAGE);
			conn.setDoInput(true);
			conn.setDoOutput(true); //允许输出数据
			conn.setUseCaches(false); //不使用缓存
			conn.setRequestMethod("POST");
			
			// The account supplies Basic credentials, the user header and the share tokens.
			Account account = AccountFactory.getAccountBean(this);
			conn.setRequestProperty("Authorization", "Basic "+account.toBase64());
			
			// Each part is added only if the account is linked to that service and this start's
			// switch is on. With both on, the header is
			// "sina_oauth_cookie_key=T;sina_oauth_securet_cookie=S;renren_oauth_cookie=R". With
			// neither on, an empty Cookie header is sent.
			String cookie = "";
			//加入独立的分享开关cookie
			if (account.sinaAsynced()&&syncSina) {
				cookie = cookie + "sina_oauth_cookie_key="+account.getSinaToken()
				+ ";sina_oauth_securet_cookie="+account.getSinaTokenSecret();
			}
			if (account.renrenAsynced()&&syncRenren) {
				if (account.sinaAsynced()&&syncSina) {
					cookie = cookie + ";";
				}
				cookie = cookie + "renren_oauth_cookie=" + account.getRenrenTokenSecret();
			}
			
			conn.setRequestProperty("Cookie", cookie);
			conn.setRequestProperty("user", account.getUserId());
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", MULTIPART_MIX_DATA+";boundary=Boundary"+BOUNDARY);
			conn.setRequestProperty("MIME-Version", "1.0");
			conn.setRequestProperty("User-Agent", HttpUrl.getClient(getApplicationContext()));
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Accept", "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2 ");
			conn.setRequestProperty("accept", "application/xml");
			// Reached only after every header is set.
			success = true;
		} catch (IOException e) {
		}
		return success;
	}
	
	/**
	 * 转义XML中的特殊字符
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// "&" must be replaced first, or the "&" inside "&lt;" and "&gt;" would be escaped again.
		// Example: "a<b&c" becomes "a&lt;b&amp;c". A null input returns null.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * 从手机缓存图片与字段数据，写入URLConnection的缓存中
	 */
	private boolean getDataToConn(File pictureFile, String filePath) {
		// Uses a separate helper and reads the row again by filePath, independent of the worker's
		// cursor.
		DatabaseHelper dbHelper = new DatabaseHelper(this, HttpUrl.DATABASE_SQLLITE, DatabaseHelper.VERSION);
		SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
		Cursor cursor = sqliteDatabase.query("infos", null, "filePath=?", new String[]{filePath}, null, null, null);

		// On a fresh cursor this moves to the first matching row; the code expects the row to
		// exist.
		cursor.moveToNext();
		foodId = cursor.getString(cursor.getColumnIndex("foodId"));
		foodName =  cursor.getString(cursor.getColumnIndex("foodName"));
		if (debug) {
			cafeId = "01012cb135940d02d5";
		} else {
			cafeId =  cursor.getString(cursor.getColumnIndex("cafeId"));
		}
		
		cafeName =  cursor.getString(cursor.getColumnIndex("cafeName"));
		descriptionText =  cursor.getString(cursor.getColumnIndex("descriptionText"));
		longitude =  cursor.getString(cursor.getColumnIndex("longitude"));
		latitude =  cursor.getString(cursor.getColumnIndex("latitude"));
		city =  cursor.getString(cursor.getColumnIndex("city"));
		//如果该条信息的城市信息未保存
		if (StringFactory.isBlank(city)&&!StringFactory.isBlank(longitude)&&!StringFactory.isBlank(latitude)) {
			city = LocationFactory.getCityByLocation(this, latitude, longitude);
			if (!StringFactory.isBlank(city)) {
				ContentValues values = new ContentValues();
				values.put("city", city);
				sqliteDatabase.update("infos", values, "filePath=?", new String[]{filePath});
			}
		}
		huodong =  cursor.getString(cursor.getColumnIndex("expand1"));
		// The database is closed before any network writes start.
		cursor.close();
		sqliteDatabase.close();
		dbHelper.close();
		
		boolean success = false;
		OutputStream os; //声明数据流
		try {
			// This is the first point that can fail on the network. Any failure below returns
			// false, and the caller disconnects and skips the row.
			os = conn.getOutputStream();
		} catch (IOException e) {
			return success;
		}
		
		//构造HTTP协议Body部分
		String BOUNDARY = "_1_19106770_1279107383418"; 
		String XML_DATA = "Content-TYPE: application/xml";
		String FILE_DATA = "Content-TYPE: application/octet-stream";
		
		// The first part holds the raw photo bytes.
		StringBuilder partHeader = new StringBuilder();
		partHeader.append("--Boundary"+BOUNDARY);
		partHeader.append("\r\n");
		partHeader.append(FILE_DATA+"\r\n\r\n");
		try {
			os.write(partHeader.toString().getBytes());
		} catch (IOException e1) {
			return success;
		}
		
		//图片部分数据
		int bufSize = 16384; //图片缓存大小，buffer的大小，每个数组的数据可能由多个buffer存放
		// The file is copied in 16384-byte chunks until read returns -1. The stored image is sent
		// unchanged.
		byte[] buffer = new byte[bufSize];
		try {
			FileInputStream inputStream = new FileInputStream(pictureFile);
			for(int size = inputStream.read(buffer); size >=0; size = inputStream.read(buffer)) {
				os.write(buffer, 0, size);
			}
			inputStream.close();
		} catch (Exception e) {
			return success;
		}
		
		try {
			os.write("\r\n".getBytes());
		} catch (IOException e) {
			return success;
		}
		
		//XML封装的数据部分
		StringBuilder xmlPart = new StringBuilder("--Boundary"+BOUNDARY);
		// The second part is the check-in XML. Only foodName, cafeName and description pass
		// through escapeXml; the other values are inserted as stored.
		xmlPart.append("\r\n"+ XML_DATA + "\r\n\r\n");
		xmlPart.append("<checkin>");
		if (StringFactory.isBlank(foodId)) {
			xmlPart.append("<foodId></foodId>");
		} else {
			xmlPart.append("<foodId>"+foodId+"</foodId>");
		}
		xmlPart.append("<foodName>"+escapeXml(foodName)+"</foodName>");
		xmlPart.append("<type>1</type>");
		if (StringFactory.isBlank(cafeId)) {
			xmlPart.append("<cafeId></cafeId>");
		} else {
			xmlPart.append("<cafeId>"+cafeId+"</cafeId>");
		}
		Account account = AccountFactory.getAccountBean(this);
		// These elements follow only whether the account is linked, not the syncSina and
		// syncRenren switches.
		if (account.sinaAsynced()) {
			xmlPart.append("<shareToSina>1</shareToSina>");
		} else {
			xmlPart.append("<shareToSina>0</shareToSina>");
		}
		if (account.renrenAsynced()) {
			Log.i("shareToRenren", "true");
			xmlPart.append("<shareToRenren>1</shareToRenren>");
		} else {
			Log.i("shareToRenren", "false");
			xmlPart.append("<shareToRenren>0</shareToRenren>");
		}
		xmlPart.append("<cafeName>"+escapeXml(cafeName)+"</cafeName>");
		if (!StringFactory.isBlank(descriptionText)) {
			xmlPart.append("<description>"+escapeXml(descriptionText)+"</description>");
		}
		xmlPart.append("<rate>2</rate>");
		xmlPart.append("<clientName>Android</clientName>");
		xmlPart.append("<lon>"+longitude+"</lon>");
		xmlPart.append("<lat>"+latitude+"</lat>");
		if (!StringFactory.isBlank(city)) {
			xmlPart.append("<city>"+city+"</city>");
		}
		if (!StringFactory.isBlank(huodong)) {
			xmlPart.append("<tag><id>"+huodong+"</id></tag>");
		}
		xmlPart.append("</checkin>\r\n");
		// The body ends with the delimiter line after the XML.
		xmlPart.append("--Boundary"+BOUNDARY+"\r\n");
		
		try {
			// success becomes true only after the XML is written, flushed and the stream closed.
			os.write(xmlPart.toString().getBytes());
			os.flush();
			os.close();
			success = true;
		} catch (Exception e) {}
		return success;
	}
	
	/**
	 * 从缓存获得上传数据与图片数据，向互联网上传
	 */
	private boolean uploadToInternet(SQLiteDatabase sqliteDatabase, String filePath) {
		boolean flag = false;
		int res = 0;
		try {
			// Sends the request and waits for the status. Once a status arrives, the row is
			// flagged deletable at once. An exception leaves res at 0, so the else branch resets
			// the flag.
			res = conn.getResponseCode();
			ContentValues values = new ContentValues();
			values.put("deletableFlag", true);
			sqliteDatabase.update("infos", values, "filePath=?", new String[]{filePath});
		} catch (Exception e) {
			e.printStackTrace();
		}
		//如果上传成功
		if (res >=200 && res<300) {
			// For any 2xx status the row stays flagged and is deleted by the worker, whatever the
			// body says.
			String response = null;
			try {
				// The lines of the body are joined without separators before parsing.
				StringBuilder resultString = new StringBuilder();
				InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
				BufferedReader reader = new BufferedReader(inputStreamReader);
				String readString = reader.readLine();
				while (readString!=null) {
					resultString.append(readString);
					readString = reader.readLine();
				}
				
				response = resultString.toString();
			} catch (Exception e) {
			}
			if (!StringFactory.isBlank(response)) {
				// A body that contains "surprise" is parsed as a surprise. A null parse result
				// starts nothing, and the method still returns false.
				if (response.contains("surprise")) {
					MySurpriseBean msb = SurpriseInfo.praseMySurpriseXML(response);
					Intent intent = new Intent();
					if (msb == null) {
						flag = false;
					} else {
						intent.putExtra("msb", msb);
						// This flag is needed to start an activity from a service context.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// A completeCount of exactly "1" opens the single screen. Any other value,
						// including null, opens the multiple screen.
						if (!"1".equals(msb.getCompleteCount())) {
							intent.setClass(this, MultipleSurpriseExchangeActivity.class);
						} else {
							intent.setClass(this, SingleSurpriseExchangeActivity.class);
						}
						
						startActivity(intent);
					}
				} else {
					
					// Medals are reported only when the success value is the string "true". Each
					// medal becomes one code-99 toast: its description, the upload_medal text,
					// then its name.
					String sucString = ReturnXmlReader.sucXmlReader(response);
					if (sucString!=null&&sucString.equals("true")) {
						MobclickAgent.onEvent(this, "upload", "done");
						List<Medal> medals = ReturnXmlReader.medalXmlReader(response);
						for (int i = 0; i < medals.size(); i++) {
							Medal medal = medals.get(i);
							Message message = Message.obtain();
							message.obj = medal.getDescription() + getString(R.string.upload_medal) + medal.getName();
							message.what = 99;
							handler.sendMessage(message);
						}
					}
				}
			}
		}
		else {
			//删除标志置为假
			ContentValues values = new ContentValues();
			// Any non-2xx status, or no status at all, leaves the row pending for the next pass.
			values.put("deletableFlag", false);
			sqliteDatabase.update("infos", values, "filePath=?", new String[]{filePath});
			// On 401 the method recounts. If rows are pending, it shows the account failure and
			// returns true so the worker stops. With nothing pending, it cancels the notification
			// and returns false.
			if (res == HttpURLConnection.HTTP_UNAUTHORIZED) {
				Cursor countCursor = mainSqliteDatabase.query("infos", null, "deletableFlag = 0", null, null, null, null);
				numOfFilesInList = countCursor.getCount();
				countCursor.close();
				if (numOfFilesInList>0) {
					String notificationNums = getString(R.string.upload_failed_account);
					notificationEvent.setLatestEventInfo(UploadService.this, 
							getString(R.string.upload_failed), notificationNums, pendingIntent);
					notificationManager.notify(1, notificationEvent);
					flag = true;
				}
				else {
					notificationManager.cancel(1);
				}
			}
		}
		return flag;
	}
	
	/**
	 * 删除SQLite数据库信息以及缓存中的照片文件
	 */
	private void deleteData(File picFile, SQLiteDatabase sqliteDatabase, String filePath) {
		// Called only after the worker's cursor has moved past this row. The file is removed
		// first, then every row with this filePath.
		if (picFile.exists()) {
			picFile.delete();
		}
		//删除Infos表中的值
		sqliteDatabase.delete("infos", "filePath=?", new String[]{filePath});
	}
	
	/**
	 * 初始化通知栏
	 * @param numOfFilesInList 列表图片数量
	 */
	private void initNotification(int numOfFilesInList) {
		// Builds notification id 1 with the waiting text. Example: a count of 3 formats
		// upload_waiting with 3. The worker later edits this same object for progress and failure
		// text.
		String notificationNums = String.format(
				getString(R.string.upload_waiting), numOfFilesInList);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		try{
			Intent intent = new Intent(UploadService.this,UploadService.class);
			// Tapping the notification starts this service again, which can begin a new pass.
			pendingIntent = PendingIntent.getService(UploadService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			notificationEvent = new Notification();
			notificationEvent.icon = R.drawable.foodies;
			notificationEvent.tickerText = notificationNums;
			notificationEvent.flags = Notification.FLAG_AUTO_CANCEL;
			notificationEvent.setLatestEventInfo(UploadService.this,
					getString(R.string.uploading),
					notificationNums, pendingIntent);
			notificationManager.notify(1, notificationEvent);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Created on the thread that constructs the service, so toasts run there. The worker sends
	 * codes instead of showing toasts itself.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				ToastFactory.Toast(R.string.error_net, UploadService.this);
			}
			else if (msg.what == -2) {
				ToastFactory.Toast(R.string.error_account, UploadService.this);
			}
			else if (msg.what == -3) {
				String Msg = String.format(getString(R.string.kaixin_async_error_alert), (String)msg.obj);
				ToastFactory.Toast(Msg, UploadService.this);
			}
			else if (msg.what == 100) {
				ToastFactory.Toast(R.string.upload_done, UploadService.this);
			}
			else if (msg.what == 99) {
				ToastFactory.Toast((String)msg.obj, UploadService.this);
			}
			else if (msg.what == 98) {
				// Clearing runFlag lets the next onStart launch a worker. The direct onDestroy
				// call finds the cursor already closed, so it only runs the superclass method.
				runFlag = false;
				onDestroy();
			}
		}
	};
}
