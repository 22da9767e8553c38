package host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** 让平台自己的 TabActivity 代码运行。 */
@Implements(TabActivity.class)
public class PlainTabActivity extends ShadowActivity {
}
