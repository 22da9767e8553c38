package common.framework.tabhost.child;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.selvarix.meishitai.R;

import common.framework.activity.stat.StatActivity;
import common.framework.tabhost.HistoricalTabContentFactory;
import common.framework.tabhost.Register;

/**
*
* 类功能描述： Activity基类。如果Activity加入到tab control中，它必须是该类或者该类子类的对象
*/
public class AbstractActivity extends StatActivity {
	protected HistoricalTabContentFactory factory;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looks up the shared tab factory registered under "TAB". It may be null, and onStart
		// checks for that.
		factory = (HistoricalTabContentFactory)Register.getInstance().get("TAB");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		boolean hasHistory = factory == null ? false : 
			factory.hasHistory();
		if(hasHistory){
			// The back view is shown only when the factory has history and this layout contains
			// R.id.back. Otherwise the layout's own visibility stays.
			View v = findViewById(R.id.back);
			if(v != null) {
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
		// With a factory registered, the back key goes wholly to it, and its return value decides
		// whether the event is consumed. Without one, and for other keys, the normal path runs.
		if(keyCode == KeyEvent.KEYCODE_BACK && factory != null)
			return factory.onKeyDown(keyCode, event);
		else
			return super.onKeyDown(keyCode, event);
	}
}
