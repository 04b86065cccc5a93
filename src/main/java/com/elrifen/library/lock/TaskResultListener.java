/*
 * Result callback for a task that takes either an error or the raw reply bytes, without the
 * command byte.
 */
package com.elrifen.library.lock;

import com.elrifen.library.model.AlfredError;

public interface TaskResultListener {
	void onError(AlfredError error);
	void onSuccess(byte[] bytes);
}
