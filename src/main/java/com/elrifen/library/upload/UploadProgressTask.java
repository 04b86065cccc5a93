/*
 * Delivers an upload progress update to the request's callback when it runs.
 */
package com.elrifen.library.upload;

import com.elrifen.library.callback3.Callback;
import com.elrifen.library.core.net.okgo.model.Progress;
import com.elrifen.library.core.net.okgo.request.base.Request;

public final class UploadProgressTask implements Runnable {
    public final Request request;
    public final Progress progress;

    public UploadProgressTask(Request request, Progress progress) {
        this.request = request;
        this.progress = progress;
    }

    @Override
    public final void run() {
        // The callback is read at run time, so a callback set or cleared after construction is the
        // one used; null skips the update.
        Callback callback = request.callback;
        if (callback != null) {
            callback.uploadProgress(progress);
        }
    }
}
