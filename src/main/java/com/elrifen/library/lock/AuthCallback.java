/*
 * Completes the authentication step of a connection on the given manager. On success it marks the
 * transport's current connection as connected; on failure it reports that connection to the
 * connection listener and then disconnects.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class AuthCallback implements AlfredCallback<byte[], AlfredError> {

	public final BleConnectionManager owner;

	public AuthCallback(BleConnectionManager owner) {
		this.owner = owner;
	}

	@Override
	public void onFail(AlfredError t) {
		owner.error("Bounded device do authentication failed!");
		owner.connectionListener.onConnectFailed(owner.transport.connection, t);
		owner.disconnect();
	}

	@Override
	public void onSucc(byte[] t) {
		owner.trace("We got password3");
		owner.trace("Bounded device do authentication success finally!");
		// The reply bytes are not inspected, so reaching onSucc is enough to count the device as
		// authenticated.
		owner.onConnected(owner.transport.connection);
	}
	
}
