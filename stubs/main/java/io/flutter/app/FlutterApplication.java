// Stand-in for the Flutter engine's FlutterApplication: a plain android.app.Application.
package io.flutter.app;

public class FlutterApplication extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
