package common.framework.tabhost.child;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.selvarix.meishitai.R;

import common.framework.activity.stat.StatGalleryActivity;
import common.framework.tabhost.HistoricalTabContentFactory;
import common.framework.tabhost.Register;

/**
*
* 类功能描述： GalleryActivity基类，作用同AbstractActivity
*/
public class AbstractGalleryActivity extends StatGalleryActivity {
	protected HistoricalTabContentFactory factory;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Takes the same shared "TAB" factory as AbstractActivity. It may be null, and onStart
		// checks for that.
		factory = (HistoricalTabContentFactory)Register.getInstance().get("TAB");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		boolean hasHistory = factory == null ? false : 
			factory.hasHistory();
		if(hasHistory){
			// The back button appears only when the factory has history and the layout has
			// R.id.back. A click returns to the previous tab content.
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
		// With a factory registered, the back key is passed to it, whose result is returned as is.
		// Without one, and for all other keys, the gallery base class handles it.
		if(keyCode == KeyEvent.KEYCODE_BACK && factory != null)
			return factory.onKeyDown(keyCode, event);
		else
			return super.onKeyDown(keyCode, event);
	}
}
