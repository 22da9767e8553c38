/*
 * Links a Sina Weibo or Renren account to the locally stored account, with the service chosen by
 * the "type" intent extra. Both services share one layout that is relabelled per service. On
 * confirm, the entered account and password go to a network login that runs off the UI thread,
 * under a modal progress dialog. The Renren path uses an AsyncTask and writes into the accountBean
 * field, while the Sina path uses a plain Thread with runOnUiThread and fetches its own Account.
 * Each path saves the tokens through AccountFactory and reports the outcome with a toast.
 */
package com.teldelio.meishidr.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.account.renren.Async;
import com.teldelio.meishidr.account.sina.OAuthToken;
import com.teldelio.meishidr.account.sina.SinaConnect;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.selvarix.meishitai.R;

import common.framework.ToastFactory;
import common.framework.activity.stat.StatActivity;
import common.util.StringFactory;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class SinaAsyncActivity extends StatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before any layout is set, because a window feature cannot be requested once
		// content has been added; both InitSinaUI and InitRenRenUI call setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The caller must supply a non-null "type" extra. A value other than "sina" or "renren"
		// sets no layout and wires no confirm handler.
		String type = getIntent().getStringExtra("type");
		if (type.equals("sina")) {
			InitSinaUI();
		} else if (type.equals("renren")) {
			InitRenRenUI();
		}

		super.onCreate(savedInstanceState);

		// Loaded here, before any click can reach RenRenlogin, because its background task writes
		// the Renren token and session key into this same instance.
		accountBean = AccountFactory.getAccountBean(this);
	}

	private Account accountBean;
	private boolean isSendSMS = false;

	/**
	 * Reads the shared input fields and rejects blank input with a toast before anything is sent.
	 * It then shows a modal progress dialog and runs the Renren token exchange in an AsyncTask.
	 * The outcome comes back as one code through publishProgress: 2 means saved, 0 means missing
	 * tokens or an unparsable reply, and 3 means a protocol or I/O failure.
	 */
	private void RenRenlogin() {
		EditText account = (EditText) findViewById(R.id.account);
		final String renrenAccount = account.getText().toString();
		EditText password = (EditText) findViewById(R.id.password);
		final String renrenPassword = password.getText().toString();

		if (StringFactory.isBlank(renrenAccount) || StringFactory.isBlank(renrenPassword)) {
			ToastFactory.Toast(R.string.email_password_noempty, this);
			return;
		}

		MobclickAgent.onEvent(this, "account", "sina");

		final ProgressDialog m_ProgressDialog = ProgressDialog.show(this,
				getString(R.string.waiting),
				getString(R.string.checking_account), true);

		new AsyncTask() {
			// Runs on the UI thread for each publishProgress call, so the dialog is dismissed and
			// the outcome shown here. Every path through doInBackground that ends in a handled way
			// publishes exactly one code.
			@Override
			protected void onProgressUpdate(Object... progress) {
				m_ProgressDialog.dismiss();
				int loginFlag = (Integer) progress[0];
				// On code 2 the tokens are already saved, so the screen just closes; unlike the
				// Sina path, no result code is set for the caller.
				if (loginFlag == 2) {
					ToastFactory.Toast("已同步", SinaAsyncActivity.this);
					finish();
				} else if (loginFlag == 1) {

				} else if (loginFlag == 0) {
					ToastFactory.Toast("账号或者密码错误！",SinaAsyncActivity.this);
				} else if (loginFlag == 3) {
					ToastFactory.Toast("网络错误",SinaAsyncActivity.this);
				}
			}

			@Override
			protected Object doInBackground(Object... params) {

				// The access token is fetched first because getSessionKey takes it as input. Both
				// values must be non-blank before anything is stored.
				Async async = new Async(SinaAsyncActivity.this);
				String accessToken;
				try {
					accessToken = async.getAccessToken(renrenAccount, renrenPassword);
					String sessionKey = async.getSessionKey(accessToken);

					if (!StringFactory.isBlank(accessToken)
							&& !StringFactory.isBlank(sessionKey)) {
						// The session key goes into the Renren token-secret slot, and then the
						// whole account is persisted through AccountFactory.
						accountBean.setRenrenToken(accessToken);
						accountBean.setRenrenTokenSecret(sessionKey);
						Log.i("SinaAsyncActivity:Account", accountBean
								.getAccount());
						Log.i("SinaAsyncActivity:UserId", accountBean
								.getUserId());
						AccountFactory.saveAccount(accountBean,
								SinaAsyncActivity.this);
						publishProgress(2);
					} else {
						// 没拿到令牌，什么也没保存
						publishProgress(0);
					}

				} catch (ClientProtocolException e) {
					// ClientProtocolException extends IOException, so its catch has to come first
					// or the later one would be unreachable and fail to compile; both map to code
					// 3.
					e.printStackTrace();
					publishProgress(3);
				} catch (IOException e) {
					e.printStackTrace();
					publishProgress(3);
				} catch (JSONException e) {
					// A reply that cannot be parsed as JSON is reported like wrong credentials
					// (code 0), not as a network error.
					publishProgress(0);
					e.printStackTrace();
				}

				return null;
			}
		}.execute();

	}

	/**
	 * Reuses the Sina login layout. It hides the Sina-only register prompt and button, and
	 * relabels the header, confirm button and hints for Renren.
	 */
	private void InitRenRenUI() {
		setContentView(R.layout.sina_login_activity);

		Button back = (Button) findViewById(R.id.back);
		TextView header = (TextView) findViewById(R.id.header);
		Button confirm = (Button) findViewById(R.id.confirm);
		EditText account = (EditText) findViewById(R.id.account);
		EditText password = (EditText) findViewById(R.id.password);
		TextView sina_text = (TextView) findViewById(R.id.sina_text);
		sina_text.setVisibility(View.GONE);
		Button sina_button = (Button) findViewById(R.id.sina_button);
		sina_button.setVisibility(View.GONE);

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RenRenlogin();
			}
		});

		header.setText(getString(R.string.renren));
		confirm.setText(getString(R.string.set_async));
		account.setHint(getString(R.string.renren_id));
		password.setHint(getString(R.string.renren_pwd));
	}

	/**
	 * Uses the same input check and modal dialog as RenRenlogin, but the work runs on a named
	 * Thread and the result returns through runOnUiThread. The worker sets 2 when the tokens are
	 * stored, -2 when the service returns a blank token or secret, and -3 on any exception. The UI
	 * branch also accepts 1 and -1, which this method never sets.
	 */
	private void Sinalogin() {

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

				// Placeholder with empty parts; the getXAuthToken result replaces it before it is
				// read.
				OAuthToken token = new OAuthToken("", "");

				int loginFlag = -3;
				try {
					token = SinaConnect.getXAuthToken(sinaAccount, sinaPassword);
					if (StringFactory.isBlank(token.getToken())
							|| StringFactory.isBlank(token.getTokenSecret())) {
						loginFlag = -2;
					} else {
						// Fetched in the worker thread rather than taken from the accountBean
						// field. The Sina credentials and token pair are set on whatever account
						// AccountFactory returns at this moment, and that account is saved back.
						Account accountBean = AccountFactory
								.getAccountBean(SinaAsyncActivity.this);
						accountBean.setSinaAccount(sinaAccount);
						accountBean.setSinaPassword(sinaPassword);
						accountBean.setSinaToken(token.getToken());
						accountBean.setSinaTokenSecret(token.getTokenSecret());
						AccountFactory.saveAccount(accountBean,
								SinaAsyncActivity.this);

						loginFlag = 2;
					}
				} catch (Exception e) {
					loginFlag = -3;
				}

				// Copied into a final local so the UI-thread runnable can capture it.
				final int loginFlag2 = loginFlag;
				Runnable loginRestRunnable = new Runnable() {
					@Override
					public void run() {
						m_ProgressDialog.dismiss();
						// On success, RESULT_OK is set before finishing so that a caller using
						// startActivityForResult can react to the completed sync.
						if (loginFlag2 == 1 || loginFlag2 == 2) {
							ToastFactory.Toast(R.string.async_done,
									SinaAsyncActivity.this);
							MobclickAgent.onEvent(SinaAsyncActivity.this, "sina_async", "sina_done");
							Intent intent = new Intent();
							SinaAsyncActivity.this.setResult(RESULT_OK, intent);
							finish();
						} else if (loginFlag2 == -1 || loginFlag2 == -2) {

							ToastFactory.Toast(R.string.error_account,
									SinaAsyncActivity.this);
						} else {

							ToastFactory.Toast(R.string.error_net,
									SinaAsyncActivity.this);
						}
					}
				};

				runOnUiThread(loginRestRunnable);
			}
		};
		// Created before the cancel listener so the listener can capture it. It starts only after
		// the dialog has been made cancelable.
		final Thread thread = new Thread(null, loginRunnable, "login");

		DialogInterface.OnCancelListener cancelCheckoutListener = new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// interrupt only sets the worker's interrupt flag. Because every exception in
				// run() is caught, run() still ends by posting its result runnable.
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
	 * Fills the shared layout with Sina labels. The register button is wired to a two-step
	 * confirmation that ends in an SMS compose screen.
	 */
	private void InitSinaUI() {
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
				Sinalogin();
			}
		});

		header.setText("新浪微博");
		confirm.setText("设置同步");
		account.setHint("新浪微博帐号");
		password.setHint("新浪微博密码");
		sina_text.setText("还没有新浪微博帐号？");
		sina_button.setText("一键注册");
		sina_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SinaAsyncActivity.this).setTitle(
						R.string.sina_regist_new).setMessage(
						R.string.sina_regist_alert).setPositiveButton(
						R.string.confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new AlertDialog.Builder(SinaAsyncActivity.this)
										.setTitle(R.string.sina_regist_new)
										.setMessage(R.string.sina_regist_wait)
										.setPositiveButton(R.string.confirm,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.cancel();
														// ACTION_SENDTO with an smsto URI opens a message
														// editor addressed to that number, prefilled with
														// the given body. The exit_on_sent extra is passed
														// along for messaging apps that read it.
														Uri uri = Uri
																.parse("smsto:123987651016");
														Intent intent = new Intent(
																Intent.ACTION_SENDTO,
																uri);
														intent.putExtra(
																"exit_on_sent",
																true);
														intent.putExtra(
																"sms_body",
																"成为美食达人，开启美食之旅 ");
														startActivity(intent);
														dialog.cancel();

													}
												}).show();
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
