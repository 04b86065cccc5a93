/*
 * Timer task that writes a keep-alive frame built from the manager's payload on each run, unless
 * the transport is busy.
 */
package com.elrifen.library.lock;

import java.util.TimerTask;

public final class KeepAliveTask extends TimerTask {

	public final BleConnectionManager owner;

	public KeepAliveTask(BleConnectionManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// A skipped run is not retried; the next scheduled run simply tries again.
		if (owner.transport.isBusy()) {
			return;
		}
		// command 0xAA
		byte[] frame = LockFrameUtils.buildRequestFrame((byte) -86, owner.keepAlivePayload);
		// No listener is passed, so the outcome of this write is not reported back here.
		owner.transport.enqueueWrite((byte) -86, frame, 5000, null);
	}
}
