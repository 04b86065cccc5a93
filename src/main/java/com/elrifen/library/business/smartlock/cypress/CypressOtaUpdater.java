/*
 * Runs an over-the-air firmware update of a lock as a numbered step sequence driven by the
 * inherited StepProcessor. The steps download and check the image, switch the lock into update
 * mode, raise the MTU, enter the bootloader, send application metadata, program the data blocks in
 * chunks, verify, exit the bootloader and read back the software revision. Each step starts in
 * onStep. Results come back through postSuccess/postError, onStepSucceeded/onStepFailed and the
 * BLE connection callbacks, which read the inherited step field to decide what to do. Fields such
 * as progressPercent, reconnectCount, downloadRetries, interruptReason and the firmwareImage
 * cursor are shared by these paths and by the Runnables posted through TaskBase. abort and step 10
 * cancel all of those Runnables.
 */
package com.elrifen.library.business.smartlock.cypress;

import android.os.SystemClock;
import android.text.TextUtils;

import com.elrifen.library.core.model.AbstractDevice;
import com.elrifen.library.R;
import com.elrifen.library.callback2.StepProcessor;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.core.net.okgo.model.Progress;
import com.elrifen.library.core.net.okgo.request.GetRequest;
import com.elrifen.library.util.UrlBuilder;
import com.elrifen.library.util.CommonUtils;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.lock.FirmwareUpdateTask;
import com.elrifen.library.lock.LockDevice;
import com.elrifen.library.lock.LockConnectionListener;
import com.elrifen.library.lock.Completable;
import com.elrifen.library.lock.BleConnectionManager;
import com.elrifen.library.lock.DeviceContext;
import com.elrifen.library.lock.LockListener;
import com.elrifen.library.ota.SoftwareRevCallback;
import com.elrifen.library.ota.NotifyRunnable;
import com.elrifen.library.ota.AppInfo;
import com.elrifen.library.ota.DataBlock;
import com.elrifen.library.ota.FileHeader;
import com.elrifen.library.ota.StateMachine;
import com.elrifen.library.ota.FirmwareFile;
import com.elrifen.library.ota.Checksum;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.callback3.FileCallback;
import com.elrifen.library.model2.HttpResult;
import com.elrifen.library.log.Logger;
import com.elrifen.library.util.FileUtils;
import com.elrifen.library.callback.Callbacks;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import urlutil.UrlUtils;

/**
 * Acts as its own connection listener and operation listener, so BLE events and command replies
 * both feed back into the same step sequence, keyed by the inherited step field.
 */
public final class CypressOtaUpdater extends StepProcessor implements Completable, LockConnectionListener, LockOperationCallbacks.LockOperationListener {
    public KdsLock lock;
    public BleConnectionManager bleGatt;
    public CypressLockConnection lockConnection;
    public StateMachine commandSender;
    /**
     * Milestones set per step are 1, 10, 20, 23, 26, 86, 89 and 99; the wait*Task tickers raise it
     * one point at a time between milestones.
     */
    public int progressPercent;
    /**
     * Only used to log how long block programming took; reset to 0 when the last block has been
     * sent.
     */
    public long blockStartTime;
    public String firmwareUrl;
    public Observer callback;

    /**
     * Set only in onFirmwareFileReady, so steps 4 onward and sendExitBootloaderCommand depend on a
     * successful download; its lineIndex and dataOffset act as the programming cursor.
     */
    public FirmwareFile firmwareImage;
    /**
     * A null or empty value turns the MD5 check off; otherwise the comparison ignores case.
     */
    public String expectedMd5;
    /**
     * Counts download attempts; once it goes above 5 the update fails with a download or image
     * error.
     */
    public int downloadRetries;
    /**
     * Counts consecutive reconnect attempts in steps 2 and 8; every successful connection and
     * every exit-bootloader command resets it.
     */
    public int reconnectCount;

    /**
     * Holds the failure text when a failure in steps 5 to 7 first needs the bootloader exited;
     * tryReconnect aborts with it once the lock drops the link, and step 4 clears it.
     */
    public String interruptReason;

    /**
     * Only wires up the shared connection singletons and a StateMachine over the lock connection;
     * nothing runs until complete() is called.
     */
    public CypressOtaUpdater(KdsLock lock, String firmwareUrl, String md5Checksum, Observer callback) {
        bleGatt = BleConnectionManager.getInstance();
        lockConnection = CypressLockConnection.getInstance();
        commandSender = new StateMachine(lockConnection);

        this.lock = lock;
        this.firmwareUrl = firmwareUrl;
        this.expectedMd5 = md5Checksum;
        this.callback = callback;
    }

    @Override
    public void complete() {
        // Only a lock whose detail flag equals 2 can be updated; any other lock, or a null one,
        // goes straight to the error step without starting.
        if (lock == null || lock.getDetailFlag() != 2) {
            postTask(errorStep, CommonUtils.getResourceString(R.string.ble_upgrade_error_device));
        } else {
            LOGI("# Update start!");

            progressPercent = 0;
            start();

            setKeepConnection(true);
            // Overall limit of 300000 ms, which is five minutes; abort and step 10 remove it with
            // the other posted tasks.
            TaskBase.postTask(300000L, timeoutTask);

            // The callback is cast to LockListener here, so the observer passed in must also
            // implement that interface.
            bleGatt.addListener(new DeviceContext(lock.getDeviceID(), this, (LockListener) callback));
        }
    }

    //<editor-fold desc="BLE Connecting Callbacks">
    @Override
    public void onConnected(LockDevice lock) {
        LOGI("# Step%d. lock connected [TS %dms]", step, elapsed());

        // Resetting here means the retry limits in tryReconnect only count consecutive failures.
        reconnectCount = 0;
        switch (step) {
            // A normal-mode connection in step 2 must pass authentication first; the result
            // callback either advances the sequence or fails it.
            case 2: {
                LOGI("# Step%d. OTA Update will start after authentication", step);
                CypressLockConnection connection = lockConnection;
                connection.resultCallback = new AlfredCallback() {
                    @Override
                    public void onSucc(Object data) {
                        LOGI("# Step%d. OTA Update will start immediately ... [TS %dms]", step, elapsed());
                        postSuccess();
                    }

                    @Override
                    public void onFail(Object error) {
                        postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_authentication_failed));
                    }
                };
                // Loads the key pair from the connected device request before the auth frame is
                // sent.
                connection.keyVerifier.clear();
                connection.keyVerifier.setKeyA(connection.request.password1);
                connection.keyVerifier.setKeyB(connection.request.password2);
                // The auth code is zero-padded to 16 bytes
                byte[] authData = new byte[16];
                Arrays.fill(authData, (byte) 0);
                byte[] authCode = connection.request.systemId;
                // arraycopy throws if systemId is longer than 16 bytes; shorter ids leave the
                // trailing bytes zero.
                System.arraycopy(authCode, 0, authData, 0, authCode.length);
                byte[] frame = LockFrameUtils.buildRequestFrame((byte) 1, authData);
                frame[1] = 1;
                connection.transfer("0000ffe9-0000-1000-8000-00805f9b34fb", frame);
                break;
            }

            // In step 8 a connection means the lock came back after the exit-bootloader command,
            // so the revision check can run.
            case 8:
                LOGI("# Step%d. Check new firmware baseinfo will start immediately ...", step);
                postSuccess();
                break;
        }
    }

    @Override
    public void onConnectedUpdateMode(LockDevice lock) {
        LOGI("# Step%d. lock connected in update mode [TS %dms]", step, elapsed());

        reconnectCount = 0;
        // Only step 2 expects update mode; in any other step the link is dropped one second later
        // through disconnectGattTask.
        switch (step) {
            case 2:
                LOGI("# Step%d. OTA Update will start immediately ...", step);
                postSuccess();
                break;
            default:
                TaskBase.postTask(1000L, disconnectGattTask);
                break;
        }
    }

    @Override
    public void onConnectFailed(LockDevice lock, AlfredError error) {
        LOGI("# Step%d. lock connect failed!(%s) [TS %dms]", step, error.toDescription(), elapsed());

        // Both failure callbacks let tryReconnect handle the event first and only post an error
        // when it returns false.
        if (tryReconnect()) return;
        postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_reconnect_failed));
    }

    @Override
    public void onDisconnected(LockDevice lock) {
        LOGI("# Step%d. lock disconnected! [TS %dms]", step, elapsed());

        if (tryReconnect()) return;
        postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_disconnected));
    }
    //</editor-fold>

    //<editor-fold desc="OperationListener Callbacks">
    @Override
    public void onStepFailed(int step, Object... args) {
        // The log uses this.step, but the branch below uses the step argument.
        LOGI("# Update interrupt in step%d, for reason \"%s\" [TS %dms]", this.step, args[0], elapsed());

        // Before step 5 and from step 8 onward there is no bootloader session to close, so the
        // update aborts directly. In steps 5 to 7 the reason is kept and the bootloader is exited;
        // the abort then happens in tryReconnect when the lock disconnects. args[0] must be a
        // String.
        if (step <= 4 || step >= 8) {
            abort((String) args[0]);
        } else {
            interruptReason = (String) args[0];
            sendExitBootloaderCommand();
        }
    }

    @Override
    public void onStepSucceeded() {
        nextStep();
    }

    /**
     * Stops the processor and removes every posted task, including the timeout and progress
     * tickers, before tearing down both connections.
     */
    public void abort(String reason) {
        stop();
        TaskBase.removePostTasks();

        // Clears the handler references that reconnectOtaModeTask points at this updater, then
        // disconnects.
        lockConnection.handle = null;
        lockConnection.handler = null;
        lockConnection.disconnect();

        bleGatt.disconnect();
        lock.setStatus(AbstractDevice.STATUS_OFFLINE);

        // The failure is reported from a posted task; the observer is cast to FirmwareUpdateTask,
        // so any other Observer type would throw here.
        TaskBase.postTask(new Runnable() {
            @Override
            public void run() {
                Observer observer = callback;
                if (observer != null) {
                    KdsLockBean lockBean = lock;
                    Callbacks.LifecycleListener listener = ((FirmwareUpdateTask) observer).listener;
                    if (listener != null) {
                        lockBean.getDeviceID();
                        listener.onFailure();
                    }
                }
            }
        });

        setKeepConnection(false);
    }
    //</editor-fold>

    //<editor-fold desc="Logger Interface">
    @Override
    public void LOGI(String format, Object... args) {
        // Every log line is formatted with the default locale and tagged with the lock's device
        // ID, type and model, so lock must be non-null whenever logging happens.
        String msg = String.format(Locale.getDefault(), format, args);
        Logger.info(TAG, msg, lock.getDeviceID(), lock.getType().toString(), lock.getModel());
    }

    @Override
    public void LOGW(String format, Object... args) {
        String msg = String.format(Locale.getDefault(), format, args);
        Logger.warn(TAG, msg, lock.getDeviceID(), lock.getType().toString(), lock.getModel());
    }

    @Override
    public void LOGE(String format, Object... args) {
        String msg = String.format(Locale.getDefault(), format, args);
        Logger.error(TAG, msg, lock.getDeviceID(), lock.getType().toString(), lock.getModel());
    }

    @Override
    public void LOGI(String msg) {
        Logger.info(TAG, msg, lock.getDeviceID(), lock.getType().toString(), lock.getModel());
    }

    @Override
    public void LOGW(String msg) {
        Logger.warn(TAG, msg, lock.getDeviceID(), lock.getType().toString(), lock.getModel());
    }

    @Override
    public void LOGE(String msg) {
        Logger.error(TAG, msg, lock.getDeviceID(), lock.getType().toString(), lock.getModel());
    }
    //</editor-fold>

    //<editor-fold desc="Update Logic Implement">
    @Override
    public void onStep(int option) {
        // option is the step number being entered; each case sets its progress milestone before
        // sending its command.
        switch (option) {
            case 1: // Download file
                LOGI("# Step%d. Download firmware file", option);

                progressPercent = 1;
                notifyProgress();

                // Posted with no delay, so the ticker runs at once: progress goes 1 to 2 and then
                // up one point every 2 s until it reaches 10.
                TaskBase.postTask(waitForBootloaderTask);
                // Starting the counter at 1 allows five attempts: each failure adds one, and the
                // sixth check sees 6 > 5 and fails.
                downloadRetries = 1;
                downloadFirmware();
                break;

            case 2: // Start update
                LOGI("# Step%d. Reset OTA mode [TS %dms]", option, elapsed());
                // Stops the download ticker and starts the MTU ticker two seconds later, which
                // moves progress from 10 toward 20.
                TaskBase.removePostTask(waitForBootloaderTask);
                progressPercent = 10;
                notifyProgress();
                TaskBase.postTask(2000L, waitForMtuTask);

                reconnectCount = 0;
                // Either way the lock is expected to drop the link; tryReconnect then polls
                // through reconnectOtaModeTask until an update-mode connection advances the step.
                if (bleGatt.isUpdateMode()) {
                    LOGI("# Device is already on update mode, we will disconnect device immediately ...");
                    TaskBase.postTask(disconnectGattTask);
                } else {
                    LOGI("# Reseting OTA mode, device will be disconnected immediately ...");
                    bleGatt.enableNotify();
                }
                break;

            case 3: // Set MTU to 512
                LOGI("# Step%d. Change MTU [TS %dms]", option, elapsed());
                TaskBase.removePostTask(waitForMtuTask);
                progressPercent = 20;
                notifyProgress();
                lockConnection.setMtu(512);
                break;

            case 4: {
                LOGI("# Step%d. Enter bootloader [TS %dms]", option, elapsed());
                progressPercent = 23;
                notifyProgress();

                // Clears any reason left from an earlier interrupted attempt.
                interruptReason = null;
                StateMachine sender = commandSender;
                FileHeader header = firmwareImage.header;
                byte checksumType = header.checksumType;
                byte[] productId = header.productId;
                // Frame layout as built: byte 0 is 1, byte 1 is the command, bytes 2 and 3 are the
                // payload length low byte first, then the payload, a two-byte checksum low byte
                // first, and a final 23. Here the payload is 6 bytes (4 product-ID bytes and 2
                // zeros), so 4 + 6 + 3 = 13 bytes and the checksum covers the first 10.
                byte[] cmd = new byte[13];
                cmd[0] = 1;
                cmd[1] = 56;
                cmd[2] = 6;
                cmd[3] = 0;
                int pos = 4;
                for (int n = 0; n < 4; n++) {
                    cmd[pos++] = productId[n];
                }
                cmd[pos++] = 0;
                cmd[pos++] = 0;
                // Masking with 0xff turns the signed checksum-type byte into 0 to 255.
                int checksum = Checksum.compute(checksumType & 0xff, cmd, 10);
                cmd[pos++] = (byte) checksum;
                cmd[pos++] = (byte) (checksum >> 8);
                cmd[pos] = 23;
                sender.trace("OTAEnterBootLoaderCmd: %s", CommonUtils.bytesToHex(cmd));
                ((CypressLockConnection) sender.connection).sendCommand(cmd);
                break;
            }

            case 5: {
                LOGI("# Step%d. Set Application Metadata [TS %dms]", option, elapsed());
                progressPercent = 26;
                notifyProgress();

                StateMachine sender = commandSender;
                FileHeader header = firmwareImage.header;
                AppInfo appInfo = firmwareImage.appInfo;
                byte checksumType = header.checksumType;
                byte[] startAddress = appInfo.startAddress;
                byte[] appData = appInfo.appData;
                // Payload is 9 bytes: app id, 4 start-address bytes and 4 app-data bytes; 4 + 9 +
                // 3 = 16, with the checksum over the first 13.
                byte[] cmd = new byte[16];
                cmd[0] = 1;
                cmd[1] = 76;
                cmd[2] = 9;
                cmd[3] = 0;
                cmd[4] = header.appId;
                int pos = 5;
                for (int n = 0; n < 4; n++) {
                    cmd[pos++] = startAddress[n];
                }
                for (int n = 0; n < 4; n++) {
                    cmd[pos++] = appData[n];
                }
                int checksum = Checksum.compute(checksumType & 0xff, cmd, 13);
                cmd[pos++] = (byte) checksum;
                cmd[pos++] = (byte) (checksum >> 8);
                cmd[pos] = 23;
                sender.trace("OTASetAppMetadataCmd: %s", CommonUtils.bytesToHex(cmd));
                ((CypressLockConnection) sender.connection).sendCommand(cmd);
                break;
            }

            case 6: // Program Data
                sendNextBlock();
                break;

            case 7: {
                LOGI("# Step%d. Verify Application [TS %dms]", option, elapsed());
                TaskBase.removePostTask(waitForVerifyTask);
                progressPercent = 86;
                notifyProgress();

                StateMachine sender = commandSender;
                FileHeader header = firmwareImage.header;
                // Payload is just the app id: 4 + 1 + 3 = 8 bytes, checksum over the first 5.
                byte[] cmd = new byte[8];
                cmd[0] = 1;
                cmd[1] = 49;
                cmd[2] = 1;
                cmd[3] = 0;
                cmd[4] = header.appId;
                int checksum = Checksum.compute(header.checksumType & 0xff, cmd, 5);
                cmd[5] = (byte) checksum;
                cmd[6] = (byte) (checksum >> 8);
                cmd[7] = 23;
                sender.trace("OTAVerifyAppCmd: %s", CommonUtils.bytesToHex(cmd));
                ((CypressLockConnection) sender.connection).sendCommand(cmd);
                break;
            }

            case 8:
                LOGI("# Step%d. Exit Bootloader [TS %dms]", option, elapsed());
                progressPercent = 89;
                notifyProgress();
                // The ticker moves progress from 89 toward 99 while the lock leaves the bootloader
                // and reconnects.
                TaskBase.postTask(waitForBaseInfoTask);

                sendExitBootloaderCommand();
                break;

            case 9:
                LOGI("# Step%d. Check new firmware baseinfo [TS %dms]", option, elapsed());
                TaskBase.removePostTask(waitForBaseInfoTask);
                progressPercent = 99;
                notifyProgress();

                // 00002a28 is the standard Bluetooth Software Revision String characteristic;
                // SoftwareRevCallback receives the value read.
                bleGatt.readByUuid("00002a28-0000-1000-8000-00805f9b34fb", new SoftwareRevCallback(this));
                break;

            case 10:
                LOGI("# Update success! Takes a total of %d milliseconds", elapsed());
                // Removes every remaining posted task, including the five-minute timeout, before
                // the success notification is posted.
                TaskBase.removePostTasks();

                TaskBase.postTask(new NotifyRunnable(this));

                setKeepConnection(false);
                break;
        }
    }

    /**
     * Also used by onStepFailed to leave the bootloader during steps 5 to 7. It reads the checksum
     * type from firmwareImage, so an image must already be parsed.
     */
    public void sendExitBootloaderCommand() {
        // Resets the counter so the reconnect limit after the reboot starts from zero.
        reconnectCount = 0;
        StateMachine sender = commandSender;
        byte checksumType = firmwareImage.header.checksumType;
        // No payload: 4 + 0 + 3 = 7 bytes, with the checksum over the first 4.
        byte[] cmd = new byte[7];
        cmd[0] = 1;
        cmd[1] = 59;
        cmd[2] = 0;
        cmd[3] = 0;
        int checksum = Checksum.compute(checksumType & 0xff, cmd, 4);
        cmd[4] = (byte) checksum;
        cmd[5] = (byte) (checksum >> 8);
        cmd[6] = 23;
        sender.trace("OTAExitBootloaderCmd: %s", CommonUtils.bytesToHex(cmd));
        ((CypressLockConnection) sender.connection).sendCommand(cmd);
    }

    /**
     * Sends one chunk per call, using lineIndex as the current block and dataOffset as the
     * position inside it.
     */
    public void sendNextBlock() {
        FirmwareFile image = firmwareImage;
        boolean resend = false;
        // When lineIndex has passed the last block, the cursor is reset and the step succeeds.
        if (image.lineIndex >= image.dataBlocks.size()) {
            LOGI("# Sending block notification completed");
            LOGI("# Sending block taken %d seconds", TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - blockStartTime));
            blockStartTime = 0;
            firmwareImage.lineIndex = 0;
            postSuccess();
            return;
        }

        DataBlock block = (DataBlock) image.dataBlocks.get(image.lineIndex);
        byte[] data = block.data;
        int offset = image.dataOffset;
        int length = data.length - offset;
        // A block goes out in chunks of at most 300 bytes; its last chunk is sent with the program command
        boolean lastChunk;
        // Example: a 700-byte block goes out as 300 bytes at offset 0, then 300 at offset 300
        // (both with command 71), then the remaining 100 as the last chunk with command 73.
        if (length > 300) {
            length = 300;
            lastChunk = false;
        } else {
            lastChunk = true;
        }
        byte[] chunk = new byte[length];
        System.arraycopy(data, offset, chunk, 0, length);

        if (lastChunk) {
            byte checksumType = image.header.checksumType;
            byte[] address = block.address;

            // CRC-32 over the whole block data
            long crc = 4294967295L;
            // Processes each byte as two 4-bit lookups, since the inner loop runs for n = 1 and n
            // = 0. It starts from all ones and inverts at the end. The CRC covers the whole block,
            // not just this chunk.
            for (byte value : data) {
                crc = (value & 0xffL) ^ crc;
                for (int n = 1; n >= 0; n--) {
                    crc = (crc >> 4) ^ Checksum.Crc32.TABLE[(int) (crc & 0xfL)];
                }
            }
            int crcValue = (int) (~crc & 0xffffffffL);
            byte[] crcBytes = new byte[4];
            for (int n = 0; n < 4; n++) {
                // The CRC is placed low byte first.
                crcBytes[n] = (byte) (crcValue >> n * 8);
            }

            // Adds 8 payload bytes for the 4-byte address and 4-byte CRC; for a 100-byte last
            // chunk the payload is 108, the frame 115 bytes, and the checksum covers the first
            // 112.
            int payloadLength = length + 8;
            byte[] cmd = new byte[payloadLength + 7];
            cmd[0] = 1;
            cmd[1] = 73;
            cmd[2] = (byte) payloadLength;
            cmd[3] = (byte) (payloadLength >> 8);
            int pos = 4;
            for (int n = 0; n < 4; n++) {
                cmd[pos++] = address[n];
            }
            for (int n = 0; n < 4; n++) {
                cmd[pos++] = crcBytes[n];
            }
            for (int n = 0; n < length; n++) {
                cmd[pos++] = chunk[n];
            }
            int checksum = Checksum.compute(checksumType & 0xff, cmd, cmd.length - 3);
            cmd[pos++] = (byte) checksum;
            cmd[pos++] = (byte) (checksum >> 8);
            cmd[pos] = 23;
            ((CypressLockConnection) commandSender.connection).sendCommand(cmd);
            // Moves the cursor to the start of the next block; nothing is posted afterwards, so
            // the next block waits for another call into sendNextBlock.
            image.dataOffset = 0;
            // The pre-increment makes the logged count one-based, e.g. [ 1 / 40 ] after the first
            // block.
            image.trace("# Program block [ %d / %d ]", ++image.lineIndex, image.dataBlocks.size());
        } else {
            byte checksumType = image.header.checksumType;
            byte[] cmd = new byte[length + 7];
            cmd[0] = 1;
            cmd[1] = 71;
            cmd[2] = (byte) length;
            cmd[3] = (byte) (length >> 8);
            int pos = 4;
            for (int n = 0; n < length; n++) {
                cmd[pos++] = chunk[n];
            }
            int checksum = Checksum.compute(checksumType & 0xff, cmd, length + 4);
            cmd[pos++] = (byte) checksum;
            cmd[pos++] = (byte) (checksum >> 8);
            cmd[pos] = 23;
            ((CypressLockConnection) commandSender.connection).sendCommand(cmd);
            // Intermediate chunks chain themselves: the offset advances and the next chunk follows
            // 30 ms later through sendNextBlockTask.
            image.dataOffset += length;
            resend = true;
        }

        if (resend) {
            TaskBase.postTask(30L, sendNextBlockTask);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Reconnect Control">
    public boolean tryReconnect() {
        switch (step) {
            case 2:
                // The task increments the count before each try, so eleven attempts, five seconds
                // apart, run before 11 > 10 ends the update.
                if (reconnectCount > 10) {
                    LOGE("# Step%d. After reset OTA mode, reconnect lock failed!", step);

                    reconnectCount = 0;
                    postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_reset_oad_mode_failed));
                    return true;
                }

                LOGI("# Step%d. After reset OTA mode, we will try reconnect immediately ...", step);
                TaskBase.postTask(5000L, reconnectOtaModeTask);
                return true;

            case 5:
            case 6:
            case 7:
                // A set reason means the disconnect follows the exit-bootloader command sent by
                // onStepFailed, so the update aborts with that reason. Otherwise the method
                // returns false and the caller posts its own error.
                if (!TextUtils.isEmpty(interruptReason)) {
                    abort(interruptReason);
                    return true;
                }
                break;

            case 8:
                // Each reconnectTask run counts one attempt, with the same limit of eleven as step
                // 2.
                if (reconnectCount > 10) {
                    LOGE("# Step%d. After reboot, reconnect lock failed!", step);

                    reconnectCount = 0;
                    postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_reconnect_failed));
                    return true;
                } else {
                    LOGI("# Step%d. After reboot, we will try reconnect immediately ...", step);
                    TaskBase.postTask(5000L, reconnectTask);
                }
                return true;
        }

        return false;
    }
    //</editor-fold>

    public void notifyProgress() {
        // The observer must be a FirmwareUpdateTask; progressPercent itself is not passed to the
        // listener.
        Observer observer = callback;
        if (observer != null) {
            Callbacks.LifecycleListener listener = ((FirmwareUpdateTask) observer).listener;
            if (listener != null) {
                listener.onProgress();
            }
        }
    }

    //<editor-fold desc="Implement Details">
    public void onFirmwareFileReady(File file) {
        try {
            LOGI("# FILE       : %s", file.getPath());
            LOGI("# Except MD5 : %s", expectedMd5);
            String realMd5 = FileUtils.computeMd5(file.getPath());
            LOGI("# Real MD5   : %s", realMd5);
            LOGI("# Total %dbytes", file.length());

            // An MD5 mismatch or a failed parse is thrown and caught below with any other
            // exception, so every failure takes the same cleanup and retry path.
            if (!TextUtils.isEmpty(expectedMd5) && !expectedMd5.equalsIgnoreCase(realMd5)) {
                String error = "# Download file md5 mismatch!";
                throw new IllegalArgumentException(error);
            }

            firmwareImage = new FirmwareFile();
            boolean result = firmwareImage.parse(file);
            trace("# Parse image file %s", result ? "success" : "failed!");
            if (!result) {
                String error = "# Download file parse failed!";
                throw new IllegalArgumentException(error);
            }

            firmwareImage.printSummary();
        } catch (Exception ex) {
            // Deletes the bad file so the next downloadFirmware call fetches it again instead of
            // reusing the cached copy.
            if (file.exists()) {
                boolean result = file.delete();
                trace("# Clean \"%s\" %s", file.getPath(), result ? "success" : "failed!");
            }

            downloadRetries++;
            // Retries every 5 s until the counter passes 5, then fails with an image error.
            if (downloadRetries > 5) {
                postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_image_file));
            } else {
                TaskBase.postTask(5000L, downloadRetryTask);
            }
            return;
        }

        postSuccess();
    }

    /**
     * The limit check comes first because retry tasks re-enter here after the counter has already
     * been increased.
     */
    public void downloadFirmware() {
        if (downloadRetries > 5) {
            postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_download));
            return;
        }

        String fileName = "";
        try {
            // The local file name comes from the decoded URL path; on a malformed URL the name
            // stays empty.
            fileName = UrlUtils.decodeUrlPath(new URL(firmwareUrl).getFile());
        } catch (MalformedURLException ignore) {
        }
        File imageFile = new File(UrlBuilder.getUpdateFilePath(fileName));
        // An already downloaded file is reused without network access but still goes through the
        // MD5 and parse checks.
        if (imageFile.exists()) {
            LOGI("# \"%s\" already download", imageFile.getPath());
            onFirmwareFileReady(imageFile);
            return;
        }

        LOGI("# Start to download \"%s\" ...", imageFile.getName());
        new GetRequest<File>(firmwareUrl)
                .tag(this)
                .execute(new FileCallback(UrlBuilder.getUpdateDirPath(), imageFile.getName()) {
                    @Override
                    public void onSuccess(HttpResult<File> result) {
                        File file = result.data;
                        LOGI("# Download onSuccess \"%s\"", file.getPath());
                        onFirmwareFileReady(file);
                    }

                    @Override
                    public void onError(HttpResult<File> result) {
                        LOGE("# Download onError! (%d / %d)", downloadRetries, 5);

                        // Both the error callback and an ERROR progress status add an attempt and
                        // schedule downloadRetryTask.
                        downloadRetries++;
                        TaskBase.postTask(5000L, downloadRetryTask);
                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                        LOGI("# DownloadProgress status %d", progress.status);
                        switch (progress.status) {
                            case Progress.ERROR:
                                LOGE("# DownloadProgress onError! (%d / %d)", downloadRetries, 5);

                                downloadRetries++;
                                TaskBase.postTask(5000L, downloadRetryTask);
                                break;

                            case Progress.LOADING:
                                LOGI("# DownloadProgress %f", progress.fraction);
                                break;
                        }
                    }
                });
    }
    //</editor-fold>

    //<editor-fold desc="Private Implement">
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_timeout));
        }
    };

    public Runnable downloadRetryTask = new Runnable() {
        @Override
        public void run() {
            downloadFirmware();
        }
    };

    /**
     * Each run counts one attempt and connects through the lock connection to the lock's Bluetooth
     * device.
     */
    public Runnable reconnectOtaModeTask = new Runnable() {
        @Override
        public void run() {
            reconnectCount++;
            CypressLockConnection connection = lockConnection;
            LockDevice bleLock = lock.getBleLock();
            if (connection.connect(bleLock.getBluetoothDevice(), null)) {
                // On success the request and both handler references point at this updater; abort
                // clears the handler references again.
                connection.request = bleLock;
                connection.handler = CypressOtaUpdater.this;
                connection.handle = CypressOtaUpdater.this;
            } else {
                // A synchronous connect failure goes back through onConnectFailed, and so through
                // tryReconnect and its limit.
                onConnectFailed(bleLock, AlfredError.CONNECTION_CREATE_FAILED);
            }
        }
    };

    public Runnable disconnectLockTask = new Runnable() {
        @Override
        public void run() {
            lockConnection.disconnect();
        }
    };

    public Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            reconnectCount++;
            LockDevice bleLock = lock.getBleLock();
            // Reconnecting through the GATT manager is not supported; the attempt is reported as failed
            onConnectFailed(bleLock, AlfredError.REQUSET_NOT_SUPPORTED);
        }
    };

    public Runnable disconnectGattTask = new Runnable() {
        @Override
        public void run() {
            bleGatt.disconnect();
        }
    };

    public Runnable sendNextBlockTask = new Runnable() {
        @Override
        public void run() {
            sendNextBlock();
        }
    };

    /**
     * Starting from 1, it notifies for 2 through 9, then the increment to 10 stops the chain
     * without a notification; step 2 sets 10 anyway.
     */
    public Runnable waitForBootloaderTask = new Runnable() {
        @Override
        public void run() {
            if (++progressPercent < 10) {
                notifyProgress();
                TaskBase.postTask(2000L, waitForBootloaderTask);
            }
        }
    };

    public Runnable waitForMtuTask = new Runnable() {
        @Override
        public void run() {
            // Runs from 10 and notifies for 11 through 19 before step 3 sets 20.
            if (++progressPercent < 20) {
                notifyProgress();
                TaskBase.postTask(2000L, waitForMtuTask);
            }
        }
    };

    public Runnable waitForVerifyTask = new Runnable() {
        @Override
        public void run() {
            if (++progressPercent < 86) {
                notifyProgress();
                TaskBase.postTask(2000L, waitForVerifyTask);
            }
        }
    };

    public Runnable waitForBaseInfoTask = new Runnable() {
        @Override
        public void run() {
            // Runs from 89 and notifies for 90 through 98 before step 9 sets 99 and removes it.
            if (++progressPercent < 99) {
                notifyProgress();
                TaskBase.postTask(2000L, waitForBaseInfoTask);
            }
        }
    };
    //</editor-fold>
}
