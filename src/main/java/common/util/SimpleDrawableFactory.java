/*
 * Keeps the header drawable in a static field, loading it on first request. clearHeader drops the
 * cached instance and asks the VM to collect garbage, so the next getHeader call reloads it.
 */
package common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.selvarix.meishitai.R;

public class SimpleDrawableFactory {
	static private Drawable header =null; 

	private SimpleDrawableFactory() {}
	
	static public Drawable getHeader(Context context) {
		if(header == null) {
			header = context.getResources().getDrawable(R.drawable.header);
		}
		return header;
	}
	
	static public void clearHeader() {
			header = null;
			System.gc();
	}
}
