/*
 * Immutable holder that pairs a device id with its connection listener and its lock listener; each
 * field is set once in the constructor.
 */
package com.elrifen.library.lock;

public final class DeviceContext {

	public final String deviceId;
	public final LockConnectionListener channel;
	public final LockListener listener;

	public DeviceContext(String deviceId, LockConnectionListener channel, LockListener listener) {
		this.deviceId = deviceId;
		this.channel = channel;
		this.listener = listener;
	}
}
