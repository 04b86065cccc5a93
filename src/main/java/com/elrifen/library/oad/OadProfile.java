/*
 * Runs a TI OAD firmware update over GATT through one shared profile. connect stores the lock and
 * a listener that must also be an OadUpdater, which the notification handlers drive.
 * onServiceFound caches the image identify, block and control characteristics and queues their
 * notification enables, and onServicesReady then reports a normal connection or update mode. Each
 * notification is checked against updater.step, fills in the block fields of the updater's
 * OadImage and advances the step with nextStep; the lock's key report, sent in answer to
 * authenticate, completes the callback. onDisconnected2 clears all per-connection state.
 */
package com.elrifen.library.oad;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.smartlock.model.RetOAD;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.ble.BaseGattCallback;
import com.elrifen.library.lock.LockConnectionListener;
import com.elrifen.library.lock.LockDevice;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.lock.SessionKeys;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

import java.util.UUID;

/**
 * Implementation details of TI's OAD
 */
public final class OadProfile extends BaseGattCallback {
	/**
	 * Volatile, so the unlocked null check in getInstance sees either null or a fully built
	 * profile.
	 */
	public static volatile OadProfile instance;

	public static OadProfile getInstance() {
		if (instance == null) {
			// The second null test under the class lock stops two threads that both saw null from
			// each creating a profile.
			synchronized (OadProfile.class) {
				if (instance == null)
					instance = new OadProfile();
			}
		}
		return instance;
	}

	public LockDevice connection;
	public LockConnectionListener listener;
	/**
	 * Holds the same object as listener; the handlers cast it to OadUpdater, so the listener
	 * passed to connect must be one.
	 */
	public OadStateHandler oadHandler;
	public SessionKeys cryptoHelper;
	/**
	 * Set when a characteristic is missing or a notification enable fails, read by
	 * onServicesReady, and reset to false on disconnect.
	 */
	public boolean servicesInvalid;
	/**
	 * These stay null until the OAD service is found and after a disconnect. writeBlock,
	 * writeControl and writeImageIdentify use them without a null check.
	 */
	public BluetoothGattCharacteristic imageIdentifyChar;
	public BluetoothGattCharacteristic blockChar;
	public BluetoothGattCharacteristic controlChar;
	/**
	 * Completed at most once per key report: onSucc if the session key matches, onFail otherwise.
	 */
	public AlfredCallback<Void, AlfredError> callback;

	public OadProfile() {
		// The same SessionKeys object is cleared by authenticate and on every disconnect.
		cryptoHelper = SessionKeys.getInstance();
	}

	/**
	 * Any missing OAD characteristic or failed notification enable sets servicesInvalid and
	 * returns at once. Later characteristics then stay null, and onServicesReady disconnects.
	 */
	@Override
	public final void onServiceFound(BluetoothGattService service) {
		boolean result;
		String uuidStr = service.getUuid().toString();
		switch (uuidStr) {
			case "f000ffc0-0451-4000-b000-000000000000":
				imageIdentifyChar = service.getCharacteristic(UUID.fromString("f000ffc1-0451-4000-b000-000000000000"));
				if (imageIdentifyChar == null) {
					error("SERVICE_UUID_TI_OAD missing characteristic %s!", "f000ffc1-0451-4000-b000-000000000000");
					servicesInvalid = true;
					return;
				}
				// This only routes notifications locally; the device starts sending them once the
				// CCC descriptor below is written with ENABLE_NOTIFICATION_VALUE.
				result = gatt.setCharacteristicNotification(imageIdentifyChar, true);
				if (!result) {
					error("enable notification CHARACTERISTIC_UUID_TI_OAD_IMAGE_IDENTIFY failed!");
					servicesInvalid = true;
					return;
				}
				// If the Client Characteristic Configuration descriptor is absent, no enable is
				// queued and no error is raised.
				BluetoothGattDescriptor descriptor = imageIdentifyChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
				if (descriptor != null) {
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					enqueueDescriptor(descriptor);
				}

				// The block characteristic is only written to, so no notification is enabled for
				// it.
				blockChar = service.getCharacteristic(UUID.fromString("f000ffc2-0451-4000-b000-000000000000"));
				if (blockChar == null) {
					error("SERVICE_UUID_TI_OAD missing characteristic %s!", "f000ffc2-0451-4000-b000-000000000000");
					servicesInvalid = true;
					return;
				}

				controlChar = service.getCharacteristic(UUID.fromString("f000ffc5-0451-4000-b000-000000000000"));
				if (controlChar == null) {
					error("SERVICE_UUID_TI_OAD missing characteristic %s!", "f000ffc5-0451-4000-b000-000000000000");
					servicesInvalid = true;
					return;
				}
				result = gatt.setCharacteristicNotification(controlChar, true);
				if (!result) {
					error("enable notification CHARACTERISTIC_UUID_TI_OAD_CONTROL failed!");
					servicesInvalid = true;
					return;
				}
				descriptor = controlChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
				if (descriptor != null) {
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					enqueueDescriptor(descriptor);
				}
				break;
			// Finding this service is treated as a failed reset: the services are marked invalid,
			// so onServicesReady disconnects.
			case "f000ffd0-0451-4000-b000-000000000000":
				error("OAD Reset failed!");
				servicesInvalid = true;
				break;
			default:
				break;
		}
	}

	@Override
	public final void handleCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		byte[] value;
		String uuidStr = characteristic.getUuid().toString();
		switch (uuidStr) {
			case "0000ffe4-0000-1000-8000-00805f9b34fb":
				value = characteristic.getValue();
				// A key report is at least 20 bytes with type 0x08 at index 3; bytes 4 to 19 hold
				// the 16-byte session key.
				if (value != null && value.length >= 20 && value[3] == (byte) 0x08) {
					trace("Recive encryption key report");
					// The ack echoes byte 1 of the report and goes out before the key is checked,
					// so it is sent whatever the result.
					byte[] ack = LockFrameUtils.buildAckFrame(value[1]);
					transferCharacteristic("0000ffe9-0000-1000-8000-00805f9b34fb", ack);

					byte[] sessionKey = new byte[16];
					System.arraycopy(value, 4, sessionKey, 0, 16);
					boolean isEquals = cryptoHelper.verifySessionKey(sessionKey);
					if (isEquals) {
						if (callback != null) {
							callback.onSucc(null);
						}
					} else {
						if (callback != null) {
							callback.onFail(AlfredError.INTERNAL_ERROR);
						}
					}
				}
				break;
			case "f000ffc1-0451-4000-b000-000000000000":
				if (oadHandler != null) {
					value = characteristic.getValue();
					if (value == null || value.length < 1) {
						break;
					}
					OadUpdater updater = (OadUpdater) oadHandler;
					// Byte 0 is the status. Any status but success ends the update through
					// postError, whatever the current step.
					RetOAD ret = RetOAD.valueFrom(value[0]);
					if (ret != RetOAD.OAD_SUCCESS) {
						updater.postError(ret.toDescription());
						break;
					}
					int step = updater.step;
					// Only step 5, the wait after the identify write, advances here; in any other
					// step the notification is just logged.
					if (step == 5) {
						updater.LOGI("# Step5. Image identify notification");
						updater.nextStep();
						break;
					}
					updater.LOGI("Now is Step%d, image identify notification should not enter into this branch!!", step);
				}
				break;
			case "f000ffc5-0451-4000-b000-000000000000":
				if (oadHandler != null) {
					value = characteristic.getValue();
					if (value == null || value.length < 1) {
						break;
					}
					OadUpdater updater = (OadUpdater) oadHandler;
					byte command = value[0];
					// Command 1 reports the block size, 4 the result of enabling the new image,
					// and 18 a block request or the end of the download.
					if (command == 1) {
						// block size report
						int step = updater.step;
						if (step == 4) {
							updater.LOGI("# Check block size notification");
							if (value.length < 3) {
								updater.LOGW("# Block size notification too short, skip!");
								break;
							}
							byte[] sizeBytes = new byte[2];
							System.arraycopy(value, 1, sizeBytes, 0, 2);
							// Bytes 1 and 2 go through bytesToShort and are masked, so the size is
							// read unsigned from 0 to 65535.
							int reportedSize = CommonUtils.bytesToShort(sizeBytes) & 0xFFFF;
							// each block carries a 4 byte block number before the payload
							if (reportedSize <= 4) {
								updater.LOGE("# Invalid block size %d!", reportedSize);
								break;
							}
							OadImage oadImage = updater.image;
							oadImage.blockSize = reportedSize;
							int payloadSize = oadImage.blockSize - 4;
							// Ceiling division. For a 1000-byte image and a block size of 244, the
							// payload is 240, 1000 / 240 = 4 with 40 left over, so there are 5
							// blocks and the last carries 40 bytes.
							oadImage.blockCount = oadImage.image.length / payloadSize;
							if (oadImage.image.length % payloadSize != 0) {
								oadImage.blockCount++;
							}
							updater.LOGI("# We got block size %dbytes, split %dparts", updater.image.blockSize,
									updater.image.blockCount);
							updater.nextStep();
						} else {
							updater.LOGW("Now is Step%d, get block size notification should not enter into this branch!!",
									step);
						}
					} else if ((command == 4 || command == 18) && value.length < 2) {
						updater.LOGW("Notification of command 0x%02X too short, skip!", command);
					} else if (command == 4) {
						// enable new image report
						RetOAD ret = RetOAD.valueFrom(value[1]);
						if (ret == RetOAD.OAD_SUCCESS) {
							int step = updater.step;
							// Success in step 8 only logs and calls no nextStep.
							if (step == 8) {
								updater.LOGI("# Enable new image notification success");
								updater.LOGI("# Waiting device reboot ...");
							} else {
								updater.LOGW("Now is Step%d, enable new image notification should not enter into this branch!!",
										step);
							}
						} else {
							updater.LOGE("# Enable new image notification failed!(0x%02X)", ret.toCode());
							updater.postError(ret.toDescription());
						}
					} else if (command == 18) {
						// block request report
						RetOAD ret = RetOAD.valueFrom(value[1]);
						switch (ret) {
							case OAD_SUCCESS: {
								if (value.length < 6) {
									updater.LOGW("# Block request notification too short, skip!");
									break;
								}
								byte[] blockBytes = new byte[4];
								System.arraycopy(value, 2, blockBytes, 0, 4);
								// Bytes 2 to 5 go through bytesToInt and give the number of the
								// block the device wants next.
								int requestedBlock = CommonUtils.bytesToInt(blockBytes);
								int step = updater.step;
								// The first request, in step 6, sets blockNum, starts the transfer
								// timer and, if updating, posts a DelayedTaskRunner before moving
								// on to step 7.
								if (step == 6) {
									updater.LOGI("# Start OAD progress notification success");
									updater.image.blockNum = requestedBlock;
									updater.LOGI("# Sending block start!");
									updater.blockStartTime = SystemClock.elapsedRealtime();
									if (updater.updating) {
										TaskBase.postTask(new DelayedTaskRunner(updater));
									}
									updater.nextStep();
								} else if (step == 7) {
									OadImage oadImage = updater.image;
									// Requests at or below blockNum are dropped as already sent.
									// With blockNum at 10, a request for 10 is skipped, while a
									// request for 11 sets blockNum to 11 and posts sendBlockTask.
									if (requestedBlock <= oadImage.blockNum) {
										updater.LOGW("# The requested block No.%d has been sent, skip!", requestedBlock);
									} else {
										oadImage.blockNum = requestedBlock;
										TaskBase.postTask(updater.sendBlockTask);
									}
								} else {
									updater.LOGW("Now is Step%d, sending block notification should not enter into this branch!!",
											step);
								}
								break;
							}
							case OAD_DL_COMPLETE: {
								int step = updater.step;
								if (step == 7) {
									updater.LOGI("# Sending block notification completed");
									// Integer division truncates: 95400 ms logs as 95 seconds.
									updater.LOGI("# Sending block taken %d seconds",
											(SystemClock.elapsedRealtime() - updater.blockStartTime) / 1000L);
									updater.blockStartTime = 0L;
									updater.blockRetries = 0;
									if (updater.stackUpdate != null) {
										updater.LOGI("# We are in stack update mode");
										// always ends with a NullPointerException
										throw null;
									}
									updater.nextStep();
								} else {
									updater.LOGW("Now is Step%d, block write notification should not enter into this branch!!",
											step);
								}
								break;
							}
							// Any other status ends the update through postError.
							default:
								updater.LOGE("# Sending block notification failed!(0x%02X)", ret.toCode());
								updater.postError(ret.toDescription());
								break;
						}
					} else {
						updater.LOGW("Unsupported command 0x%02X, skip!", command);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Read and write results are not checked here, so a failed block write is not noticed by this
	 * profile.
	 */
	@Override
	public final void handleCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
	}

	@Override
	public final void handleCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
	}

	@Override
	public final void onServicesReady() {
		if (servicesInvalid) {
			error("Illegal Bluetooth services!");
			disconnect();
		} else {
			// && binds tighter than ||. The lock is assumed when disconnected, or when both base
			// characteristics are present; a connected device lacking either is reported in update
			// mode.
			boolean hasLock = !isConnected() || writeCharacteristic != null && notifyCharacteristic != null;
			if (!hasLock) {
				if (listener != null)
					listener.onConnectedUpdateMode(connection);
			} else {
				if (listener != null)
					listener.onConnected(connection);
			}
		}
	}

	@Override
	public final void onDisconnected2() {
		// The state is cleared before the listener hears of the disconnect, and connection is
		// nulled last so the listener still receives it.
		controlChar = null;
		blockChar = null;
		imageIdentifyChar = null;
		servicesInvalid = false;
		cryptoHelper.clear();
		callback = null;
		oadHandler = null;
		if (listener != null) {
			listener.onDisconnected(connection);
			listener = null;
		}
		connection = null;
	}

	@Override
	public final boolean transferCharacteristic(String uuid, byte[] value) {
		boolean success;
		switch (uuid) {
			case "f000ffc5-0451-4000-b000-000000000000":
				if (controlChar == null) {
					error("\"%s\" was not properly initialized!", uuid);
					return false;
				} else {
					controlChar.setValue(value);
					success = gatt.writeCharacteristic(controlChar);
					trace("Write to \"%s\" %s", uuid, !success ? "failed!" : "success");
					return success;
				}
			case "f000ffc2-0451-4000-b000-000000000000":
				if (blockChar == null) {
					error("\"%s\" was not properly initialized!", uuid);
					return false;
				} else {
					blockChar.setValue(value);
					return gatt.writeCharacteristic(blockChar);
				}
			case "f000ffc1-0451-4000-b000-000000000000":
				if (imageIdentifyChar == null) {
					error("\"%s\" was not properly initialized!", uuid);
					return false;
				} else {
					imageIdentifyChar.setValue(value);
					success = gatt.writeCharacteristic(imageIdentifyChar);
					trace("Write to \"%s\" %s", uuid, !success ? "failed!" : "success");
					return success;
				}
			default:
				return super.transferCharacteristic(uuid, value);
		}
	}

	public final void setCallback(AlfredCallback<Void, AlfredError> callback) {
		this.callback = callback;
	}

	public final void setListener(LockConnectionListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener is also the update's step handler. A connection that can't be started is
	 * reported to it at once.
	 */
	public final void connect(LockDevice lock, LockConnectionListener listener) {
		connection = lock;
		this.listener = listener;
		// The cast throws ClassCastException when the listener does not implement OadStateHandler.
		oadHandler = (OadStateHandler) listener;
		// If the connection can't be created, only onConnectFailed is called, and connection,
		// listener and oadHandler keep the values just set.
		if (!connect(lock.getBluetoothDevice(), null)) {
			listener.onConnectFailed(lock, AlfredError.CONNECTION_CREATE_FAILED);
		}
	}

	/**
	 * Sends the lock's auth request (command 0x01, the system ID zero-padded to 16 bytes) under
	 * keys password1 + password2. The lock answers with its 0x08 key report.
	 */
	public final void authenticate() {
		// Keys from an earlier session are cleared before password1 and password2 are loaded for
		// this one.
		cryptoHelper.clear();
		cryptoHelper.setKeyA(connection.password1);
		cryptoHelper.setKeyB(connection.password2);
		byte[] frame = LockFrameUtils.buildRequestFrame((byte) 1, connection.systemId);
		frame[1] = 1;
		transferCharacteristic("0000ffe9-0000-1000-8000-00805f9b34fb", frame);
	}

	/**
	 * The result of writeCharacteristic is dropped, and a call made before the OAD service is
	 * found throws NullPointerException.
	 */
	public final void writeBlock(byte[] data) {
		blockChar.setValue(data);
		gatt.writeCharacteristic(blockChar);
	}

	public final void writeControl(byte[] value) {
		controlChar.setValue(value);
		gatt.writeCharacteristic(controlChar);
	}

	public final void writeImageIdentify(byte[] data) {
		imageIdentifyChar.setValue(data);
		gatt.writeCharacteristic(imageIdentifyChar);
	}

	@Override
	public final void onMtuReady() {
		// A ready MTU advances the update by one step. Without a registered update handler it is
		// ignored.
		if (oadHandler != null) {
			((OadUpdater) oadHandler).nextStep();
		}
	}
}
