/*
 * Callback pair for a lock command that receives the command byte together with either the reply
 * bytes or an error.
 */
package com.elrifen.library.lock;

import com.elrifen.library.model.AlfredError;

public interface ResultListener {

	void onSuccess(byte command, byte[] bytes);

	void onError(byte command, AlfredError error);
	
}
