/*
 * Registers a new account from a nickname, email and two password entries. The confirm button
 * validates them, then a worker thread calls AccountFactory.register while a cancelable progress
 * dialog is shown. On a code of 1 or 2, the same thread also posts a device report through
 * postRegInfo, and only then hands the outcome to the UI thread. The UI thread finishes with
 * RESULT_OK on success, toasts that the account is taken for -1 or -2, and toasts a network error
 * otherwise. The view fields are filled by InitUI, which onCreate runs first.
 */
package com.teldelio.meishidr.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.selvarix.meishitai.R;

import common.framework.ToastFactory;
import common.framework.activity.stat.StatActivity;
import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class RegistActivity extends StatActivity
{
    /** 返回按钮 */
    Button backButton = null;
    /** 确认 */
    Button confirmButton = null;
    /**
     * The four inputs are looked up once in InitUI and read by login when confirm is pressed, so
     * they stay null until InitUI runs.
     */
    EditText nameEditText = null;
    EditText accountEditText = null;
    EditText password1EditText = null;
    EditText password2EditText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must come before InitUI, because Android rejects window features requested after
        // setContentView has added content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        InitUI();
        super.onCreate(savedInstanceState);
    }

    /**
     * Despite the name, this performs registration. All four fields must be non-blank, then the
     * email format and then password equality are checked, and only the first failure is toasted.
     */
    private void login()
    {
        final String name = nameEditText.getText().toString();
        final String email = accountEditText.getText().toString();
        final String password = password1EditText.getText().toString();
        final String password2 = password2EditText.getText().toString();

        if (StringFactory.isBlank(email) || StringFactory.isBlank(name)
                || StringFactory.isBlank(password)
                || StringFactory.isBlank(password2))
        {
            ToastFactory.Toast(R.string.all_noempty, this);
        }
        else if (!StringFactory.isEmail(email))
        {
            ToastFactory.Toast(R.string.error_email, this);
        }
        else if (!password.equals(password2))
        {
            ToastFactory.Toast(R.string.error_password, this);
        }
        else
        {
            // Counts each attempt that passes validation before the network call, so failed
            // registrations are counted as well.
            MobclickAgent.onEvent(RegistActivity.this, "account", "register");
            // 开启一个进度对话框

            final ProgressDialog m_ProgressDialog = ProgressDialog.show(this,
                    getString(R.string.waiting),
                    getString(R.string.checking_account), true);
            // 开始一个线程执行注册
            Runnable loginRunnable = new Runnable()
            {
                public void run()
                {
                    // Blocks the worker on the network. The returned code drives both the device
                    // report and the UI branch below.
                    final Integer loginFlag = AccountFactory.register(email,
                            name, password, RegistActivity.this);
                    // 设备信息上报也要联网，同样在子线程里
                    if (loginFlag.intValue() == 1 || loginFlag.intValue() == 2)
                    {
                        // Runs before the UI runnable is posted, so on success the dialog
                        // dismissal and finish also wait for this second HTTP post. Its outcome
                        // only decides analytics events and never changes loginFlag.
                        postRegInfo();
                    }
                    // 更新UI显示注册结果
                    Runnable loginRestRunnable = new Runnable()
                    {
                        public void run()
                        {
                            // Codes 1 and 2 count as success, -1 and -2 as an email already in
                            // use, and every other code as a network error.
                            if (loginFlag.intValue() == 1
                                    || loginFlag.intValue() == 2)
                            {
                                // The caller sees RESULT_OK only here, while leaving through the
                                // back button keeps the default RESULT_CANCELED.
                                Intent intent = new Intent();
                                setResult(Activity.RESULT_OK, intent);
                                // 关闭掉这个Activity
                                finish();
                            }
                            else if (loginFlag.intValue() == -1
                                    || loginFlag.intValue() == -2)
                            {
                                ToastFactory.Toast(R.string.error_account_used,
                                        RegistActivity.this);
                            }
                            else
                            {
                                ToastFactory.Toast(R.string.error_net,
                                        RegistActivity.this);
                            }
                            // 注册完毕后关闭进度条
                            m_ProgressDialog.dismiss();
                        }
                    };

                    // 在主线程更新界面
                    RegistActivity.this.runOnUiThread(loginRestRunnable);
                }
            };

            // 创建子线程
            final Thread thread = new Thread(null, loginRunnable, "register");
            // 监听进度条的取消动作
            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    // Interrupting only sets a flag the worker never checks. If register and the
                    // device report still return, their result is still posted to the UI thread
                    // after the dialog is cancelled.
                    if (thread != null && thread.isAlive())
                    {
                        // 中断注册线程
                        thread.interrupt();
                    }
                }
            };
            m_ProgressDialog.setOnCancelListener(listener);
            // The four-argument show() creates a non-cancelable dialog, so this enables the back
            // key and therefore the listener above.
            m_ProgressDialog.setCancelable(true);
            // 启动线程
            thread.start();
        }
    }

    
    /**
     * Sends one report of the channel, phone identifiers and Build fields to REG_NUM_CHECK. The
     * event "register_end_<channel>" is first logged with "all". It is logged again with "false"
     * unless the server replies "1". Any exception along the way, such as a missing Wi-Fi permission
     * or absent meta-data, also ends in "false"; unreadable phone identifiers are sent empty.
     */
    private void postRegInfo() {

		// Stays empty if the lookup below throws, for example when the app has no meta-data and
		// metaData is null. A missing key instead yields null, which string concatenation turns
		// into "null" in the event names.
		String channel = "";
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					this.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			channel = bundle.getString("UMENG_CHANNEL");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			// Logged before any identifier is read, so the "all" count includes reports that later
			// fail. With channel "abc", the event name is "register_end_abc".
			MobclickAgent.onEvent(RegistActivity.this, "register_end_" + channel, "all");

			// postRegInfo is only called after register returned 1 or 2, so this bean is read
			// after that call. It supplies UserId and is passed to Http.Post.
			Account ab = AccountFactory.getAccountBean(this);

			// 获取wifi
			WifiManager wifiManager = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wifiManager.getConnectionInfo();
			// A null address is later written as empty text, the same way as the phone
			// identifiers.
			String macAdd = wi.getMacAddress();
			
			// 获取手机识别码
			TelephonyManager telManager = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Declared outside the inner try so that values read before a SecurityException are
			// kept. If getSubscriberId throws, the deviceId already read is still sent.
			String deviceId = null;
			String subscriberId = null;
			String networkNumber = null;
			try {
				deviceId = telManager.getDeviceId();
				subscriberId = telManager.getSubscriberId();
				networkNumber = telManager.getLine1Number();
			} catch (SecurityException e) {
				// 无权读取手机识别码时按空值上报
			}

			// Build fields are static constants that need no permission, and each is written to
			// the report unchanged.
			String board = android.os.Build.BOARD;
			String brand = android.os.Build.BRAND;
			String device = android.os.Build.DEVICE;
			String display = android.os.Build.DISPLAY;
			String fingerprint = android.os.Build.FINGERPRINT;
			String host = android.os.Build.HOST;
			String id = android.os.Build.ID;
			String model = android.os.Build.MODEL;
			String product = android.os.Build.PRODUCT;
			String tags = android.os.Build.TAGS;
			// Build.TIME is a long, written below as its decimal string through ts + "".
			long ts = android.os.Build.TIME;
			String type = android.os.Build.TYPE;
			String user = android.os.Build.USER;

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			// The root INFO holds From and Trace built from the channel, then the identifiers,
			// then one element per Build field named after it. For example, channel "abc" gives
			// From "abc" and Trace "abc_reg".
			serializer.setOutput(writer);
			serializer.startTag("", "INFO");
			serializer.startTag("", "From");
			serializer.text(channel);
			serializer.endTag("", "From");
			serializer.startTag("", "Trace");
			serializer.text(channel + "_reg");
			serializer.endTag("", "Trace");
			serializer.startTag("", "DeviceId");
			serializer.text(deviceId == null ? "" : deviceId);
			serializer.endTag("", "DeviceId");
			serializer.startTag("", "SubscriberId");
			serializer.text(subscriberId == null ? "" : subscriberId);
			serializer.endTag("", "SubscriberId");
			serializer.startTag("", "UserId");
			serializer.text(ab.getUserId());
			serializer.endTag("", "UserId");
			serializer.startTag("", "Line1Number");
			serializer.text(networkNumber == null ? "" : networkNumber);
			serializer.endTag("", "Line1Number");
			serializer.startTag("", "MacAddress");
			serializer.text(macAdd == null ? "" : macAdd);
			serializer.endTag("", "MacAddress");

			serializer.startTag("", "BOARD");
			serializer.text(board);
			serializer.endTag("", "BOARD");
			serializer.startTag("", "BRAND");
			serializer.text(brand);
			serializer.endTag("", "BRAND");
			serializer.startTag("", "DEVICE");
			serializer.text(device);
			serializer.endTag("", "DEVICE");
			serializer.startTag("", "DISPLAY");
			serializer.text(display);
			serializer.endTag("", "DISPLAY");
			 serializer.startTag("", "FINGERPRINT");
			 serializer.text(fingerprint);
			 serializer.endTag("", "FINGERPRINT");
			 serializer.startTag("", "HOST");
			 serializer.text(host);
			 serializer.endTag("", "HOST");
			 serializer.startTag("", "ID");
			 serializer.text(id);
			 serializer.endTag("", "ID");
			 serializer.startTag("", "MODEL");
			 serializer.text(model);
			 serializer.endTag("", "MODEL");
			 serializer.startTag("", "PRODUCT");
			 serializer.text(product);
			 serializer.endTag("", "PRODUCT");
			 serializer.startTag("", "TAGS");
			 serializer.text(tags);
			 serializer.endTag("", "TAGS");
			 serializer.startTag("", "TIME");
			 serializer.text(ts + "");
			 serializer.endTag("", "TIME");
			 serializer.startTag("", "TYPE");
			 serializer.text(type);
			 serializer.endTag("", "TYPE");
			 serializer.startTag("", "USER");
			 serializer.text(user);
			 serializer.endTag("", "USER");

			serializer.endTag("", "INFO");
			serializer.endDocument();

			String info = writer.toString();
			// Http.Post blocks, which is why postRegInfo runs on the worker thread rather than the
			// UI thread.
			String re = Http.Post(HttpUrl.REG_NUM_CHECK, ab, info, false, this).getResult();
			
			// Calling equalsIgnoreCase on the literal keeps a null reply from throwing, so a null
			// reply also leads to the "false" event.
			if("1".equalsIgnoreCase(re))
			{
				return;
			}
		}
		catch (Exception e) {
		}
		
		// Uses the same event name as the "all" event above, so per channel the "false" count can
		// be set against the "all" count.
		MobclickAgent.onEvent(RegistActivity.this, "register_end_" + channel, "false");
	}

	/**
	 * Must run before login can be called, because it assigns the button and input fields that
	 * login reads. It then wires back and confirm, and sets the header, button and hint texts in
	 * code.
	 */
	private void InitUI()
    {
        setContentView(R.layout.regist_activity);
        backButton = (Button) this.findViewById(R.id.back);
        TextView header = (TextView) this.findViewById(R.id.header);
        confirmButton = (Button) this.findViewById(R.id.confirm);
        nameEditText = (EditText) this.findViewById(R.id.name);
        accountEditText = (EditText) this.findViewById(R.id.account);
        password1EditText = (EditText) this.findViewById(R.id.password1);
        password2EditText = (EditText) this.findViewById(R.id.password2);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishes without setResult, so the caller gets RESULT_CANCELED.
                RegistActivity.this.finish();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                login();
            }
        });

        header.setText("注册");
        confirmButton.setText("注册");
        nameEditText.setHint("您的昵称");
        accountEditText.setHint("您的登录用邮箱");
        password1EditText.setHint("您的密码");
        password2EditText.setHint("您的密码");
    }

}
