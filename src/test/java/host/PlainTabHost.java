package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** 让平台自己的 TabHost 代码运行（替换 Robolectric 的假实现）。 */
@Implements(TabHost.class)
public class PlainTabHost extends ShadowViewGroup {
}
