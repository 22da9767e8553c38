package common.framework.tabhost.child;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.selvarix.meishitai.R;

import common.framework.activity.stat.StatListActivity;
import common.framework.tabhost.HistoricalTabContentFactory;
import common.framework.tabhost.Register;

/**
 * 
 * 类功能描述： ListActivity基类，作用同AbstractActivity
 */
public class AbstractListActivity extends StatListActivity {
	protected HistoricalTabContentFactory factory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Takes the shared factory registered under "TAB". It may be null, so onStart checks it
		// before asking for history.
		factory = (HistoricalTabContentFactory) Register.getInstance().get(
				"TAB");
	}

	@Override
	protected void onStart() {
		super.onStart();
		boolean hasHistory = factory == null ? false : factory.hasHistory();
		if (hasHistory) {
			// The back view is made visible only with history and an R.id.back view. Its click
			// asks the factory to go back.
			View v = findViewById(R.id.back);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						factory.backToPrevious();
					}
				});
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A registered factory alone handles the back key and decides whether it is consumed.
		// Without one, and for other keys, it falls through to the list base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && factory != null)
			return factory.onKeyDown(keyCode, event);
		else
			return super.onKeyDown(keyCode, event);
	}
}
