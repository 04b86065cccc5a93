/*
 * A Runnable that hands one Progress to the owner's callback; owner.callback is read when run
 * executes, not when the runnable is posted.
 */
package com.elrifen.library.convert;

import com.elrifen.library.core.net.okgo.model.Progress;

public final class ProgressNotifier implements Runnable {
    public final FileConverter owner;
    public final Progress progress;

    public ProgressNotifier(FileConverter owner, Progress progress) {
        this.owner = owner;
        this.progress = progress;
    }

    @Override
    public final void run() {
        owner.callback.downloadProgress(progress);
    }
}
