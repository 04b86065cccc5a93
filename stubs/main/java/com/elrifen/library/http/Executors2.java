// Stand-in for the OkGo HTTP library's global settings (application, client, cache and retry) and
// its main-thread handler.
package com.elrifen.library.http;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.elrifen.library.core.net.okgo.cache.CacheMode;

import okhttp3.OkHttpClient;

public class Executors2 {
    public Application application;
    public OkHttpClient okHttpClient;
    public CacheMode cacheMode;
    public long cacheTime;
    public int retryCount;

    public static class Holder {
        public static final Executors2 instance = new Executors2();
    }

    public static class MainThread {
        public static final MainThread instance = new MainThread();
        public final Handler handler = new Handler(Looper.getMainLooper());
    }
}
