// Stand-in for the Flutter engine's FlutterMain: there is no Dart VM to load here.
package io.flutter.view;

import android.content.Context;

public final class FlutterMain {
    private static volatile boolean initialized;

    private FlutterMain() {
    }

    public static void startInitialization(Context applicationContext) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
