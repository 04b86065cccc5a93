package com.elrifen.library.lock;

/**
 * A handle that lets a pending task be cancelled.
 */
public interface PendingTask<T> {

	void cancel();

}
