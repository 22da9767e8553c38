/*
 * Displays a user's medals in a grid, built from an XML string passed in the launching intent,
 * with a placeholder message while nothing is shown. The intent must carry extras, since
 * getExtras() is dereferenced directly. It also needs userName and, when the parsed list is empty,
 * a non-null From value. Tapping a medal opens a dialog with its name and description.
 */
package com.teldelio.meishidr.medal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.selvarix.meishitai.R;

import common.framework.tabhost.child.AbstractGridActivity;

import java.util.ArrayList;
import java.util.List;

public class MedalsActivity extends AbstractGridActivity {
	private String userName = null;
	private String medalsXmlString = null;
	private String from = null;
	private List<Medal> medals = new ArrayList<Medal>();
	private MedalsAdapter adapter = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		medalsXmlString = getIntent().getExtras().getString("medalsXmlString");
		userName = getIntent().getExtras().getString("userName");
		from = getIntent().getExtras().getString("From");
		setContentView(R.layout.medals_activity);
		
		ensureHeader();
		refreshItemList();
	}

	void ensureHeader() {

		TextView text = (TextView) findViewById(R.id.title);
		text.setText(String.format(getString(R.string.medal_title), userName));
	}

	void refreshItemList() {
		ProgressBar empty_processbar = (ProgressBar) findViewById(R.id.empty_processbar);
		TextView empty_textview = (TextView) findViewById(R.id.empty_textview);
		empty_textview.setText(R.string.loading_data);
		// A null or empty string is treated as a failed download, and no parsing is attempted.
		if (medalsXmlString == null || medalsXmlString.equals("")) {
			empty_processbar.setVisibility(View.GONE);
			empty_textview.setText(R.string.error_net);
		} else {
			medals = ReturnXmlReader.medalXmlReader(medalsXmlString);
			if (medals.size() <= 0) {
				empty_processbar.setVisibility(View.GONE);
				// When From is main, ignoring case, the message is filled with the you string
				// instead of the user name.
				if(from.equalsIgnoreCase("main")){
					empty_textview.setText(String.format(getString(R.string.medal_nomedal), getString(R.string.you)));
				}else {
					empty_textview.setText(String.format(getString(R.string.medal_nomedal), userName));
				}
			}
		}
		// Runs on every path, so the grid always gets an adapter, which is empty when loading
		// failed or no medals were found.
		ensureGridView();
	}

	void ensureGridView() {
		adapter = new MedalsAdapter(this, medals, getGridView());
		getGridView().setAdapter(adapter);
		getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				MobclickAgent.onEvent(MedalsActivity.this, "medal", "click");
				// The position indexes the same list the adapter was built on, so the tapped cell
				// and the dialog match.
				Medal medal = medals.get(position);
				String name = medal.getName();
				String description = medal.getDescription();
				new AlertDialog.Builder(MedalsActivity.this)
						.setTitle(name)
						.setMessage(description)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// 确定事件
									}
								}).show();
			}
		});
	}
}
