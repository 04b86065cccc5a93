// Stand-in for Microsoft App Center's start call: logs the services it was asked to start.
package appcenter;

import android.app.Application;
import android.util.Log;

public final class AppCenterStarter {
    private AppCenterStarter() {
    }

    public static void start(Application application, String appSecret, Class<?>... services) {
        for (Class<?> service : services) {
            Log.i("AppCenter", "start " + service.getSimpleName());
        }
    }
}
