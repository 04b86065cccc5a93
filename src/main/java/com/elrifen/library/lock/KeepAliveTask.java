package com.elrifen.library.lock;

import java.util.TimerTask;

/**
 * Keep-alive tick. It skips a tick while the transport is busy; otherwise it sends with a 5000 ms
 * timeout and no callback.
 */
public final class KeepAliveTask extends TimerTask {

	public final LockCommander owner;

	public KeepAliveTask(LockCommander owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.transport.isBusy()) {
			return;
		}
		// command 0xAA
		byte[] frame = RequestFrameBuilder.buildRequestFrame2((byte) -86, owner.disabledValue);
		owner.transport.sendFrame((byte) -86, frame, 5000, null);
	}
}
