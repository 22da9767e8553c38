/*
 * Logs in with Sina Weibo credentials and then asks the app's own server how that Sina account
 * maps to an app account. First an xAuth token is obtained on a worker thread, then an unsaved
 * Account carrying the token goes to HttpUrl.GET_SINA_LOGIN, and the plain-string reply is turned
 * into a result code. Back on the UI thread, that code either shows an error or opens
 * StartToMoveActivity (request 6) or MovedLoginActivity (request 7). When either of those screens
 * returns RESULT_OK, this screen returns RESULT_OK to its caller and finishes.
 */
package com.teldelio.meishidr.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.account.sina.OAuthToken;
import com.teldelio.meishidr.account.sina.SinaConnect;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.selvarix.meishitai.R;

import common.framework.ToastFactory;
import common.framework.activity.stat.StatActivity;
import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

public class SinaLoginActivity extends StatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		InitUI();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Request 6 belongs to StartToMoveActivity and request 7 to MovedLoginActivity, both started
	 * from login. Any other result code leaves this screen open so the user can try again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case 6:
			switch (resultCode) {
			case RESULT_OK:
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
			break;
		case 7:
			switch (resultCode) {
			case RESULT_OK:
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
			break;
		}
	}

	/**
	 * Codes set by the worker: 2 means the server says the account has not moved yet, -5 means it
	 * has moved to an email-routed account, and -4 means the server does not know this Sina
	 * account. -2 means the Sina token was blank, and -3 covers blank or unrecognised replies and
	 * any exception.
	 */
	private void login() {

		EditText account = (EditText) findViewById(R.id.account);
		final String sinaAccount = account.getText().toString();
		EditText password = (EditText) findViewById(R.id.password);
		final String sinaPassword = password.getText().toString();

		if (StringFactory.isBlank(sinaAccount)
				|| StringFactory.isBlank(sinaPassword)) {
			ToastFactory.Toast(R.string.email_password_noempty, this);
			return;
		}

		MobclickAgent.onEvent(this, "account", "sina");

		final ProgressDialog m_ProgressDialog = ProgressDialog.show(this,
				getString(R.string.waiting),
				getString(R.string.checking_account), true);

		Runnable loginRunnable = new Runnable() {

			@Override
			public void run() {

				OAuthToken token = new OAuthToken("", "");

				int loginFlag = -3;
				try {
					token = SinaConnect.getXAuthToken(sinaAccount, sinaPassword);
					if (StringFactory.isBlank(token.getToken())
							|| StringFactory.isBlank(token.getTokenSecret())) {
						loginFlag = -2;
					} else {
						// A new Account is sent instead of the stored one. It is saved only for
						// codes 2 and -5.
						Account accountBean = new Account();
						accountBean.setSinaAccount(sinaAccount);
						accountBean.setSinaPassword(sinaPassword);
						accountBean.setSinaToken(token.getToken());
						accountBean.setSinaTokenSecret(token.getTokenSecret());
						// The reply is matched in this order: blank gives -3, "NotFounder" gives
						// -4, exactly "::SINA_WEIBO_MOVE_TO_SYS_NO" gives 2, and any string
						// containing "::SINA_WEIBO_MOVE_TO_SYS_YES" is checked further. Anything
						// else gives -3.
						String result = Http.Get(HttpUrl.GET_SINA_LOGIN,
								accountBean, false, SinaLoginActivity.this)
								.getResult();

						if (StringFactory.isBlank(result)) {
							loginFlag = -3;
						} else if (result.equalsIgnoreCase("NotFounder")) {
							loginFlag = -4;
						} else if (result
								.equalsIgnoreCase("::SINA_WEIBO_MOVE_TO_SYS_NO")) {
							// The account is saved before the UI thread opens StartToMoveActivity,
							// so the next screens can read the stored Sina credentials.
							loginFlag = 2;
							AccountFactory.saveAccount(accountBean,
									SinaLoginActivity.this);
						} else if (result
								.contains("::SINA_WEIBO_MOVE_TO_SYS_YES")) {
							// 截取字符邮箱地址
							result = result.substring(0,
									result.indexOf("::SINA_WEIBO_MOVE_TO_SYS_YES"));
							// Only the text before the marker is kept: for a reply
							// "X::SINA_WEIBO_MOVE_TO_SYS_YES" the kept text is "X". If X is not an
							// email address, the reply counts as -3.
							if (StringFactory.isEmail(result)) {
								loginFlag = -5;
								// 保存帐号邮箱路由
								accountBean.setAccount(result);
								// 保存帐号
								AccountFactory.saveAccount(accountBean,
										SinaLoginActivity.this);
							} else {
								loginFlag = -3;
							}
						} else {
							loginFlag = -3;
						}
					}
				} catch (Exception e) {
					// Any exception, including one from the HTTP call, falls back to the generic
					// network error (-3).
					loginFlag = -3;
				}

				final int loginFlag2 = loginFlag;
				Runnable loginRestRunnable = new Runnable() {
					public void run() {
						m_ProgressDialog.dismiss();
						// Code 2 opens StartToMoveActivity under request 6, and code 1, handled
						// here but never set, would do the same. Its outcome comes back in
						// onActivityResult.
						if (loginFlag2 == 1 || loginFlag2 == 2) {
							Intent intent = new Intent(SinaLoginActivity.this,
									StartToMoveActivity.class);
							startActivityForResult(intent, 6);
						} else if (loginFlag2 == -1 || loginFlag2 == -2) {

							ToastFactory.Toast(R.string.error_account,
									SinaLoginActivity.this);
						} else if (loginFlag2 == -4) {
							// Code -4 means this Sina account has never been used with the app.
							// The neutral button only closes the dialog.
							new AlertDialog.Builder(
									SinaLoginActivity.this)
									.setTitle("重要")
									.setMessage("该新浪微博帐号从未登录美食达人！")
									.setNeutralButton("确定",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											}).show();
						} else if (loginFlag2 == -5) { // 此邮箱已转移帐号
							// Code -5: the account already moved, and its email was saved just
							// before. MovedLoginActivity continues from there under request 7.
							Intent intent = new Intent(SinaLoginActivity.this,
									MovedLoginActivity.class);
							startActivityForResult(intent, 7);
						} else {
							ToastFactory.Toast(R.string.error_net,
									SinaLoginActivity.this);
						}
					}
				};

				runOnUiThread(loginRestRunnable);
			}
		};
		final Thread thread = new Thread(null, loginRunnable, "login");

		DialogInterface.OnCancelListener cancelCheckoutListener = new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// interrupt only sets the worker's flag. Because run() catches every exception, it
				// still posts its result runnable when it returns.
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
			}

		};

		m_ProgressDialog.setOnCancelListener(cancelCheckoutListener);
		m_ProgressDialog.setCancelable(true);

		thread.start();

	}

	/**
	 * Uses the same layout as the sync screen, with the confirm button labelled for login.
	 */
	private void InitUI() {
		setContentView(R.layout.sina_login_activity);

		Button back = (Button) findViewById(R.id.back);
		TextView header = (TextView) findViewById(R.id.header);
		Button confirm = (Button) findViewById(R.id.confirm);
		EditText account = (EditText) findViewById(R.id.account);
		EditText password = (EditText) findViewById(R.id.password);
		TextView sina_text = (TextView) findViewById(R.id.sina_text);
		Button sina_button = (Button) findViewById(R.id.sina_button);

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});

		header.setText("新浪微博");
		confirm.setText("登录");
		account.setHint("新浪微博帐号");
		password.setHint("新浪微博密码");
		sina_text.setText("还没有新浪微博帐号？");
		sina_button.setText("一键注册");
		sina_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SinaLoginActivity.this).setTitle(
						R.string.sina_regist_new).setMessage(
						R.string.sina_regist_alert).setPositiveButton(
						R.string.confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new AlertDialog.Builder(SinaLoginActivity.this)
										.setTitle(R.string.sina_regist_new)
										.setMessage(R.string.sina_regist_wait)
										.setPositiveButton(R.string.confirm,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.cancel();
													}
												}).show();

								// Unlike on the sync screen, the SMS editor opens at once, behind
								// the wait dialog rather than after confirming it, and carries no
								// body text.
								Uri uri = Uri.parse("smsto:1066888859");
								Intent intent = new Intent(
										Intent.ACTION_SENDTO, uri);
								intent.putExtra("exit_on_sent", true);
								startActivity(intent);
								dialog.cancel();
							}

						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}

						}).show();

			}
		});

	}
}
