// Stand-in for androidx.core's NotificationManagerCompat, which the registries here don't serve:
// only the member SmartCol calls, read from the framework's secure setting.
package androidx.core.app;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

public class NotificationManagerCompat {
    public static Set<String> getEnabledListenerPackages(Context context) {
        Set<String> packages = new HashSet<String>();
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners != null) {
            for (String listener : listeners.split(":")) {
                ComponentName component = ComponentName.unflattenFromString(listener);
                if (component != null) {
                    packages.add(component.getPackageName());
                }
            }
        }
        return packages;
    }
}
