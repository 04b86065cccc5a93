package com.elrifen.library.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.text.TextUtils;

import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.lock.LockCommander2;
import com.elrifen.library.lock.LockCommander2.ConnectionCallback;
import com.elrifen.library.lock.LockConnectionListener;
import com.elrifen.library.lock.LockTaskHolder;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.session.LibraryController;
import com.elrifen.library.strings.StringBuilders;
import com.elrifen.library.util.CommonUtils;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

/**
 * The Gatt call back for handling connection/service callbacks.
 */

public abstract class BaseGattCallback extends TaskBase {
    // The Android BluetoothGatt interface
    public BluetoothGatt gatt;
    // The GattCallback for gatt instance
    public GattCallback  gattCallback = new GattCallback();
    // The GattListener to notify current error
    // connection related issues
    public GattListener  connectCallback;
    // Current remote device
    public BluetoothDevice device;
    // Characteristic for character transmission
    // searching by characteristic uuid value before use
    public BluetoothGattCharacteristic  writeCharacteristic;
    // Current RX
    public BluetoothGattCharacteristic  notifyCharacteristic;
    // Enable Enqueued Notification
    public static final ConcurrentLinkedQueue<BluetoothGattDescriptor>  descriptorQueue = new ConcurrentLinkedQueue<>();
    // Transceiver state
    public int state;


    /**
     * Do call requestMtu, but handle the unsuccessful request
     * @param mtu   The new MTU size
     */
    public final void setMtu(int mtu) {
        // A false result means no onMtuChanged will follow.
        final boolean requestSuccess = gatt.requestMtu(mtu);
        trace("Change MTU to %d %s", mtu, requestSuccess ? "success" : "failed!");

        // onMtuReady is called directly so the caller's flow continues even when the request was
        // not sent.
        if (!requestSuccess) {
            onMtuReady();
        }
    }

    /**
     * Callbacks to gatt events
     */
    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handleConnectionStateChange(status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            trace("onMtuChanged(%d, %d)", mtu, status);
            // onMtuReady runs whatever the status is, so a rejected MTU change still proceeds.
            onMtuReady();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handleServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handleCharacteristicRead(characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handleCharacteristicWrite(characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handleCharacteristicChanged(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handleDescriptorWrite(descriptor, status);
        }
    }

    /**
     * Handle connection state change
     * start discover service on connected
     * close gatt on disconnected
     * @param status    The Connection status
     * @param newState  The new connection state
     */
    public final void handleConnectionStateChange(int status, int newState) {
        trace("onConnectionStateChange(status %d to %d)", status, newState);

        // Other states are only traced.
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                trace("GATT connected");
                // The state stays CONNECTING until every queued descriptor has been written.
                gatt.discoverServices();
                trace("GATT start to discovery services ...");
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                trace("GATT disconnected");
                close();
                break;
        }
    }

    /**
     * Received event: On service discovered
     * checks service UUID and filters GATT service
     * @param gatt      The ble connection instance
     * @param status    The communication result
     */
    public final void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattCharacteristic characteristic;

        trace("onServicesDiscovered(status %d)", status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            error("onServicesDiscovered with unsuccess status!");
            // This disconnects the field gatt; close() then runs from the STATE_DISCONNECTED
            // callback.
            this.gatt.disconnect();
            return;
        }

        for (BluetoothGattService service : gatt.getServices()) {
            trace("# We found GATT Service \"%s\"", service.getUuid().toString());

            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                trace("## With Characteristic \"%s\"", c.getUuid().toString());
            }

            // UUID.toString() gives lowercase text, so the lowercase case labels match.
            switch (service.getUuid().toString()) {
                // Notify service
                case "0000ffe0-0000-1000-8000-00805f9b34fb":
                    characteristic = service.getCharacteristic(
                            UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb"));
                    // Assigned even when null, so a characteristic from an earlier connection is
                    // not kept.
                    notifyCharacteristic = characteristic;
                    if (characteristic == null) {
                        error("ble notify service missing characteristic %s!", "0000ffe4-0000-1000-8000-00805f9b34fb");
                        continue;
                    }

                    // setCharacteristicNotification

                    if (this.gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                        BluetoothGattDescriptor BGdescriptor = notifyCharacteristic.getDescriptor(
                                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        if(BGdescriptor != null) {
                            BGdescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // Queued instead of written at once because Android GATT runs one
                            // operation at a time; writes are chained through onDescriptorWrite.
                            enqueueDescriptor(BGdescriptor);
                        }
                    } else {
                        error("GATT setCharacteristicNotification failed!");
                    }

                    break;
                // Write service
                case "0000ffe5-0000-1000-8000-00805f9b34fb":
                    characteristic = service.getCharacteristic(
                            UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb"));
                    writeCharacteristic = characteristic;
                    if (characteristic == null) {
                        error("ble write service missing characteristic %s!", "0000ffe9-0000-1000-8000-00805f9b34fb");
                        continue;
                    }

                    break;
                default:
                    // Services other than the notify and write services go to the subclass.
                    onServiceFound(service);
                    break;
            }
        }
        // Starts the descriptor chain; if nothing was queued, the link is marked connected at
        // once.
        writeNextDescriptor();
    }

    /**
     * Handle the changed event from the GATT-Wrapper
     * @param characteristic  The changed characteristic
     */
    public abstract void handleCharacteristicChanged(BluetoothGattCharacteristic characteristic);

    /**
     * Handle the result of a characteristic read
     * @param characteristic The characteristic that was read
     * @param status The delivery status
     */
    public abstract void handleCharacteristicRead(BluetoothGattCharacteristic characteristic, int status);


    /**
     * Write enabled notification decriptor into a queue
     * @param descriptor    The enabled descriptor
     */
    public final void enqueueDescriptor(BluetoothGattDescriptor descriptor) {
        // Locks the same object as writeNextDescriptor, so adding cannot interleave with its
        // check-and-poll.
        synchronized (descriptorQueue) {
            descriptorQueue.add(descriptor);
        }
    }

    /**
     * Handle the event from GATT: onDescriptorWrite
     *
     * @param descriptor The Descriptor that writed
     * @param status The Communication status
     */
    public final void handleDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        trace("onDescriptorWrite(\"%s\", %d)", descriptor.getUuid().toString(), status);
        // The status is only traced; the next descriptor is written either way.
        trace("Descriptor value: %s", CommonUtils.bytesToHex(descriptor.getValue()));

        // Write the next one.
        writeNextDescriptor();
    }

    /**
     * The prototype for handling services specific to the device
     * @param service   The specific service to handle
     */
    public abstract void onServiceFound(BluetoothGattService service);

    /**
     * Request connection to the remote device
     * Calling <code>BluetoothDevice.connectGatt</code>
     * @param device      The remote device
     * @param listener    The connection listener for notifying results
     * @return    True if <code>connectGatt</code> not return null but does not indicate successful connection
     */
    public final boolean connect(BluetoothDevice device, GattListener listener) {
        // Only an idle transceiver may connect: state 0 equals
        // BluetoothProfile.STATE_DISCONNECTED, which is the initial value and the value close()
        // sets.
        if (state != 0) {
            error("Transceiver is working already!(%d)", state);
            // The listener must be a ConnectionCallback or this cast throws.
            if (listener != null) {
                ((ConnectionCallback) listener).onConnFail(AlfredError.CONNECTION_BUSYING);
            }
            return false;
        }

        trace("Connecting to the Bluetooth device \"%s\" ...", device.getAddress());
        try {
            // autoConnect is false, so this is a direct connection attempt; any thrown exception
            // is reported as CONNECTION_CREATE_FAILED.
            gatt = device.connectGatt(LibraryController.getInstance().context, false, gattCallback);
            if (gatt != null) {
                // Device and listener are stored only on success; close() later uses the listener
                // to notify the commander.
                state = BluetoothProfile.STATE_CONNECTING;
                this.device = device;
                connectCallback = listener;
                return true;
            }
        } catch (Exception e) {
        }
        if (listener != null) {
            ((ConnectionCallback) listener).onConnFail(AlfredError.CONNECTION_CREATE_FAILED);
        }
        return false;
    }

    /**
     * Write message to the write characteristic, or read any other characteristic
     * @param uuidValue     The characteristic uuid string
     * @param message       The message to write
     * @return  True if the write or read request was started
     */
    public boolean transferCharacteristic(String uuidValue, byte[] message) {
        // The write characteristic UUID is compared case-insensitively; any other UUID triggers a
        // read and message is ignored.
        if (uuidValue.equalsIgnoreCase("0000ffe9-0000-1000-8000-00805f9b34fb")) {
            if (writeCharacteristic == null) {
                error("\"%s\" was not properly initialized!", uuidValue);
                return false;
            }

            verbose("Writting %s to \"%s\" ...", CommonUtils.bytesToHex(message), uuidValue);
            writeCharacteristic.setValue(message);
            // True only means the write was queued; the outcome arrives in
            // handleCharacteristicWrite.
            boolean writeSuccess = gatt.writeCharacteristic(writeCharacteristic);
            verbose("Write to \"%s\" %s", uuidValue, writeSuccess ? "success" : "failed!");
            return writeSuccess;
        } else {
            trace("Checking characteristic \"%s\" ...", uuidValue);
            BluetoothGattCharacteristic  requestedCharacteristic = null;
            for (BluetoothGattService service : gatt.getServices()) {
                // UUID.fromString throws on a malformed string; the first service holding the
                // characteristic wins.
                requestedCharacteristic = service.getCharacteristic(UUID.fromString(uuidValue));
                if (requestedCharacteristic != null)    break;
            }
            if (requestedCharacteristic == null) {
                error("Can't find characteristic \"%s\" in current device!", uuidValue);
                return false;
            }
            // The read result arrives in handleCharacteristicRead.
            boolean readSuccess = gatt.readCharacteristic(requestedCharacteristic);
            trace("Read from \"%s\" %s", uuidValue, readSuccess ? "success" : "failed!");
            return readSuccess;
        }
    }

    /**
     * Validate characteristic delivery
     * @param characteristic The delivered characteristic
     * @param status The communication result
     */
    public abstract void handleCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status);

    /**
     * Request transmission to the characteristic
     * @param uuidValue The characteristic to transfer
     * @param message       The message to transfer
     * @return  True if transFer call success
     */
    public final boolean transfer(String uuidValue, byte[] message)
    {
        if (gatt == null) {
            error("Transceiver is not working!");
            return false;
        }

        // Rejects a null or empty UUID; message is passed on unchecked.
        if (TextUtils.isEmpty(uuidValue)) {
            error("Illegal parameter!");
            return false;
        }

        return transferCharacteristic(uuidValue, message);
    }

    /**
     * Request disconnect the remote device
     */
    public final void disconnect() {
        // Directly return
        if (gatt == null || device == null) {
            error("Transceiver is not working!");
            return ;
        }

        trace("Disconnecting from the Bluetooth device \"%s\" ...", device.getAddress());
        // Only a connected link waits for the disconnect callback; a link still connecting is
        // closed directly.
        if (state == BluetoothProfile.STATE_CONNECTED) {
            // Waiting for onConnectionChange
            gatt.disconnect();
        } else {
            // Seems in weird state, close just directly.
            close();
        }
    }

    /**
     * Disconnect from the remote device
     * clear all objects. <code>connectCallback</code> is released here.
     */
    public final void close() {
        // Reset first so isConnected() is false and connect() is accepted again.
        state = BluetoothProfile.STATE_DISCONNECTED;
        onDisconnected2();
        // descriptorQueue is static, so this clears descriptors queued by every instance.
        descriptorQueue.clear();
        notifyCharacteristic = null;
        writeCharacteristic = null;

        boolean result = false;
        try {

            // refresh is not public API, so it is found by reflection to clear the device's cached
            // services; any failure only leaves result false.
            Method refresh = gatt.getClass().getMethod("refresh");
            result = (Boolean) refresh.invoke(gatt);
        } catch (Exception ex) {
        }
        trace(StringBuilders.newBuilder("Refresh device cache ").append(result ? "success" : "failed!").toString());

        // Release GATT object
        gatt.close();
        // Cleared so transfer() and isConnected() treat the transceiver as not working.
        gatt = null;
        // connectCallback must be a ConnectionCallback here.
        if (connectCallback != null) {
            // Destroy current connection
            LockCommander2 commander = ((ConnectionCallback) connectCallback).getCommander();
            commander.trace("# onDisconnected()");
            ExecutorService lockTaskService = LockTaskHolder.executor;
            if (lockTaskService != null && !lockTaskService.isTerminated()) {
                commander.verbose("# Deactivating lockTaskService ...");
                // shutdownNow interrupts running lock tasks; pending tasks are dropped and the
                // holder cleared so a new service can be made.
                LockTaskHolder.executor.shutdownNow();
                LockTaskHolder.executor = null;
                LockTaskHolder.queue.clear();
            } else {
                commander.verbose("# lockTaskService is not running, skip!");
            }
            LockConnectionListener connectionListener = commander.connectionListener;
            if (connectionListener != null) {
                connectionListener.onDisconnected(commander.connection);
            }
            // The commander's target and listener are cleared only after the listener has been
            // told.
            commander.connection = null;
            commander.connectionListener = null;
            connectCallback = null;
        }
        device = null;
    }

    /**
     * Write next queued Notification Descriptor
     * Shall be called after onServicesDiscovered or hindmost onDescriptorWrite
     */
    public final void writeNextDescriptor() {
        synchronized (descriptorQueue) {
            if(descriptorQueue.isEmpty()) {
                trace("descriptorQueue is empty");
                // An empty queue means all notifications are enabled; this is the only place the
                // state becomes CONNECTED.
                state = BluetoothProfile.STATE_CONNECTED;
                onServicesReady();
                return;
            }
            BluetoothGattDescriptor d = descriptorQueue.poll();

            boolean written = gatt.writeDescriptor(d);
            trace("GATT writeDescriptor \"%s\" %s",
                    d.getUuid().toString(),
                    written);
            if (!written) {
                // No onDescriptorWrite follows a rejected write, so continue with the next one.
                writeNextDescriptor();
            }
        }
    }

    /**
     * Handle something after gatt discovered services and writed descriptor successful,
     * just notify success.
     */
    public abstract void onServicesReady();

    /**
     * Callback when disconnecting.
     */
    public abstract void onDisconnected2();


    /**
     * Handle something after gatt requestMtu, just notify success.
     */
    public abstract void onMtuReady();


    /**
     * Validate connection
     * @return  True if notification enabled
     */
    public final boolean isConnected() {
        // True only after the descriptor chain finishes, not as soon as the link connects.
        return this.gatt != null && state == BluetoothProfile.STATE_CONNECTED;
    }
}
