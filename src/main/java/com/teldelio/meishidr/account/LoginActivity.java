/*
 * Shows a login form and returns RESULT_OK to the caller once credentials check out, echoing the
 * caller's STATUS extra. The confirm button runs login, which validates input on the UI thread,
 * checks the account on a background thread behind a cancelable progress dialog, then posts the
 * outcome back to the UI thread. Registration and Sina login are started for result with codes 2
 * and 3, and a successful return from either finishes this screen the same way.
 */
package com.teldelio.meishidr.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import common.util.StringFactory;

public class LoginActivity extends StatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which InitUI calls, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		InitUI();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes match InitUI: 2 for registration, 3 for Sina login; any other code, or a non-OK
		// result, leaves this screen open.
		switch (requestCode) {
			// 注册页面、新浪微博登录页面返回
			case 2:
			case 3:
				switch (resultCode) {
					case RESULT_OK:
						Intent intent = new Intent();
						// 同样带回调用者的STATUS，以便继续登录前的操作
						intent.putExtra("STATUS", getIntent().getIntExtra("STATUS", 0));
						setResult(RESULT_OK, intent);
						finish();
						break;
				}
				break;
		}
	}

	private void login(){
		final String email = ((EditText) findViewById(R.id.account))
				.getText().toString();
		final String password = ((EditText) findViewById(R.id.password))
				.getText().toString();
		// Blank input only shows a toast; no dialog or thread is started.
		if (StringFactory.isBlank(email)
				|| StringFactory.isBlank(password)) {
			ToastFactory.Toast(R.string.email_password_noempty, this);
		} else {
			// 友盟统计
			MobclickAgent.onEvent(this, "account", "login");

			final ProgressDialog m_ProgressDialog = ProgressDialog.show(this,
					getString(R.string.waiting),
					getString(R.string.checking_account), true);

			Runnable loginRunnable = new Runnable() {
				@Override
				public void run() {

					Account ab = new Account();
					ab.setAccount(email);
					ab.setPassword(password);
					// Runs on the background thread; the outcome goes through a nested runnable
					// because dismissing the dialog, toasting and finishing must happen on the UI
					// thread.
					final Integer loginFlag = AccountFactory.checkAccount(ab,
							LoginActivity.this);

					Runnable loginRestRunnable = new Runnable() {
						@Override
//						loginFlag: 1、2 登录成功，-1、-2 帐号错误，其余为网络错误
						public void run() {
//							关闭等待窗口
							m_ProgressDialog.dismiss();
//							登录成功
							if (loginFlag == 1 || loginFlag == 2) {
								Intent intent = new Intent();
//								返回登录后要处理的用户操作
								int status = getIntent().getIntExtra("STATUS", 0);
								intent.putExtra("STATUS", status);
								setResult(RESULT_OK, intent);
								finish();
							} else if (loginFlag == -1 || loginFlag == -2) {
								ToastFactory.Toast(R.string.error_account,
										LoginActivity.this);
							} else {
								ToastFactory.Toast(R.string.error_net,
										LoginActivity.this);
							}

						}
					};
					runOnUiThread(loginRestRunnable);
				}
			};
			//在后台线程执行登录操作
			final Thread thread = new Thread(null, loginRunnable, "login");

			//等待登录窗口监听器，实现中断请求
			DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// 如果正在连接将其关闭
					if (thread != null && thread.isAlive()) {
						// The alive check skips a thread that has already finished.
						thread.interrupt();
					}
				}
			};

			m_ProgressDialog.setOnCancelListener(listener);
			m_ProgressDialog.setCancelable(true);
			thread.start();
		}
	}

	private void InitUI() {
		setContentView(R.layout.login_activity);
//		找到对应控件
		Button backButton = (Button) findViewById(R.id.back);
		Button registButton = (Button) findViewById(R.id.regist);
		TextView header = (TextView) findViewById(R.id.header);
		Button confirmButton = (Button) findViewById(R.id.confirm);
		EditText accountEditText = (EditText) findViewById(R.id.account);
		EditText passwordEditText = (EditText) findViewById(R.id.password);
//		返回键，直接结束
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

//		注册事件
		registButton.setText("注册");
		registButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LoginActivity.this, RegistActivity.class);
				// Request code 2 is what onActivityResult watches to close this screen after a
				// successful registration.
				startActivityForResult(i, 2);
			}
		});

//		新浪微博登录
		findViewById(R.id.sina_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Code 3 sends a successful Sina login through the same RESULT_OK path in
				// onActivityResult.
				startActivityForResult(new Intent(LoginActivity.this, SinaLoginActivity.class), 3);
			}
		});

//		登录事件
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		header.setText("登录");
		confirmButton.setText("登录");
		accountEditText.setHint("请输入美食达人帐号");
		passwordEditText.setHint("请输入美食达人密码");
	}
}
