/*
 * Binds one lock session to the shared BLE connection manager and turns connection events into
 * subclass callbacks. The final listener methods never call subclass code directly: each posts a
 * dispatcher task through TaskBase.postTask. That task then calls the matching abstract hook, or
 * onRecord. connect writes the target device and listeners into the manager's transport before
 * starting the GATT connection, and reports bad input or a busy link through the manager's
 * dispatchResult. checkConnection lets a caller test first whether the transport is free or
 * already bound to a given device.
 */
package com.elrifen.library.lock;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.elrifen.library.business.model.KdsLockRecord;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.model.AlfredError;

public abstract class AbstractLockSession extends PendingTaskHolder implements LockConnectionListener, LockListener {

    /**
     * Singleton cached at construction; connect and checkConnection read and write its transport
     * directly.
     */
    public BleConnectionManager manager;

    /**
     * Built with this session as both its connection listener and lock listener, so events routed
     * to it come back to the methods below.
     */
    public DeviceContext connectionTask;

    /**
     * The context is created before it is registered, so the manager can route events for deviceId
     * to this session from the end of construction onward.
     */
    public AbstractLockSession(String deviceId) {
        connectionTask = new DeviceContext(deviceId, this, this);
        manager = BleConnectionManager.getInstance();
        manager.addListener(connectionTask);
    }

    /**
     * With checkOwner true, returns CONNECTION_NOT_CREATED when no connection exists, and
     * CONNECTION_OCCUPIED when the connection belongs to another device ID. For example, a
     * connection on "A" checked with "B" gives CONNECTION_OCCUPIED. With checkOwner false, any
     * live connection gives CONNECTION_OCCUPIED. All other cases return NONE_ERROR.
     */
    public final AlfredError checkConnection(String deviceId, boolean checkOwner) {
        if (checkOwner) {
            final BleConnectionManager dm = manager;
            if (dm.transport.connection == null) {
                return AlfredError.CONNECTION_NOT_CREATED;
            } else if (!TextUtils.equals(deviceId, dm.transport.connection.deviceId)) {
                return AlfredError.CONNECTION_OCCUPIED;
            }
        } else {
            if (manager.isConnected()) {
                return AlfredError.CONNECTION_OCCUPIED;
            }
        }
        return AlfredError.NONE_ERROR;
    }

    public abstract void onConnect(LockDevice device);

    public abstract void onUpdateModeConnected();

    public abstract void onDisconnect();

    public abstract void onError(AlfredError error);

    /**
     * No-op by default, so subclasses override it only if they want records delivered through
     * recordDispatcher.
     */
    public void onRecord(KdsLockRecord record) {}

    @Override
    public final void onConnected(final LockDevice device) {
        TaskBase.postTask(connectDispatcher, device);
    }

    @Override
    public final void onConnectFailed(final LockDevice device, final AlfredError error) {
        // The device and error are posted in that order; ErrorTask relies on the error being at
        // index 1.
        TaskBase.postTask(errorDispatcher, device, error);
    }

    @Override
    public final void onConnectedUpdateMode(final LockDevice device) {
        TaskBase.postTask(updateModeDispatcher, device);
    }

    @Override
    public final void onDisconnected(final LockDevice device) {
        // A disconnect is delivered to subclasses as onDisconnect.
        TaskBase.postTask(disconnectDispatcher, device);
    }

    /**
     * Reports REQUEST_ILLEGAL_PARAMETER for a null device or empty MAC, and CONNECTION_OCCUPIED
     * when a connection object exists and bleClient reports connected. Both errors go out through
     * dispatchResult. On the connecting path nothing is dispatched here; the outcome arrives later
     * through the listener callbacks.
     */
    public final void connect(final LockDevice device) {
        final BleConnectionManager dm = manager;
        final AlfredError error;
        if (device != null && !TextUtils.isEmpty(device.mac)) {
            if (dm.transport.connection != null && dm.transport.bleClient.isConnected()) {
                error = AlfredError.CONNECTION_OCCUPIED;
            } else {
                // The device and connection listener are stored before bleClient.connect, so GATT
                // events raised by this attempt already find the target device in the transport.
                dm.transport.connection = device;
                dm.transport.connectionListener = dm.connectionListener;
                final BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
                // Install the data listener only when the GATT connection was started.
                if (dm.transport.bleClient.connect(bluetoothDevice, dm.transport.gattListener)) {
                    dm.transport.bleClient.listener = dm.transport.dataListener;
                }
                // Returning here keeps dispatchResult for the two error cases only.
                return;
            }
        } else {
            error = AlfredError.REQUEST_ILLEGAL_PARAMETER;
        }
        dm.dispatchResult(device, error);
    }

    private final class ConnectTask extends VarargsTask<LockDevice> {

        @Override
        public void execute(final LockDevice[] params) {
            // The connect event is posted with a single device, so only the first element is read.
            final LockDevice device = params[0];

            onConnect(device);
        }
    }

    public final VarargsTask<LockDevice> connectDispatcher = new ConnectTask();

    private final class UpdateModeTask extends VarargsTask<LockDevice> {

        @Override
        public void execute(final LockDevice[] params) {
            onUpdateModeConnected();
        }
    }

    public final VarargsTask<LockDevice> updateModeDispatcher = new UpdateModeTask();

    private final class ErrorTask extends VarargsTask<Object> {

        @Override
        public void execute(final Object[] params) {
            // Only the error is forwarded; the device at index 0 is dropped.
            onError((AlfredError) params[1]);
        }
    }

    public final VarargsTask<Object> errorDispatcher = new ErrorTask();

    private final class DisconnectTask extends VarargsTask<LockDevice> {

        @Override
        public void execute(final LockDevice[] params) {
            onDisconnect();
        }
    }

    public final VarargsTask<LockDevice> disconnectDispatcher = new DisconnectTask();

    private final class RecordTask extends VarargsTask<KdsLockRecord> {

        @Override
        public void execute(final KdsLockRecord[] params) {
            // Only the first posted record is passed to onRecord.
            final KdsLockRecord record = params[0];

            onRecord(record);
        }
    }

    public final VarargsTask<KdsLockRecord> recordDispatcher = new RecordTask();
}
