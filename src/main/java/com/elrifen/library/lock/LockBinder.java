/*
 * Registers a BLE door lock. register() validates the device and master code, then queues a
 * pairing step through the inherited flow. The outcome reaches the listener either as a binder
 * device of type DOOR_LOCK with its access data, or as an error.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.ILockBinder;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredBinderDevice;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockAccessData;
import com.elrifen.library.model.DeviceType;

public final class LockBinder extends PairingFlow implements ILockBinder {

	public ILockBinder.IListener listener;

	public LockBinder(AlfredBleDevice bleDevice, ILockBinder.IListener listener) {
		super(bleDevice);
		this.listener = listener;
	}

	@Override
	public void register(String masterCode) {
		if (bleDevice == null) {
			if (listener != null) {
				listener.onRegisterError(null, AlfredError.ILLEGAL_DEVICE);
			}
			return;
		}
		if (!bleDevice.isPairable()) {
			if (listener != null)
				listener.onRegisterError(bleDevice.getDeviceID(), AlfredError.PAIRED_BY_OTHERS);
			return;
		}
		if (TextUtils.isEmpty(masterCode)) {
			if (listener != null)
				listener.onRegisterError(bleDevice.getDeviceID(),
						AlfredError.INCORRECT_MASTERCODE);
			return;
		}
		AlfredError error = checkConnection(bleDevice.getDeviceID(), false);
		if (error != AlfredError.NONE_ERROR) {
			if (listener != null)
				listener.onRegisterError(bleDevice.getDeviceID(), error);
			return;
		}
		// A fresh access-data object becomes the pending result, and the master code is the only
		// parameter passed to the start step.
		start(startCallback, new AlfredLockAccessData(),
				new AlfredCallback<AlfredLockAccessData, AlfredError>() {

					@Override
					public void onSucc(AlfredLockAccessData t) {
						if (listener != null)
							listener.onRegisterSuccess(new AlfredBinderDevice(bleDevice
									.getDeviceID(), DeviceType.DOOR_LOCK), t);
					}

					@Override
					public void onFail(AlfredError error) {
						if (listener != null)
							listener.onRegisterError(bleDevice.getDeviceID(), error);
					}

				}, masterCode);
		// execute() runs the step queued by start(); without this call nothing happens.
		execute();
	}

}
