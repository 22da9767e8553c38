/*
 * Re-login screen for an already stored account: the account name comes from the stored account
 * bean and is only displayed, so the user types just a password. Confirm runs login, which checks
 * the credentials on a background thread behind a cancelable progress dialog and posts the outcome
 * to the UI thread, finishing with RESULT_OK on success. Unlike LoginActivity it offers no
 * registration or third-party login and returns no STATUS extra.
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

public class MovedLoginActivity extends StatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before InitUI calls setContentView, as the framework requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        InitUI();
        super.onCreate(savedInstanceState);
    }

    private void login(){
        // Taken from the stored account bean, not an input field, so a blank stored account is
        // rejected with the same toast as a blank password.
        final String email = AccountFactory.getAccountBean(this).getAccount();
        final String password = ((EditText) findViewById(R.id.password))
                .getText().toString();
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

                    // The stored bean is fetched again and given the captured account and password
                    // before the check.
                    Account ab = AccountFactory.getAccountBean(MovedLoginActivity.this);
                    ab.setAccount(email);
                    ab.setPassword(password);
                    final Integer loginFlag = AccountFactory.checkAccount(ab,
                            MovedLoginActivity.this);

                    Runnable loginRestRunnable = new Runnable() {
                        @Override
//						loginFlag: 1、2 登录成功，-1、-2 帐号错误，其余为网络错误
                        public void run() {
//							关闭等待窗口
                            m_ProgressDialog.dismiss();
//							登录成功
                            if (loginFlag == 1 || loginFlag == 2) {
                                Intent intent = new Intent();
                                // No extras are attached; the caller only learns that login
                                // succeeded.
                                setResult(RESULT_OK, intent);
                                finish();
                            } else if (loginFlag == -1 || loginFlag == -2) {
                                ToastFactory.Toast(R.string.error_account,
                                        MovedLoginActivity.this);
                            } else {
                                ToastFactory.Toast(R.string.error_net,
                                        MovedLoginActivity.this);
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
                        thread.interrupt();
                    }
                }
            };

            m_ProgressDialog.setOnCancelListener(listener);
            // The dialog is made cancelable here so the back key can trigger the interrupt
            // listener.
            m_ProgressDialog.setCancelable(true);
            thread.start();
        }
    }

    private void InitUI() {
        setContentView(R.layout.moved_login_activity);
//		找到对应控件
        Button backButton = (Button) findViewById(R.id.back);
        TextView header = (TextView) findViewById(R.id.header);
        TextView info = (TextView) findViewById(R.id.info);
        info.setText("您已搬家至美食达人，请使用美食达人帐号登录。");
        Button confirmButton = (Button) findViewById(R.id.confirm);
        TextView accountTextView = (TextView) findViewById(R.id.account);
        Account ab = AccountFactory.getAccountBean(this);
        // Shown read-only in a TextView, the same value login reads from the bean.
        accountTextView.setText(ab.getAccount());
        EditText passwordEditText = (EditText) findViewById(R.id.password);
//		返回键，直接结束
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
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
        // Only the password gets a hint, since the account cannot be edited on this screen.
        passwordEditText.setHint("请输入密码");
    }
}
