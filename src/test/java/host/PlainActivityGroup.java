package host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** 让平台自己的 ActivityGroup 代码运行。 */
@Implements(ActivityGroup.class)
public class PlainActivityGroup extends ShadowActivity {
}
