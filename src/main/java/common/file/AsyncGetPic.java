/*
 * Declares a static bitmap lookup by url that returns null for any argument.
 */
package common.file;

import android.graphics.Bitmap;

public class AsyncGetPic {

	public static Bitmap getPic(String urlPic) {
		return null;
	}

}
