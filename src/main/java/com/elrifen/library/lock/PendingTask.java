package com.elrifen.library.lock;

/**
 * A handle that starts a pending task.
 */
public interface PendingTask<T> {

	void start();

}
