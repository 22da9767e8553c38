/*
 * Loads the header drawable on first request and keeps it in a static field, so later callers
 * share that instance until clearHeader drops it.
 */
package common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.selvarix.meishitai.R;

public class DrawableFactory {
	static private Drawable bmHeader = null;

	static public Drawable getHeader(Context context) {
		if(bmHeader == null) {
			bmHeader = context.getResources().getDrawable(R.drawable.header);
		}
		return bmHeader;
	}
	
	static public void clearHeader() {
		if(bmHeader != null) {
			bmHeader = null;
		}
	}
}
