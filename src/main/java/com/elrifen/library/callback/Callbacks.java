package com.elrifen.library.callback;

public interface Callbacks{
    /**
     * Start, stop and destroy notifications for a component lifecycle.
     */
    interface LifecycleListener{

        void onStart();

        void onStop();

        void onDestroy();
    }

}
