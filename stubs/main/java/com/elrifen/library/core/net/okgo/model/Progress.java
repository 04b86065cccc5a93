// Stand-in for the OkGo HTTP library's transfer progress: counts bytes and reports at most every
// 300 ms, and once at the end.
package com.elrifen.library.core.net.okgo.model;

import android.os.SystemClock;

import java.io.Serializable;

public class Progress implements Serializable {
    public static final int NONE = 0;
    public static final int WAITING = 1;
    public static final int LOADING = 2;
    public static final int PAUSE = 3;
    public static final int ERROR = 4;
    public static final int FINISH = 5;

    public String tag;
    public String url;
    public String filePath;
    public String fileName;
    public float fraction;
    public long totalSize;
    public long currentSize;
    public int status;
    private transient long lastRefreshTime;

    /**
     * No transfer speed is worked out here, while OkGo's changeProgress also updates the progress
     * speed at each refresh.
     */
    public static Progress changeProgress(Progress progress, long writeSize, Action action) {
        progress.currentSize += writeSize;
        long now = SystemClock.elapsedRealtime();
        boolean done = progress.totalSize > 0 && progress.currentSize >= progress.totalSize;
        if (now - progress.lastRefreshTime >= 300 || done) {
            progress.fraction = progress.totalSize > 0 ? progress.currentSize * 1.0f / progress.totalSize : 0;
            progress.lastRefreshTime = now;
            action.call(progress);
        }
        return progress;
    }

    public interface Action {
        void call(Progress progress);
    }
}
