/*
 * Lists the user's surprises, handed in as the "data" extra, and opens a detail screen for the
 * tapped row. It chooses the multiple or the single exchange screen by the bean's complete count.
 * The tapped position is remembered across recreation, so that when the detail screen returns a
 * status it can be written into the same bean and the list redrawn.
 */
package com.teldelio.meishidr.surprise;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvarix.meishitai.R;

import common.framework.activity.stat.StatActivity;
import common.framework.tabhost.HistoricalTabContentFactory;
import common.framework.tabhost.Register;

import java.util.List;

public class MySurpriseListActivity extends StatActivity {
	private List<MySurpriseBean> lmsb;
	protected HistoricalTabContentFactory factory;
	private ListView lsSurprise;
	private View mapViewChild;
	private View mySurpriseFooter;
	private MySurpriseAdapter msa;
	/**
	 * Used as the request code here and as the result code set by the multiple exchange screen.
	 */
	public static final int MY_SURPRISE_LIST_RESULT_CODE=0x020C;
	/**
	 * Remembers which row opened the detail screen, so its status can be updated on return. It is
	 * kept in the saved state, so a recreated list still knows the row.
	 */
	private int clickItemIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null){
			clickItemIndex=savedInstanceState.getInt("clickItemIndex");
		}
		setContentView(R.layout.surprise_list);
		factory = (HistoricalTabContentFactory) Register.getInstance().get("TAB");
		initButton();
		lsSurprise=(ListView) findViewById(R.id.lsSurprise);
		// The footer is added before ensureSurpriseList sets the adapter, which older ListView
		// versions require.
		ensureSurpriseFooter(getString(R.string.loading_data),View.VISIBLE);
		lsSurprise.addFooterView(mySurpriseFooter);
		ensureSurpriseList();
		Log.i("my surprise list pid", android.os.Process.myPid()+"");
	}
	
	@SuppressWarnings("unchecked")
	private void ensureSurpriseList(){
		lmsb=(List<MySurpriseBean>) getIntent().getSerializableExtra("data");
		bindMySurprise();
		// With no rows the list is hidden in favour of the empty tip; otherwise the footer drops
		// its progress bar and shows the end-of-data text.
		if(lmsb.size()==0){
			lsSurprise.setVisibility(View.INVISIBLE);
			findViewById(R.id.tv_no_surprise_tip).setVisibility(View.VISIBLE);
		}else{
			ensureSurpriseFooter(getString(R.string.data_end),View.INVISIBLE);
		}
		lsSurprise.setOnItemClickListener(surpriseItemClick);
	}
	private void initButton(){
		findViewById(R.id.btnSurpriseBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				factory.backToPrevious();
			}
		});
	}
	
	private void bindMySurprise(){
		msa = new MySurpriseAdapter(lmsb, this);
		lsSurprise.setAdapter(msa);
	}
	
	private void ensureSurpriseFooter(String content,int visibility){
		if(mySurpriseFooter==null){
			mySurpriseFooter=getLayoutInflater().inflate(R.layout.content_widget_listview_footerview, null);
		}
		((ProgressBar)mySurpriseFooter.findViewById(R.id.footerview_progressbar)).setVisibility(visibility);
		((TextView)mySurpriseFooter.findViewById(R.id.footerview_textview)).setText(content);
	}
	
	AdapterView.OnItemClickListener surpriseItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			clickItemIndex=position;
			Intent intent = new Intent();
			MySurpriseBean msb=(MySurpriseBean) parent.getAdapter().getItem(position);
			// A footer added with addFooterView(View) has null data, so a tap on it fails this
			// check and opens nothing.
			if (msb != null) {
				intent.putExtra("msb", msb);
				intent.putExtra("position", position);
				// A count of "1" opens the single screen; any other value, null included, opens
				// the multiple one.
				if(!"1".equals(msb.getCompleteCount())){
					intent.setClass(MySurpriseListActivity.this, MultipleSurpriseExchangeActivity.class);
				}else{
					intent.setClass(MySurpriseListActivity.this, SingleSurpriseExchangeActivity.class);
				}
				startActivityForResult(intent, MY_SURPRISE_LIST_RESULT_CODE);
			}
		}
	};
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("clickItemIndex", clickItemIndex);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println(requestCode);
		// Only the request code and data are checked, not resultCode, so a return without data
		// changes nothing. The index works because lmsb positions match list positions when there
		// is no header view. Setting the same adapter again redraws the rows.
		if(MY_SURPRISE_LIST_RESULT_CODE==requestCode&&data!=null){
			System.out.println("data not null");
			lmsb.get(clickItemIndex).setStatus(data.getStringExtra("status"));
			lsSurprise.setAdapter(msa);
		}
		
	}

}
