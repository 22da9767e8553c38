/*
 * Moves the user to an email-based account. The confirm button checks the email and the two
 * password entries. A worker thread then posts them as XML to the password-reset URL while a
 * cancelable progress dialog is shown. A reply that passes StringFactory.isOx is stored through
 * AccountFactory as the user id, together with the email and password. The UI thread then shows
 * the saved account and password in a dialog whose button returns RESULT_OK, and any other reply
 * ends in a network-error toast.
 */
package com.teldelio.meishidr.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

public class PasswordResetActivity extends StatActivity
{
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
     * Despite its name, this sends the reset request. The three checks run in order, so only the
     * first failure is toasted: blank fields before a bad email, and a bad email before mismatched
     * passwords.
     */
    private void login()
    {
        final String email = ((EditText) this.findViewById(R.id.account))
                .getText().toString();
        final String password = ((EditText) this.findViewById(R.id.password1))
                .getText().toString();
        final String password2 = ((EditText) this.findViewById(R.id.password2))
                .getText().toString();

        if (StringFactory.isBlank(email) || StringFactory.isBlank(password)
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
            // Counts each attempt that passes validation before the request is sent, so attempts
            // that later fail are counted too.
            MobclickAgent.onEvent(PasswordResetActivity.this, "account",
                    "register");
            // 开启一个进度对话框

            final ProgressDialog m_ProgressDialog = ProgressDialog.show(this,
                    getString(R.string.waiting),
                    getString(R.string.checking_account), true);
            // 开始一个线程执行登录
            Runnable loginRunnable = new Runnable()
            {
                public void run()
                {
                    Account ab = AccountFactory.getAccountBean(PasswordResetActivity.this);
                    // The bean handed to Http.Post goes out with an empty account name.
                    // saveAccount is only called on the success path below.
                    ab.setAccount("");
                    // Blocks this worker thread until the server replies. The body carries the
                    // entered email and password, and the result string is treated as the new user
                    // id.
                    String userId = Http.Post(
                            HttpUrl.POST_PASSWORD_RESET,
                            ab,
                            getRegisterXML(email,
                                    password), false,
                            PasswordResetActivity.this).getResult();
                    // 2: 成功, -3: 失败
                    int loginFlagPre = -3;

                    // Only a reply passing isOx replaces the default -3. The bean then gets the
                    // email, password and returned id, and is persisted before the UI thread reads
                    // it back.
                    if (StringFactory.isOx(userId))
                    {
                        ab.setAccount(email);
                        ab.setPassword(password);
                        ab.setUserId(userId);
                        AccountFactory.saveAccount(ab,
                                PasswordResetActivity.this);
                        loginFlagPre = 2;
                    }

                    // Copied into a final local because the anonymous Runnable below can only
                    // capture final locals.
                    final int loginFlag = loginFlagPre;
                    // 更新UI显示登录结果
                    Runnable loginRestRunnable = new Runnable()
                    {
                        public void run()
                        {
                            // Flag 2 from the success path takes this branch, while the default -3
                            // falls through to the network-error toast.
                            if (loginFlag == 1
                                    || loginFlag == 2)
                            {
                                // Reads the bean again rather than reusing the worker's copy, so
                                // the dialog shows what AccountFactory returns after the save.
                                Account ab = AccountFactory
                                        .getAccountBean(PasswordResetActivity.this);
                                // Keeps the credentials on screen, and the activity open, until
                                // the single neutral button is pressed.
                                AlertDialog.Builder bd = new AlertDialog.Builder(PasswordResetActivity.this).setTitle("请牢记您的美食达人帐号").setMessage("帐号: " + ab.getAccount() + "\n密码: " + ab.getPassword()).setNeutralButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// An empty Intent with RESULT_OK tells the caller the move
									// succeeded.
									Intent intent = new Intent();
					                setResult(Activity.RESULT_OK, intent);
					                // 关闭掉这个Activity
					                finish();
								}
							});
                                bd.show();
                            }
                            else if (loginFlag == -1
                                    || loginFlag == -2)
                            {
                                ToastFactory.Toast(R.string.error_account_used,
                                        PasswordResetActivity.this);
                            }
                            else
                            {
                                ToastFactory.Toast(R.string.error_net,
                                        PasswordResetActivity.this);
                            }
                            // 登录完毕后关闭进度条
                            m_ProgressDialog.dismiss();
                        }
                    };

                    // 在主线程更新界面
                    PasswordResetActivity.this.runOnUiThread(loginRestRunnable);
                }
            };

            // 创建子线程
            final Thread thread = new Thread(null, loginRunnable, "register");
            // 监听进度条的取消动作
            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    // Interrupting only sets the thread's flag, and the worker never checks it.
                    // Whether the request stops depends on how Http.Post reacts, and if it still
                    // returns, the result runnable still runs.
                    if (thread != null && thread.isAlive())
                    {
                        // 中断登录线程
                        thread.interrupt();
                    }
                }
            };
            m_ProgressDialog.setOnCancelListener(listener);
            // The four-argument show() creates a non-cancelable dialog. This call is what lets the
            // back key cancel it and reach the listener above.
            m_ProgressDialog.setCancelable(true);
            // 启动线程
            thread.start();
        }
    }

    /**
     * Runs from onCreate before the confirm button can call login. It sets the header, button
     * text, info line and hints in code, replacing whatever the layout holds for them.
     */
    private void InitUI()
    {
        setContentView(R.layout.password_reset_activity);
        Button backButton = (Button) this.findViewById(R.id.back);
        TextView header = (TextView) this.findViewById(R.id.header);
        Button confirmButton = (Button) this.findViewById(R.id.confirm);
        EditText accountTextView = (EditText) this.findViewById(R.id.account);
        TextView info = (TextView) this.findViewById(R.id.info);
        EditText password1EditText = (EditText) this
                .findViewById(R.id.password1);
        EditText password2EditText = (EditText) this
                .findViewById(R.id.password2);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishes without setResult, so the caller receives the default RESULT_CANCELED.
                PasswordResetActivity.this.finish();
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

        header.setText("搬家");
        confirmButton.setText("完成");
        info.setText("搬家完成后，该邮箱就是您的美食达人帐号。");
        accountTextView.setHint("您的邮箱");
        password1EditText.setHint("您的密码");
        password2EditText.setHint("您的密码");
    }
    
    private static String getRegisterXML(String loginName, String password) {
		String xml = null;
		if (null != loginName && !"".equals(loginName) && null != password
				&& !"".equals(password)) {

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				serializer.startTag("", "user");
				serializer.startTag("", "loginName");
				serializer.text(loginName);
				serializer.endTag("", "loginName");
				serializer.startTag("", "password");
				serializer.text(password);
				serializer.endTag("", "password");
				serializer.endTag("", "user");
				serializer.endDocument();

				xml = writer.toString();
				writer.close();
			} catch (Exception e) {
				// Serializer and writer errors are rethrown unchecked, so the caller needs no try
				// block.
				throw new RuntimeException(e);
			}
		}
		return xml;
	}
}
