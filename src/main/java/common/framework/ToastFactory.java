/*
 * Shows a short toast built from either a text string or a string resource id, in the given
 * context.
 */
package common.framework;

import android.content.Context;
import android.widget.Toast;

public class ToastFactory {
	public static void Toast(String string, Context context){
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
	}
	public static void Toast(int StringId, Context context){
        Toast.makeText(context, StringId, Toast.LENGTH_SHORT).show();
	}	
}
