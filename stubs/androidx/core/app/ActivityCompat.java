// Stand-in for androidx.core's ActivityCompat, which the registries here don't serve: only the
// member SmartCol calls, handed on to the framework.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
