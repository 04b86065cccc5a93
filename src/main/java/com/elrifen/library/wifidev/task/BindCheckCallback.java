/*
 * Handles one reply to a bind-status poll for an ApConfigHandler and decides whether polling
 * continues. A failed request, or any code other than 0 or 7, reposts the handler's checkBindTask
 * after 5000 ms, so polling repeats until a decisive code arrives. Code 0 resets checkBindCount,
 * stores the returned device ID and calls advanceStep, while code 7 interrupts the flow with
 * PAIRED_BY_OTHERS.
 */
package com.elrifen.library.wifidev.task;

import com.elrifen.library.business.wifidev.ApConfigHandler;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.core.net.model.TripartiteBindCheckResponse;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;

public final class BindCheckCallback extends ApiCallback {
	
	public final ApConfigHandler device;
	
	public BindCheckCallback(ApConfigHandler device) {
		this.device = device;
	}
	
	@Override
    public final void onFail(Object error) {
		CloudError cloudError = (CloudError)error;
		
		// checkBindCount is only read here, for the log line; nothing in this class increments it.
		this.device.LOGCache("[No.%d] Request check bind failed! (%s)",
				this.device.checkBindCount, cloudError.getMsg());
		
		/** Operations if bind checking failed */
		this.device.trace("Check bind result after %d seconds ...", 5);
		TaskBase.postTask(5 * 1000L, this.device.checkBindTask);
    }
	
	@Override
	public final void onSucc(Object value) {
		TripartiteBindCheckResponse response = (TripartiteBindCheckResponse)value;
		
		this.device.LOGCache("[No.%d] Request check bind return code %d",
				this.device.checkBindCount, response.getCode());
		
		switch (response.getCode()) {
			case 0:
				/** Device bind successfully */
				this.device.LOGCache("[No.%d] Device is bound successfully!",
						this.device.checkBindCount);
				
				/** Fetch device ID */
				this.device.checkBindCount = 0;
				this.device.deviceId = response.getDeviceID();
				
				/** Setup device information */
				this.device.advanceStep();
				break;
			case 7:
				/** Device was bound by other people */
				this.device.LOGCache("Device was bound by other people!");
				// No retry is posted on this path, so polling ends here.
				this.device.postInterrupt(AlfredError.PAIRED_BY_OTHERS);
				break;
			default:
				/** Operations if bind checking failed */
				this.device.trace("Check bind result after %d seconds ...", 5);
				TaskBase.postTask(5 * 1000L, this.device.checkBindTask);
				break;
		}
	}
}
