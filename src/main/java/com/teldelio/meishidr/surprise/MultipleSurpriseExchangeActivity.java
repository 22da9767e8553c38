/*
 * Shows one surprise passed in as the "msb" extra and walks the user through exchanging it across
 * three panels, tracked by currentStatus. The bean's status picks the starting panel. The
 * cafe-confirm button moves to the second panel, or straight to the third when auth is "0". A
 * verified password moves to the third panel, whose permit and deny buttons send the choice, and a
 * recorded choice becomes the new status. Both server calls run in AsyncTasks that write
 * verifyResult off the main thread and read it back in onProgressUpdate. Leaving from the first
 * two panels returns the status to the list screen as the result.
 */
package com.teldelio.meishidr.surprise;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvarix.meishitai.R;

import common.framework.ToastFactory;
import common.framework.activity.stat.StatActivity;
import common.util.StringFactory;

public class MultipleSurpriseExchangeActivity extends StatActivity{
	private MySurpriseBean msb;
	private LinearLayout ll1;
	private LinearLayout ll2;
	private LinearLayout ll3;
	private ProgressDialog mProgressDialog;
	private TextView tvTip;
	private Gallery glPic;
	/**    
	 * 1  初始状态 
	 * 2  查看状态
	 * 3  兑换状态
	 */
	private int currentStatus=1;
	/**
	 * Read from the password field by the confirm button and sent again with the exchange; it
	 * stays null if that button was never used.
	 */
	private String pwd;
	private String completeFoods;
	private String status;
	private String surpriseId;
	/**
	 * Shared by both AsyncTasks: written in doInBackground and read in onProgressUpdate after
	 * publishProgress.
	 */
	private boolean verifyResult=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.multiple_surprise_exchange);      
		// ensureUnChange must run first, since the later steps read msb and status.
		ensureUnChange();
		ensureBackButtom();
		initRect();
		setCurrentStatusContent();
		ensurePics();
		Log.i("multi pid", android.os.Process.myPid()+"");
	}
	public void ensurePics(){
		glPic=(Gallery) findViewById(R.id.glPic);
		GalleryAdapter ga=new GalleryAdapter(this, CompleteFoodParser.parseAll(msb.getCompleteFoods()));
		glPic.setAdapter(ga);
		glPic.setClickable(false);
	}
	
	@Override
	public void onBackPressed() {
		backStrategy();
	}
	@Override
	protected void onDestroy() {
		// 页面销毁时关闭等待对话框，以免其窗口泄漏
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
	/**
	 * Status "0", "1" or "3" opens on the tip; any other status keeps the panels the layout starts
	 * with, and currentStatus stays 1.
	 */
	private void setCurrentStatusContent(){
		if("0".equals(status)||"1".equals(status)||"3".equals(status)){
			switchToTwo();
		}
	}
	/**
	 * On the first two panels the screen closes with the current status; on the third it steps
	 * back to the first panel when auth is "0", else to the second.
	 */
	private void backStrategy(){
		if(currentStatus==1||currentStatus==2){
			Intent data=new Intent();
			data.putExtra("status", status);
			// The list screen checks the request code and whether data is present, so this Intent
			// is what carries the new status back.
			setResult(MySurpriseListActivity.MY_SURPRISE_LIST_RESULT_CODE, data);
			finish();
		}else if(currentStatus==3){
			if("0".equals(msb.getAuth())){
				switchToOne();
			}else{
				switchToTwo();
			}
		}
	}
	private void ensureUnChange(){
		msb=(MySurpriseBean) getIntent().getSerializableExtra("msb");
		String food=msb.getCafeName();
		String desc=msb.getDescription();
		surpriseId=msb.getId();
		completeFoods=msb.getCompleteFoods();
		System.out.println();
		status=msb.getStatus();
		((TextView)findViewById(R.id.tvFood)).setText(food);
		((TextView)findViewById(R.id.tvContent)).setText(desc);
	}
	
	private void ensureBackButtom(){
		findViewById(R.id.btnSurpriseExchangeBack).setOnClickListener(btnBackStatus1ClickListener);
	}
	
	/**
	 * One dialog is reused for both tasks and only its message changes; it cannot be cancelled, so
	 * the user waits for the task to dismiss it.
	 */
	private void showProgeressDialog(String content){
		if(mProgressDialog==null){
			mProgressDialog=new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setMessage(content);
		mProgressDialog.show();
	}
	private void showToastResult(boolean result){
		if (!result) {
			ToastFactory.Toast(getString(R.string.verifying_fail), this);
		}
	}
	private void verifyPwd(final String pwd,final String surpriseId){
		showProgeressDialog(getString(R.string.verifying));
		new AsyncTask(){
			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
				mProgressDialog.dismiss();
				if(verifyResult){
					switchToThree();
				}else{
					showToastResult(verifyResult);
				}
			}
			@Override
			protected Object doInBackground(Object... params) {
				verifyResult=SurpriseUpload.verifyPwd(MultipleSurpriseExchangeActivity.this, pwd, surpriseId);
				// publishProgress hands control to onProgressUpdate on the main thread, where the
				// dialog is dismissed and the panel is switched.
				publishProgress();
				return null;
			}
			
		}.execute();
	}
	private void initRect(){
		ll1=(LinearLayout) findViewById(R.id.ll1);
		ll2=(LinearLayout) findViewById(R.id.ll2);
		ll3=(LinearLayout) findViewById(R.id.ll3);
		tvTip=(TextView) findViewById(R.id.tvTip);
		findViewById(R.id.btnSurpriseCafeConfirm).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if("0".equals(msb.getAuth())){
					switchToThree();
				}else{
					switchToTwo();
				}
			}
		});
		findViewById(R.id.btnSurpriseExchangeConfirm).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A blank entry only shows a toast; nothing is sent.
				pwd=((EditText)findViewById(R.id.etPassword)).getText().toString();
				if(StringFactory.isBlank(pwd)){
					ToastFactory.Toast(R.string.can_not_null_password,MultipleSurpriseExchangeActivity.this);
				}else{
					verifyPwd(pwd,surpriseId);
				}
			}
		});
		findViewById(R.id.btnSurpriseExchangeCancel).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchToOne();
			}
		});
		findViewById(R.id.btnSurpriseExchangePermit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// status and the tip change only once the server has recorded the choice.
				exchange("1");
			}
		});
		findViewById(R.id.btnSurpriseExchangeDeny).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exchange("0");
			}
		});
	}
	/**
	 * Sends the last read pwd, the surprise id and the action, which is "1" from the permit button
	 * and "0" from the deny button.
	 */
	private void exchange(final String action){
		showProgeressDialog(getString(R.string.submitting));
		new AsyncTask(){
			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
				mProgressDialog.dismiss();
				// A recorded choice becomes the status. The failure toast is shown only when auth
				// is not "0".
				if(verifyResult){
					// Example: permit sends "1", status becomes "1" and switchToTwo shows the
					// has_exchanged tip; deny gives "0" and the surprise_in_vain tip.
					status = action;
					switchToTwo();
				}else if(!"0".equals(msb.getAuth())){
					showToastResult(verifyResult);
				}
			}
			@Override
			protected Object doInBackground(Object... params) {
				verifyResult=SurpriseUpload.uploadSurpriseExchange(MultipleSurpriseExchangeActivity.this, pwd, surpriseId, action);
				publishProgress();
				return null;
			}
		}.execute();
	}
	//status 1
	View.OnClickListener btnBackStatus1ClickListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			backStrategy();
		}
	};
	//status 1
	private void switchToOne(){
		ll1.setVisibility(View.VISIBLE);
		ll2.setVisibility(View.INVISIBLE);
		ll3.setVisibility(View.INVISIBLE);
		tvTip.setVisibility(View.INVISIBLE);
		currentStatus=1;
	}
	//status 2
	private void switchToTwo(){
		// With auth "0" the third panel is shown first, and currentStatus still ends as 2.
		// Statuses "0" to "4" then override the visibilities, but any other status leaves the
		// third panel visible.
		if("0".equals(msb.getAuth())){//未认证
			switchToThree();
		}
		
		if("0".equals(status)){
			tvTip.setText(R.string.surprise_in_vain);
			ll1.setVisibility(View.INVISIBLE);
			ll2.setVisibility(View.INVISIBLE);
			ll3.setVisibility(View.INVISIBLE);
			tvTip.setVisibility(View.VISIBLE);
		}else if("1".equals(status)||"3".equals(status)){
			tvTip.setText(R.string.has_exchanged);
			ll1.setVisibility(View.INVISIBLE);
			ll2.setVisibility(View.INVISIBLE);
			ll3.setVisibility(View.INVISIBLE);
			tvTip.setVisibility(View.VISIBLE);
		}else if("2".equals(status)||"4".equals(status)){
			ll1.setVisibility(View.INVISIBLE);
			ll2.setVisibility(View.VISIBLE);
			ll3.setVisibility(View.INVISIBLE);
			tvTip.setVisibility(View.INVISIBLE);
		}
		
		currentStatus=2;
	}
	
	//status 3
	private void switchToThree(){
		ll1.setVisibility(View.INVISIBLE);
		ll2.setVisibility(View.INVISIBLE);
		ll3.setVisibility(View.VISIBLE);
		tvTip.setVisibility(View.INVISIBLE);
		currentStatus=3;
	}
}
