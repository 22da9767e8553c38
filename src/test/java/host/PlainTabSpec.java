package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** 让平台自己的 TabHost.TabSpec 代码运行。 */
@Implements(TabHost.TabSpec.class)
public class PlainTabSpec {
}
