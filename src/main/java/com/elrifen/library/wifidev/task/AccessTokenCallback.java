/*
 * Handles the cloud reply to an access-token request for an ApConnectionProcess. On failure it
 * logs and reports REQUEST_FAILED for REQUEST_ACCESS_TOKEN; on success it stores the token on the
 * device and posts the device's accessTokenCallback task with the token as its single parameter.
 */
package com.elrifen.library.wifidev.task;

import com.elrifen.library.business.wifidev.ApConnectionProcess;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.core.net.model.TripartiteBindResponse;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.RequestCommand;

public final class AccessTokenCallback extends ApiCallback {
	
	public final ApConnectionProcess device;
	
	public AccessTokenCallback(ApConnectionProcess device) {
		this.device = device;
	}
	
	@Override
	public final void onFail(Object error) {
		CloudError cloudError = (CloudError)error;
		this.device.error("### Fetch access token failed!!!");
		this.device.reportCommandError(RequestCommand.REQUEST_ACCESS_TOKEN, AlfredError.REQUEST_FAILED);
	}
	
	@Override
	public final void onSucc(Object value) {
		TripartiteBindResponse response = (TripartiteBindResponse)value;
		this.device.trace("### We got access token %s", response.getToken());
		
		/** 这里还算简单，直接支取access token */
		device.accessToken = response.getToken();
		
		// The parameter is read back from the device field just written, so the posted task
		// receives exactly the stored token.
		final String[] params = new String[]{device.accessToken};
		TaskBase.postTask(device.accessTokenCallback, params);
	}
}
