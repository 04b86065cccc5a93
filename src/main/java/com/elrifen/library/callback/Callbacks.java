package com.elrifen.library.callback;

public interface Callbacks{
    /**
     * Progress, success and failure notifications of a firmware update.
     */
    interface LifecycleListener{

        void onProgress();

        void onSuccess();

        void onFailure();
    }

}
