/*
 * Shows a notice asking the user to move their account and opens PasswordResetActivity under
 * request 4 when the confirm button is pressed. A RESULT_OK from that screen is passed up as
 * RESULT_OK and this screen finishes. Back finishes without setting a result, so the caller
 * receives Android's default RESULT_CANCELED.
 */
package com.teldelio.meishidr.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.selvarix.meishitai.R;

import common.framework.activity.stat.StatActivity;

public class StartToMoveActivity extends StatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		InitUI();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		// Only request 4 returning RESULT_OK is handled. SinaLoginActivity waits for this
		// RESULT_OK under its request 6 so that it can close as well.
		case 4:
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

	private void InitUI() {
		setContentView(R.layout.start_to_move_activity);

		TextView header = (TextView) findViewById(R.id.header);
		header.setText("请您搬家");

		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView info = (TextView) findViewById(R.id.info);
		info.setText("由于美食达人与新浪微博合作升级，请点击按钮进行搬家，美食达人将为您保留原有的美食分享等相关资料。");

		Button confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(StartToMoveActivity.this,
						PasswordResetActivity.class);
				startActivityForResult(intent, 4);

			}
		});

		confirm.setText("搬家");
	}
}
