/*
 * Runs a queued request/response exchange with a BLE lock over GATT. enqueueWrite wraps each
 * outgoing frame in a LockTask and adds it to the queue inherited from LockTaskHolder. Once the
 * link reports connected, startRunner schedules the inherited runner on a single-thread executor.
 * Incoming notifications go one of two ways: either to CommandDispatcher handlers, often answered
 * with an ack frame, or to the task at the head of the queue. The head always counts as the task
 * being performed, so every completion path removes only the head, and only after matching it by
 * command, TSN or name. Queue access is done while holding the queue's monitor, and callback
 * registration while holding the dispatcher's monitor.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.ble.GattListener;
import com.elrifen.library.core.model.BleLockRetCode;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class LockCommander2 extends LockTaskHolder {
    //  Singleton Pattern

    public static volatile LockCommander2 instance;

    /**
     * Lazily creates the one shared instance with double-checked locking; the volatile field makes
     * the second null check see a fully constructed object. The monitor taken is
     * BleGattCallback.class, so creation contends with any other code that synchronizes on that
     * class object.
     */
    public static LockCommander2 getInstance() {
        if (instance == null) {
            synchronized (BleGattCallback.class) {
                if (instance == null)
                    instance = new LockCommander2();
            }
        }
        return instance;
    }

    //  Fields

    public LockDevice connection;
    public LockConnectionListener connectionListener;

    /**
     * Both collaborators are taken from their own singletons when this commander is constructed,
     * so every method works against those same instances for the commander's lifetime.
     */
    public BleGattCallback bleClient = BleGattCallback.getInstance();
    public CommandDispatcher frameStore = CommandDispatcher.getInstance();

    //  Command callbacks and task queue

    public final void removeCallback(byte cmd) {
        // Uses the same dispatcher monitor as putCallback, so a removal and a registration for the
        // same command cannot interleave.
        CommandDispatcher store = frameStore;
        synchronized (store) {
            store.callbacks.delete(cmd);
        }
    }

    /**
     * The first registration wins. If a callback already exists for the command, the new one is
     * dropped, so a caller wanting to replace a handler must call removeCallback first.
     */
    public final void putCallback(byte cmd, ResultListener callback) {
        CommandDispatcher store = frameStore;
        synchronized (store) {
            if (store.callbacks.get(cmd) != null) {
                // Already registered, keep the existing callback
                String.format("0x%02X", cmd);
            } else {
                store.callbacks.put(cmd, callback);
            }
        }
    }

    /**
     * Builds a type-1 task aimed at the ffe9 characteristic. The frame is copied so later changes
     * to the caller's array don't alter the queued bytes. Its second byte is kept as the TSN that
     * the default branch of onValueChanged compares against, so a non-empty frame needs at least 2
     * bytes. An empty frame leaves frame and frameSequence at their defaults. Example: frame
     * {0x00, 0x2A, ...} sets frameSequence to 0x2A, and only a response whose second byte is 0x2A
     * completes it.
     */
    public final void enqueueWrite(byte cmd, byte[] frame, long timeout, TaskResultListener callback) {
        verbose("Adding WRITE-Task for 0x%02X with frame \"%s\"", cmd, CommonUtils.bytesToHex(frame));

        LockTask task = new LockTask(1, "0000ffe9-0000-1000-8000-00805f9b34fb", callback);
        task.command = cmd;
        if (frame.length > 0) {
            task.frame = new byte[frame.length];
            System.arraycopy(frame, 0, task.frame, 0, frame.length);
            task.frameSequence = frame[1]; // Picking TSN
        }
        task.timeout = timeout;
        addTask(task);
    }

    /**
     * Explicit completion for a command: the head is removed only if its command equals cmd.
     * Otherwise the queue is left untouched, so a stale or out-of-order finish never drops a
     * different task.
     */
    public final void writeFinish(byte cmd) {
        LinkedBlockingQueue<LockTask> queue = LockTaskHolder.queue;
        synchronized (queue) {
            verbose("# Checking performing task ...");
            if (queue.isEmpty()) {
                verbose("# Task queue is empty");
                return;
            }

            LockTask current = queue.peek();
            if (current == null) {
                queue.remove();
                return;
            }
            verbose("# [writeFinish] Pick one task %s", current.toString());
            if (current.command == cmd) {
                verbose("# This task will be removd");
                queue.remove();
            } else {
                verbose("# Currently performing task cmd is not 0x%02X, skip!", cmd);
            }
        }
    }

    /**
     * Reports busy only when the head task's state equals 1. An empty queue, or a head with any
     * other state, gives false.
     */
    public final boolean isBusy() {
        LinkedBlockingQueue<LockTask> queue = LockTaskHolder.queue;
        synchronized (queue) {
            if (queue.isEmpty()) {
                verbose("# Task queue is empty");
                return false;
            }

            LockTask current = queue.peek();
            if (current == null) {
                queue.remove();
                return false;
            }
            verbose("# [isBusy] Pick one task %s", current.toString());
            return current.state == 1;
        }
    }

    //  Callbacks

    /**
     * Link events of the GATT client. Once the link is up the queue runner starts sending the
     * queued tasks; BaseGattCallback.close() shuts it down again.
     */
    public final class ConnectionCallback implements GattListener {
        /**
         * A failed connection does not start the runner; queued tasks stay where they are and only
         * the listener is told, with the current connection.
         */
        @Override public final void onConnFail(AlfredError error) {
            trace("# onConnFail(%s)", error.toDescription());

            // Callback
            if (connectionListener != null)
                connectionListener.onConnectFailed(connection, error);
        }

        /**
         * The runner is started before the listener is notified, so the queue is already being
         * polled by the time the listener hears of the connection.
         */
        @Override public final void onConnected() {
            startRunner();
            if (connectionListener != null)
                connectionListener.onConnected(connection);
        }

        /**
         * Update-mode connections start the same runner as normal ones; only the listener method
         * differs.
         */
        @Override public final void onConnectedUpdateMode() {
            startRunner();
            if (connectionListener != null)
                connectionListener.onConnectedUpdateMode(connection);
        }

        /**
         * Gives callers holding only the listener a way back to the commander that owns it.
         */
        public final LockCommander2 getCommander() {
            return LockCommander2.this;
        }
    }

    public final void startRunner() {
        // A new executor is created only when there is none or the previous one was shut down, so
        // repeated connect events don't stack up runners. The first run is immediate (0 ms). Later
        // runs start 20 ms after the previous run ends, since the delay is fixed rather than the
        // rate.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
            executor.scheduleWithFixedDelay(runner, 0L, 20L, TimeUnit.MILLISECONDS);
        }
    }

    public GattListener gattListener = new ConnectionCallback();

    public LockEventMarker dataListener = new LockEventMarker() {
        // A failed send completes the head only when the head's name equals the reported name. In
        // that case its callback gets REQUEST_FAILED and the task is removed. On a mismatch the
        // queue is left as is, so a late failure for an earlier request cannot cancel the current
        // one.
        @Override public final void onStatusError(String name, int code) {
            verbose("# onSendFail(\"%s\", %d)", name, code);

            synchronized (queue) {
                if (queue.isEmpty()) {
                    verbose("# Task queue is empty");
                    return;
                }

                LockTask current = queue.peek();
                if (current != null) {
                    verbose("# [onFrameSendFailed] Pick one task %s", current.toString());
                    if (!TextUtils.equals(current.name, name)) {
                        warn("Incoming uuid is not for the currently performing task!");
                        return;
                    }
                    if (current.callback != null)
                        current.callback.onError(AlfredError.REQUEST_FAILED);

                    verbose("# This task will be removd");
                }
                queue.remove();
            }
        }

        // Nothing completes on a successful send. The task stays at the head until its response
        // arrives through onValueChanged, or until writeFinish removes it.
        @Override public final void onSendSucc(String uuid, byte[] value) {
        }

        // Notifications on ffe4 carry framed lock data. Data from any other UUID is treated as the
        // result of a read task and matched against the head by name.
        @Override public final void onValueChanged(String uuid, byte[] value) {
            verbose("# onRecive(\"%s\", %s)", uuid, CommonUtils.bytesToHex(value));

            if ("0000ffe4-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                // Byte 1 (TSN) and byte 3 (command) are read below, so any frame shorter than 4
                // bytes is dropped before indexing.
                if (value == null || value.length < 4) {
                    warn("Received frame is too short!");
                    return;
                }
                // 接收产品发来的通知
                // key user type report//operation report//alarm report//encryption key report//inquire record response
                byte tsn = value[1];
                // Switches on the command byte. The listed report and query codes go to the
                // dispatcher, which returns whether it handled the frame. When it did, an ack
                // built from the same TSN is written to ffe9. Any unlisted code is treated as the
                // response to the queued write.
                switch (value[3]) {
                    case 0x0C://check lock weekly schedule response
                        trace("Recive check lock weekly schedule response");
                        // Example: an operation report {.., 0x2A, .., 0x05} lands in the 0x05
                        // case. If dispatchResponse returns true, an ack for TSN 0x2A is sent
                        // back; if it returns false, no ack is sent.
                        if (frameStore.dispatchResponse(value))
                            bleClient.transfer("0000ffe9-0000-1000-8000-00805f9b34fb", LockFrameUtils.buildAckFrame(tsn));
                        break;
                    case 0x0A://key user type report
                        trace("Recive lock key user type report");
                        if (frameStore.dispatchResponse(value))
                            bleClient.transfer("0000ffe9-0000-1000-8000-00805f9b34fb", LockFrameUtils.buildAckFrame(tsn));
                        break;
                    case 0x05://operation report
                        trace("Recive operation report");
                        if (frameStore.dispatchResponse(value))
                            bleClient.transfer("0000ffe9-0000-1000-8000-00805f9b34fb", LockFrameUtils.buildAckFrame(tsn));
                        break;
                    case 0x07://alarm report
                        trace("Recive alarm report");
                        if (frameStore.dispatchResponse(value))
                            bleClient.transfer("0000ffe9-0000-1000-8000-00805f9b34fb", LockFrameUtils.buildAckFrame(tsn));
                        break;
                    case 0x17://check lock parameter info response
                        trace("Recive check lock parameter info response");
                        if (frameStore.dispatchResponse(value))
                            bleClient.transfer("0000ffe9-0000-1000-8000-00805f9b34fb", LockFrameUtils.buildAckFrame(tsn));
                        break;
                    case 0x08: //encryption key report
                        trace("Recive encryption key report");
                        if (frameStore.dispatchResponse(value))
                            bleClient.transfer("0000ffe9-0000-1000-8000-00805f9b34fb", LockFrameUtils.buildAckFrame(tsn));
                        break;
                    case 0x0F://check lock period schedule response
                        trace("Recive check lock period schedule response");
                        if (frameStore.dispatchResponse(value))
                            bleClient.transfer("0000ffe9-0000-1000-8000-00805f9b34fb", LockFrameUtils.buildAckFrame(tsn));
                        break;
                    case 0x11://check lock code response
                        trace("Recive check lock code response");
                        if (frameStore.dispatchResponse(value))
                            bleClient.transfer("0000ffe9-0000-1000-8000-00805f9b34fb", LockFrameUtils.buildAckFrame(tsn));
                        break;
                    case 0x12://check lock base info response
                        trace("Recive check lock base info response");
                        if (frameStore.dispatchResponse(value))
                            bleClient.transfer("0000ffe9-0000-1000-8000-00805f9b34fb", LockFrameUtils.buildAckFrame(tsn));
                        break;
                    case 0x1A://records report
                        trace("Recive records report");
                        if (frameStore.dispatchResponse(value))
                            bleClient.transfer("0000ffe9-0000-1000-8000-00805f9b34fb", LockFrameUtils.buildAckFrame(tsn));
                        break;
                    case 0x19://get records response
                        trace("Recive get records response");
                        // Get-records (0x19) and inquire-record (0x04) responses are dispatched
                        // but never acknowledged, whatever dispatchResponse returns.
                        frameStore.dispatchResponse(value);
                        break;
                    case 0x04://inquire record response
                        trace("Recive inquire record response");
                        frameStore.dispatchResponse(value);
                        break;
                    case 0x1B://operation ex report
                        trace("Recive operation ex report");
                        if (frameStore.dispatchResponse(value))
                            bleClient.transfer("0000ffe9-0000-1000-8000-00805f9b34fb", LockFrameUtils.buildAckFrame(tsn));
                        break;
                    case 0x1C://check lock code ex response
                        trace("Recive check lock code ex response");
                        if (frameStore.dispatchResponse(value))
                            bleClient.transfer("0000ffe9-0000-1000-8000-00805f9b34fb", LockFrameUtils.buildAckFrame(tsn));
                        break;
                    default:
                        // Response to the currently performing write task
                        synchronized (queue) {
                            verbose("onWriteTaskResponse(cmd: 0x%02X, value: %s)", value[3], CommonUtils.bytesToHex(value));

                            if (queue.isEmpty()) {
                                verbose("# Task queue is empty");
                                return;
                            }

                            LockTask current = queue.peek();
                            if (current == null) {
                                queue.remove();
                                return; // Nothing happend
                            }
                            verbose("# [onWriteTaskResponse] Pick one task %s", current.toString());

                            // Matches the response to the head by TSN. A frame whose second byte
                            // differs is ignored and the head stays queued, waiting for its own
                            // response.
                            if (value[1] != current.frameSequence) {
                                warn("Received TSN is not for the currently performing task!");
                                return;
                            }
                            // Only frames whose first byte is 0x00 carry a status at byte 4, so
                            // only those must be at least 5 bytes long. Other frames never read
                            // byte 4.
                            if (value[0] == 0x00 && value.length < 5) {
                                warn("Received frame is too short!");
                                return;
                            }
                            // A status frame with a non-zero status is an error. A registered
                            // command hands the frame to dispatchError and returns before removal,
                            // so its task stays at the head. Otherwise the callback gets the error
                            // mapped from the status byte, and the task is removed below. Example:
                            // {0x00, 0x2A, .., 0x30, 0x03} with head TSN 0x2A takes this path with
                            // status 0x03.
                            if (value[0] == 0x00 && value[4] != 0x00) {
                                // Sending response to registered command handlers.
                                if (frameStore.isRegistered(current.command)) {
                                    frameStore.dispatchError(current.command, value);
                                    return;
                                }

                                // Sending response to worker handler
                                if (current.callback != null) {
                                    current.callback.onError(
                                            BleLockRetCode.valueFrom(value[4]).toError()
                                    );
                                }
                            } else {
                                // Any other matching frame counts as success: a first byte other
                                // than 0x00, or status 0x00. The raw frame is passed to the
                                // callback. Registered commands then return early, leaving their
                                // task at the head until writeFinish or another path removes it.
                                if (current.callback != null) {
                                    current.callback.onSuccess(value);
                                }

                                // Registered commands keep their task in the queue.
                                if (frameStore.isRegistered(current.command))
                                    return;
                            }

                            // Only reached for unregistered commands, after their callback was
                            // told of the error or the success.
                            verbose("# This task will be removd");
                            queue.remove();
                        }
                }
            } else {
                // A read result completes the head only when the head's name equals the reporting
                // UUID. On success the value is passed on and the task removed; a mismatch leaves
                // the queue untouched.
                synchronized (queue) {
                    verbose("onReadTaskResponse(uuid: \"%s\", value: %s)", uuid, CommonUtils.bytesToHex(value));

                    if (queue.isEmpty()) { // isEmpty() == size() == 0
                        verbose("# Task queue is empty");
                        return; // Nothing happened
                    }

                    LockTask current = queue.peek();
                    if (current == null) {
                        queue.remove();
                        return; // Nothing happend
                    }
                    verbose("# [onReadTaskResponse] Pick one task %s", current.toString());

                    if (TextUtils.equals(current.name, uuid)) {
                        if (current.callback != null)
                            current.callback.onSuccess(value);

                        verbose("# This task will be removd");
                        queue.remove();
                    } else {
                        warn("Received uuid is not for the currently performing task!");
                    }
                }
            }
        }
    };

    //  Property Getters

    public final boolean isUpdateMode() {
        // Reads the three flags from the client captured at construction, one after another,
        // without holding a lock.
        BleGattCallback client = bleClient;
        // Update mode means connected, with the OAD service present and the basic service absent.
        return client.isConnected() && client.hasOadService && !client.hasBasicService;
    }
}
