/*
 * On process start, runs the base onCreate first, then starts Flutter initialization, and then
 * starts App Center with the Analytics module enabled for this application.
 */
package com.example.flutterapp;

import com.microsoft.appcenter.AppCenter;

import com.microsoft.appcenter.analytics.Analytics;

import io.flutter.app.FlutterApplication;
import io.flutter.view.FlutterMain;

public final class Application extends FlutterApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        FlutterMain.startInitialization(this);

        initAppCenter();
    }

    private final void initAppCenter() {
        // Microsoft App Center
        AppCenter.start(this, "<APP_CENTER_APP_SECRET>", Analytics.class);
    }
}
