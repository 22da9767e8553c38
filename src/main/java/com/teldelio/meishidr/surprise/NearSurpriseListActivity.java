/*
 * Lists nearby surprises, handed in as the "data" extra, in the shared surprise_list layout
 * retitled for this screen. A tap builds a Bundle with the cafe's id and name. It then asks the
 * tab factory to start the cafe screen through an implicit Intent, rather than starting it from
 * this activity.
 */
package com.teldelio.meishidr.surprise;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

public class NearSurpriseListActivity extends StatActivity{
	
	private List<SurpriseBean>lsb;
	protected HistoricalTabContentFactory factory;
	private ListView lsSurprise;
	private View mapViewChild;
	private View mySurpriseFooter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.surprise_list);
		// Looked up from the Register under "TAB"; both the back button and row taps go through
		// it.
		factory = (HistoricalTabContentFactory) Register.getInstance().get("TAB");
		initButton();
		ensureHeader();
		lsSurprise=(ListView) findViewById(R.id.lsSurprise);
		ensureSurpriseFooter(getString(R.string.loading_data),View.VISIBLE);
		lsSurprise.addFooterView(mySurpriseFooter);
		ensureSurpriseList();
	}
	private void ensureHeader(){
		((TextView) findViewById(R.id.tvSurpriseName)).setText(R.string.near_surprise);
	}
	@SuppressWarnings("unchecked")
	private void ensureSurpriseList(){
		lsb=(List<SurpriseBean>) getIntent().getSerializableExtra("data");
		bindNearSurprise();
		// Unlike the own-surprise list, an empty result keeps the list visible and shows the
		// no-surprise text in the footer.
		if(lsb.size()==0){
			ensureSurpriseFooter(getString(R.string.no_surprise),View.INVISIBLE);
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
	
	private void bindNearSurprise(){
		SurpriseAdapter sa = new SurpriseAdapter(this, lsb);
		lsSurprise.setAdapter(sa);
	}
	
	private void ensureSurpriseFooter(String content,int visibility){
		// Inflated once; later calls only set the progress bar visibility and the text.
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
			Bundle bundle = new Bundle();
			// A null item, as for the footer row, opens nothing.
			SurpriseBean sb=(SurpriseBean) parent.getAdapter().getItem(position);
			if (sb != null) {
				bundle.putString("id", sb.getCafeId());
				bundle.putString("name", sb.getCafeName());
				// The Bundle travels under the "PeopleBean" extra key with a "From" marker of
				// "NearSurpriseList".
				bundle.putString("From","NearSurpriseList");
				// The action and the msdata scheme are matched against intent filters, so the
				// target is whichever activity declares them.
				Intent intent = new Intent("android.intent.action.Cafe");
				intent.putExtra("PeopleBean", bundle);
				intent.setData(Uri.parse("msdata://" + "Cafe"));
				factory.startActivity(intent);
			}
		}
	};
}
