// Stand-in for Microsoft App Center's start call: logs the services it was asked to start.
package com.microsoft.appcenter;

import android.app.Application;
import android.util.Log;

public final class AppCenter {
    private AppCenter() {
    }

    public static void start(Application application, String appSecret, Class<?>... services) {
        for (Class<?> service : services) {
            Log.i("AppCenter", "start " + service.getSimpleName());
        }
    }
}
