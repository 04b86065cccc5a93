/*
 * Adapts the generic AlfredCallback onSucc/onFail pair to typed onSuccess/onError methods, casting
 * the failure object to CloudError; both adapter methods are final.
 */
package com.elrifen.library.wifidev.task;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.CloudError;

public abstract class TaskCallback implements AlfredCallback {
    public abstract void onSuccess();
    public abstract void onError(CloudError error);
    
    @Override
	public final void onFail(Object error) {
		this.onError((CloudError)error);
	}

	@Override
	public final void onSucc(Object value) {
		this.onSuccess();
	}
}
