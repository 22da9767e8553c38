/*
 * Shows whether the account is linked to Sina and to RenRen, and lets the user toggle each link
 * from one screen. The account is loaded in init and loaded again in every onResume. The click
 * listeners read the field rather than a captured copy, so they act on whichever object was
 * fetched last. Tapping a linked row asks for confirmation, clears that service's token secret and
 * saves the account. Tapping an unlinked row opens SinaAsyncActivity with a type extra naming the
 * service.
 */
package com.teldelio.meishidr.main.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelio.meishidr.account.SinaAsyncActivity;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.selvarix.meishitai.R;

import common.framework.activity.stat.StatActivity;

public class ProfileSynchronismActivity extends StatActivity{
	private Button btnBack;
	private RelativeLayout rlSina, rlRenRen;
	private TextView tvSyncSina, tvSyncRenRen;
	private Account ab;
	private Thread thread = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_synchronism);
		init();
	}
	@Override
	protected void onResume() {
		super.onResume();
		ab = AccountFactory.getAccountBean(this);
		if(ab.sinaAsynced()){
			tvSyncSina.setText(getString(R.string.has_asyn));
		}else{
			tvSyncSina.setText(getString(R.string.no_asyn));
		}
		if(ab.renrenAsynced()){
			Log.i("onResume", "onResume_has");
			tvSyncRenRen.setText(getString(R.string.has_asyn));
		}else{
			Log.i("onResume", "onResume_no");
			tvSyncRenRen.setText(getString(R.string.no_asyn));
		}
	}
	/**
	 * The text views are assigned at the end, which works because only the listeners and onResume
	 * use them, and both run after init returns.
	 */
	private void init(){
		ab = AccountFactory.getAccountBean(this);
		
		btnBack = (Button)findViewById(R.id.btnProfileBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rlSina = (RelativeLayout)findViewById(R.id.rlSina);
		rlSina.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The branch is chosen at tap time from the current account, so the same row
				// either unlinks or starts linking.
				if(ab.sinaAsynced()){
					new AlertDialog.Builder(ProfileSynchronismActivity.this).setTitle(getString(R.string.cancel_asyn))
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The change lasts only through saveAccount, and the label is set
								// directly rather than waiting for the next onResume.
								ab.setSinaTokenSecret("");
								tvSyncSina.setText(getString(R.string.no_asyn));
								AccountFactory.saveAccount(ab,ProfileSynchronismActivity.this);
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				}else{
					Intent intent = new Intent();
					intent.setClass(ProfileSynchronismActivity.this, SinaAsyncActivity.class);
					// The same activity class is started for both rows; only the type extra
					// differs, sina here and renren below.
					intent.putExtra("type", "sina");
					startActivity(intent);
				}
			}
		});
		rlRenRen = (RelativeLayout)findViewById(R.id.rlRenRen);
		rlRenRen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ab.renrenAsynced()){
					new AlertDialog.Builder(ProfileSynchronismActivity.this).setTitle(getString(R.string.cancel_asyn))
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ab.setRenrenTokenSecret("");
								AccountFactory.saveAccount(ab,ProfileSynchronismActivity.this);
								tvSyncRenRen.setText(getString(R.string.no_asyn));
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				}else{
					Intent intent = new Intent();
					intent.setClass(ProfileSynchronismActivity.this, SinaAsyncActivity.class);
					intent.putExtra("type", "renren");
					startActivity(intent);
				}
			}
		});
		tvSyncSina = (TextView)findViewById(R.id.tvSinaSync);
		tvSyncRenRen = (TextView)findViewById(R.id.tvRenRenSync);
	}
}
