/*
 * Drives a firmware update of a lock as a numbered sequence of steps: download and verify the
 * image, reset the lock into update mode, set the MTU, negotiate and upload the image block by
 * block, enable it, then read back the software and firmware revisions. StepProcessor calls onStep
 * for each step, and each step is finished by a callback or scheduled task calling postSuccess or
 * postError. Connection events from the BLE client and the OAD transport arrive through
 * onConnected, onConnectedUpdateMode, onDisconnected and onConnectFailed, and tryRecover decides
 * for each step whether to reconnect or fail. Shared state is the step number, three retry
 * counters and a progress percent that timed Runnables advance between steps. The listener must be
 * a FirmwareUpdateTask that is also a LockListener, since both casts are made on it.
 */
package com.elrifen.library.oad;

import android.os.SystemClock;

import com.elrifen.library.core.model.AbstractDevice;
import com.elrifen.library.R;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.callback.Callbacks;
import com.elrifen.library.callback2.StepProcessor;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.callback3.FileCallback;
import com.elrifen.library.core.net.okgo.model.Progress;
import com.elrifen.library.core.net.okgo.request.GetRequest;
import com.elrifen.library.lock.Completable;
import com.elrifen.library.lock.DeviceContext;
import com.elrifen.library.lock.FirmwareUpdateTask;
import com.elrifen.library.lock.BleConnectionManager;
import com.elrifen.library.lock.LockConnectionListener;
import com.elrifen.library.lock.LockDevice;
import com.elrifen.library.lock.LockListener;
import com.elrifen.library.log.Logger;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model2.HttpResult;
import com.elrifen.library.reserved.ReservedMarker;
import com.elrifen.library.util.CommonUtils;
import com.elrifen.library.util.FileUtils;
import com.elrifen.library.util.UrlBuilder;
import com.elrifen.library.util.ZipExtractor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import urlutil.UrlUtils;

/**
 * <br>  - File Loading Stage.
 * <br>  - Next Step: OAD Stage [Callback: OadUpdater.onConnected]
 *
 * <p> OAD Stage. </p>
 * <br>  - ResetMTU -> WriteControl -> CheckIdentify -> BeginProgram -> UploadBlock -> EnableImage
 * <br>  - Next Step: (Update Successful) / (Update Failed)
 *
 * <p> Check Stage. </p>
 * <br>  - Upgrade is complete after checking baseinfo and firmware version.
 *
 * <p> OadProfile(Transport). </p> Update stage interaction with the lock (sending control codes,
 * <br> transmitting data, etc.)
 *
 */
public final class OadUpdater extends StepProcessor
        implements Completable, LockConnectionListener, OadStateHandler {

    /**
     * Shared BLE client singleton, used for normal-mode connects, characteristic reads, the
     * listener registration and disconnects.
     */
    public BleConnectionManager bleClient;
    /**
     * OAD transport singleton: it authenticates, sets the MTU, writes control codes, the image
     * identity and blocks, and reconnects during the burn.
     */
    public OadProfile          oadHandler;
    /**
     * Parsed firmware image; it is null until processDownloadedFile succeeds, so steps 5 and 7
     * depend on step 1 having finished.
     */
    public OadImage            image;

    public KdsLock lock;
    public String  firmwareUrl;
    /**
     * MD5 the downloaded file must match; null or empty skips the check.
     */
    public String  expectedMd5;

    public Completable.Observer listener;

    /**
     * Attempt counter shared by downloadFirmware and processDownloadedFile; it starts at 1 in step
     * 1, and the update gives up once it exceeds 5.
     */
    public int downloadRetries;
    /**
     * Counts upload-stage disconnects across the whole update; the sixth one aborts.
     */
    public int blockRetries;
    /**
     * Reconnect attempts in the current outage; zeroed on every successful connect and when step 2
     * begins.
     */
    public int reconnectRetries;

    /**
     * Percent reported to the caller, kept below 100 until completion; onStep sets fixed values
     * and the wait tasks tick it up in between.
     */
    public int progressPercent;
    /**
     * Set in complete() and cleared by an upload retry; while false, steps 2 to 6 leave progress
     * alone, so a retried burn does not pull the bar back to 10.
     */
    public boolean updating;

    public long blockStartTime;

    /**
     * Overall watchdog, posted once for 300000 ms (five minutes) in complete(); if it runs, the
     * update fails with a timeout.
     */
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
     * Reconnects through the OAD transport after a disconnect in step 2 or 7; each attempt counts
     * toward the limit in tryRecover.
     */
    public Runnable burnRetryTask = new Runnable() {
        @Override
        public void run() {
            reconnectRetries++;
            oadHandler.connect(lock.getBleLock(), OadUpdater.this);
        }
    };

    /**
     * Reconnects through the normal BLE client after the reboot step, also counting toward
     * reconnectRetries.
     */
    public Runnable reconnectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            reconnectRetries++;
            bleClient.connect(lock.getBleLock(), OadUpdater.this);
        }
    };

    /**
     * In step 2 this disconnect is deliberate: onDisconnected then sends tryRecover into its
     * reconnect path, and the reconnect callback moves the step on.
     */
    public Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            bleClient.disconnect();
        }
    };

    public Runnable sendBlockTask = new Runnable() {
        @Override
        public void run() {
            sendNextBlock();
        }
    };

    /**
     * Reads a characteristic by UUID and passes the bytes to FirmwareRevCallback, whose
     * postSuccess ends the check stage.
     */
    public Runnable readFirmwareRevTask = new Runnable() {
        @Override
        public void run() {
            bleClient.readByUuid("00002a26-0000-1000-8000-00805f9b34fb", new FirmwareRevCallback(OadUpdater.this));
        }
    };

    /**
     * Progress filler during the download. Step 1 sets 1 and posts this at once; each run adds one
     * and, while the value is below 10, reports it and reposts itself 2 seconds later. The bar
     * shows 9 after about 14 seconds, then the run that reaches 10 stops without reporting.
     */
    public Runnable resetWaitTask = new Runnable() {
        @Override
        public void run() {
            progressPercent++;
            if (progressPercent < 10) {
                notifyProgress();
                TaskBase.postTask(2000, resetWaitTask);
            }
        }
    };

    /**
     * Same ticking pattern, posted by step 2 after progress is set to 10 and capped below 30; step
     * 3 removes it.
     */
    public Runnable mtuWaitTask = new Runnable() {
        @Override
        public void run() {
            progressPercent++;
            if (progressPercent < 30) {
                notifyProgress();
                TaskBase.postTask(2000, mtuWaitTask);
            }
        }
    };

    public Runnable reconnectWaitTask = new Runnable() {
        @Override
        public void run() {
            progressPercent++;
            if (progressPercent < 80) {
                notifyProgress();
                TaskBase.postTask(2000, reconnectWaitTask);
            }
        }
    };

    /**
     * Ticks from 80 toward 98 while the lock reboots and reconnects; step 9 removes it and sets
     * 99.
     */
    public Runnable baseInfoWaitTask = new Runnable() {
        @Override
        public void run() {
            progressPercent++;
            if (progressPercent < 99) {
                notifyProgress();
                TaskBase.postTask(2000, baseInfoWaitTask);
            }
        }
    };

    /**
     * Contents of info.json from a zip package; its normal field names the image file inside the
     * package.
     */
    public ReservedMarker fileInfo;
    public ReservedMarker stackUpdate;

    /**
     * Step numbers as dispatched by onStep. tryRecover jumps from 7 back to 2 by assigning step
     * directly, which does not call onStep for step 2.
     */
    private static final int UPDATE_STEP_DOWNLOAD   = 1;
    private static final int UPDATE_STEP_RESET_OAD  = 2;
    private static final int UPDATE_STEP_RESET_MTU  = 3;
    private static final int UPDATE_STEP_CHECK_SIZE = 4;
    private static final int UPDATE_STEP_IDENTITY   = 5;
    private static final int UPDATE_STEP_PROGRAM    = 6;
    private static final int UPDATE_STEP_UPLOAD     = 7;
    private static final int UPDATE_STEP_REBOOT     = 8;
    private static final int UPDATE_STEP_CHECK      = 9;
    private static final int UPDATE_STEP_COMPLETE   = 10;
    /**
     * Only stores the inputs and the two singletons; nothing runs until complete(). Every logging
     * call dereferences lock, so it must not be null.
     */
    public OadUpdater(KdsLock lock, String firmwareUrl, String expectedMd5, Completable.Observer listener) {
        this.bleClient = BleConnectionManager.getInstance();
        this.oadHandler = OadProfile.getInstance();
        this.lock = lock;
        this.firmwareUrl = firmwareUrl;
        this.expectedMd5 = expectedMd5;
        this.listener = listener;
    }

    // #####################################
    // Logging
    // #####################################

    @Override
    public void LOGE(String msg) {
        // Each log overload tags the message with the lock's device ID, type and model; the
        // formatted variants use the default locale, so number formatting follows the device
        // setting.
        Logger.error(TAG, msg, lock.getDeviceID(), lock.getType().toString(), lock.getModel());
    }

    @Override
    public void LOGE(String msgFormat, Object... args) {
        Logger.error(TAG, String.format(Locale.getDefault(), msgFormat, args), lock.getDeviceID(),
                lock.getType().toString(), lock.getModel());
    }

    @Override
    public void LOGI(String msg) {
        Logger.info(TAG, msg, lock.getDeviceID(), lock.getType().toString(), lock.getModel());
    }

    @Override
    public void LOGI(String msgFormat, Object... args) {
        Logger.info(TAG, String.format(Locale.getDefault(), msgFormat, args), lock.getDeviceID(),
                lock.getType().toString(), lock.getModel());
    }

    @Override
    public void LOGW(String msg) {
        Logger.warn(TAG, msg, lock.getDeviceID(), lock.getType().toString(), lock.getModel());
    }

    @Override
    public void LOGW(String msgFormat, Object... args) {
        Logger.warn(TAG, String.format(Locale.getDefault(), msgFormat, args), lock.getDeviceID(),
                lock.getType().toString(), lock.getModel());
    }

    // #####################################
    // Override Completable
    // #####################################

    @Override
    public void complete() {
        // Starts only when the lock exists and its detail flag is 2; anything else sends the
        // device error to errorStep without starting.
        if (lock != null && lock.getDetailFlag() == 2) {

            LOGI("# Update start!");
            updating = true;
            progressPercent = 0;
            start();
            setKeepConnection(true);
            TaskBase.postTask(300000L, timeoutTask);
            // The DeviceContext wraps this updater as the connection listener; the cast fails if
            // the observer is not also a LockListener.
            bleClient.addListener(new DeviceContext(lock.getDeviceID(), this, (LockListener) listener));
        } else {

            postTask(errorStep, CommonUtils.getResourceString(R.string.ble_upgrade_error_device));
        }
    }

    // #####################################
    // Override LockConnectionListener
    // #####################################

    @Override
    public void onConnected(LockDevice lock) {
        LOGI("# Step%d. lock connected [TS %dms]", step, elapsed());
        // A successful connect refills the retry budget, so the limit in tryRecover applies to
        // each outage separately, not to the whole update.
        reconnectRetries = 0;
        switch (step) {
            // A normal-mode connect in step 2 must authenticate over the OAD transport before the
            // step can go on; failed authentication aborts the update.
            case UPDATE_STEP_RESET_OAD:
                LOGI("# Step%d. OAD Update will start after authentication", step);
                oadHandler.setCallback(new AlfredCallback<Void, AlfredError>() {
                    @Override
                    public void onSucc(Void data) {
                        LOGI("# Step%d. OAD Update will start after 5 seconds ... [TS %dms]", step, elapsed());
                        scheduleTimeout();
                    }

                    @Override
                    public void onFail(AlfredError error) {
                        postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_authentication_failed));
                    }
                });
                oadHandler.authenticate();
                break;
            // After the new image is enabled the lock reboots, and this normal-mode reconnect is
            // the event that lets step 8 move on through scheduleTimeout.
            case UPDATE_STEP_REBOOT:
                LOGI("# Step%d. check firmware version will start after 5 seconds ...", step);
                scheduleTimeout();
                if (stackUpdate != null) {
                    throw null;
                }
            default:
                // ignore the others
                break;
        }
    }

    @Override
    public void onConnectedUpdateMode(LockDevice lock) {
        LOGI("# Step%d. lock connected in update mode [TS %dms]", step, elapsed());
        reconnectRetries = 0;
        // A lock already in update mode at step 2 skips authentication. In any other step an
        // update-mode connection is dropped after one second, which re-enters tryRecover through
        // onDisconnected.
        switch (step) {
            case UPDATE_STEP_RESET_OAD:
                LOGI("# Step%d. OAD Update will start after 5 seconds ...", step);
                scheduleTimeout();
                break;
            default:
                TaskBase.postTask(1000, disconnectTask);

        }
    }

    @Override
    public void onDisconnected(LockDevice lock) {
        LOGI("# Step%d. lock disconnected! [TS %dms]", step, elapsed());
        // Disconnects are expected in steps 2, 7 and 8, where tryRecover reconnects; in any other
        // step the update fails.
        if (!tryRecover()) {
            postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_disconnected));
        }
    }

    // #####################################
    // Override OadStateHandler
    // #####################################

    @Override
    public void onConnectFailed(LockDevice lock, AlfredError error) {
        LOGI("# Step%d. lock connect failed!(%s) [TS %dms]", step, error.toDescription(), elapsed());
        if (!tryRecover()) {
            postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_reconnect_failed));
        }
    }

    // #####################################
    // Override StepProcessor
    // #####################################

    @Override
    public void onStep(int newStep) {
        switch (newStep) {
            // downloadRetries starts at 1, so five attempts are made (counter values 1 to 5)
            // before the sixth call reports a download error.
            case UPDATE_STEP_DOWNLOAD: {
                LOGI("# Step%d. Download firmware file", newStep);
                progressPercent = 1;
                notifyProgress();
                TaskBase.postTask(resetWaitTask);
                downloadRetries = 1;
                downloadFirmware();
            } break;
            case UPDATE_STEP_RESET_OAD: {
                LOGI("# Step%d. Reset OAD mode [TS %dms]", newStep, elapsed());
                if (updating) {
                    TaskBase.removePostTask(resetWaitTask);
                    progressPercent = 10;
                    notifyProgress();
                    TaskBase.postTask(2000, mtuWaitTask);
                }
                // Fresh budget for the reconnects that follow the deliberate disconnect below.
                reconnectRetries = 0;
                if (bleClient.isUpdateMode()) {
                    LOGI("# Device is already on update mode, we will disconnect device immediately ...");
                    TaskBase.postTask(disconnectTask);
                } else {
                    LOGI("# Reseting OAD mode, we will disconnect device after 5 seconds ...");
                    bleClient.enableNotify();
                    TaskBase.postTask(5000, disconnectTask);
                }
            } break;
            case UPDATE_STEP_RESET_MTU: {
                LOGI("# Step%d. Change MTU [TS %dms]", newStep, elapsed());
                if (updating) {
                    TaskBase.removePostTask(mtuWaitTask);
                    progressPercent = 30;
                    notifyProgress();
                }
                oadHandler.setMtu(244);
            } break;
            case UPDATE_STEP_CHECK_SIZE: {
                LOGI("# Step%d. Check block size [TS %dms]", newStep, elapsed());
                if (updating) {
                    progressPercent = 33;
                    notifyProgress();
                }
                // Steps 4, 6 and 8 write the single-byte control codes 1, 3 and 4. onStep never
                // calls postSuccess for steps 3 to 8, so those steps are finished by calls from
                // elsewhere.
                oadHandler.writeControl(new byte[]{1});
            } break;
            case UPDATE_STEP_IDENTITY: {
                LOGI("# Step%d. Check image identify [TS %dms]", newStep, elapsed());
                if (updating) {
                    progressPercent = 36;
                    notifyProgress();
                }
                oadHandler.writeImageIdentify(image.getIdentify());
            } break;
            case UPDATE_STEP_PROGRAM: {
                LOGI("# Step%d. Start OAD progress [TS %dms]", newStep, elapsed());
                if (updating) {
                    progressPercent = 39;
                    notifyProgress();
                }
                oadHandler.writeControl(new byte[]{3});
            } break;
            case UPDATE_STEP_UPLOAD: {
                // Sends one block only; each later block needs another sendNextBlock call.
                sendNextBlock();
            } break;
            case UPDATE_STEP_REBOOT: {
                LOGI("# Step%d. Enable new image [TS %dms]", newStep, elapsed());
                oadHandler.writeControl(new byte[]{4});
            } break;
            case UPDATE_STEP_CHECK: {
                LOGI("# Step%d. Check new firmware baseinfo [TS %dms]", newStep, elapsed());
                // Stops the reboot ticker and pins progress at 99. SoftwareRevCallback then
                // schedules the firmware revision read 5 seconds later, and that read's
                // postSuccess leads to step 10.
                TaskBase.removePostTask(baseInfoWaitTask);
                progressPercent = 99;
                notifyProgress();
                bleClient.readByUuid("00002a28-0000-1000-8000-00805f9b34fb", new SoftwareRevCallback(this));
            } break;
            case UPDATE_STEP_COMPLETE:{
                LOGI("# Update success! Takes a total of %d milliseconds", elapsed());
                TaskBase.removePostTasks();
                // Success is reported asynchronously by UpdateSuccessTask on bleClient's task
                // queue, and the kept connection is released afterwards.
                bleClient.postTask(new UpdateSuccessTask(this));
                setKeepConnection(false);
            } break;
        }
    }

    @Override
    public void onStepSucceeded() {
        nextStep();
    }

    @Override
    public void onStepFailed(int failedStep, Object... args) {
        LOGI("# Update interrupt in step%d, for reason \"%s\" [TS %dms]",
                step, args[0], elapsed());
        // args[0] must be a String; it is cast here and passed on to UpdateInterruptTask as the
        // reason.
        String reason = (String)args[0];
        stop();
        TaskBase.removePostTasks();
        oadHandler.setListener(null);
        oadHandler.disconnect();
        bleClient.disconnect();
        // The lock is marked offline before the failure report is queued, so the observer sees the
        // offline status when it is notified.
        lock.setStatus(AbstractDevice.STATUS_OFFLINE);
        bleClient.postTask(new UpdateInterruptTask(this, reason));
        setKeepConnection(false);
    }

    // #####################################
    // Internal methods
    // #####################################

    /**
     * Download firmware file from server, if file already download simply use it.
     */
    public void downloadFirmware() {
        // Checked before each attempt: after five failures the counter is 6, and this call reports
        // the error instead of downloading.
        if (downloadRetries > 5) {
            postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_download));
            return;
        }

        String filename = "";
        try {
            // The cache file name is decoded from the URL's file part, so repeating an update from
            // the same URL reuses a file already in the update directory.
            filename = UrlUtils.decodeFileName(new URL(firmwareUrl).getFile());
        } catch (MalformedURLException e) {
        }
        File targetFile = new File(UrlBuilder.getUpdateFilePath(filename));
        // An existing file skips the network. If the cached file is bad, processDownloadedFile
        // deletes it, so the retry downloads it again.
        if (targetFile.exists()) {
            LOGI("# \"%s\" already download", targetFile.getPath());
            processDownloadedFile(targetFile);
        } else {
            LOGI("# Start to download \"%s\" ...", targetFile.getName());
            GetRequest<File> downloadRequest = new GetRequest<File>(firmwareUrl)
                    .tag(this);

            downloadRequest.execute(new FileCallback(UrlBuilder.getUpdateDirPath(),targetFile.getName()) {
                @Override
                public void onSuccess(HttpResult<File> response) {
                    File downFile = response.data;
                    LOGI("# Download onSuccess \"%s\"", downFile.getPath());
                    processDownloadedFile(downFile);
                }

                @Override
                public void downloadProgress(Progress response) {
                    LOGI("# DownloadProgress status %d", response.status);
                    switch (response.status) {
                        case Progress.ERROR:{
                            LOGE("# DownloadProgress onError! (%d / %d)", downloadRetries, 5);
                            downloadRetries++;
                            TaskBase.postTask(5000, downloadRetryTask);
                        }break;
                        case Progress.LOADING:{
                            LOGI("# DownloadProgress %f", response.fraction);
                        }break;
                    }
                }

                @Override
                public void onError(HttpResult<File> response) {
                    LOGE("# Download onError! (%d / %d)", downloadRetries, 5);
                    downloadRetries++;
                    // Each failure bumps the shared counter and reruns downloadFirmware 5 seconds
                    // later through downloadRetryTask.
                    TaskBase.postTask(5000, downloadRetryTask);
                }
            });
        }
    }

    public void processDownloadedFile(File downloadFile) {
        File infoFile = null;
        try {
            LOGI("# FILE       : %s", downloadFile.getPath());
            LOGI("# Except MD5 : %s", expectedMd5);
            String realMd5 = FileUtils.computeMd5(downloadFile.getPath());
            LOGI("# Real MD5   : %s", realMd5);

            // The check runs only when an expected value is given. The comparison ignores case and
            // surrounding spaces, and a null computed MD5 counts as a mismatch.
            if (expectedMd5 != null && !expectedMd5.isEmpty()
                    && (realMd5 == null || !expectedMd5.trim().equalsIgnoreCase(realMd5.trim()))) {
                throw new IllegalStateException("# Firmware file MD5 mismatch!");
            }

            // A .zip file is a package whose info.json names the image to burn.
            if (downloadFile.getPath().endsWith(".zip")) {
                LOGI("# We will update use a firmware package");
                infoFile = new File(UrlBuilder.getUpdateFilePath("info.json"));
                // Extraction runs only when info.json is absent; the finally block deletes
                // info.json, so each call extracts the package again.
                if (!infoFile.exists()) {
                    LOGI("Missing %s, try to unzip ...", "info.json");
                    ZipExtractor.extract(downloadFile.getPath(), UrlBuilder.getUpdateDirPath());
                }

                fileInfo = (ReservedMarker) FileUtils.readJsonFile(infoFile);
                if (fileInfo == null) {
                    throw new IllegalArgumentException("Illegal format info.json");
                } else if (fileInfo.normal == null) {
                    throw new IllegalArgumentException("# Missing normal info!");
                }
                // From here on downloadFile is the image inside the package, not the zip.
                downloadFile = new File(UrlBuilder.getUpdateFilePath(fileInfo.normal));
            }
        } catch (Exception e) {
            // Any failure deletes the file being processed, so it is not reused, and counts
            // against the same five-attempt limit as the downloads.
            if (downloadFile.exists()) {
                trace("# Clean \"%s\" %s", downloadFile.getPath(),
                        downloadFile.delete() ? "success": "failed!");
            }
            downloadRetries++;
            if (downloadRetries > 5) {
                postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_image_file));
            } else {
                TaskBase.postTask(5000, downloadRetryTask);
            }
            return;
        } finally {
            if (infoFile != null && infoFile.exists()) {
                trace("# Clean \"%s\" %s", infoFile.getPath(), infoFile.delete() ? "success": "failed!");
            }
        }

        LOGI("# Total %dbytes", downloadFile.length());
        image = new OadImage(downloadFile);
        image.printHeader();
        // postSuccess ends step 1 with image in place for the identity and upload steps.
        postSuccess();
    }

    public boolean tryRecover() {
        // Returns true when the current step has its own recovery, even when that recovery is to
        // report an error; false lets the caller report its generic error.
        switch (step) {
            case UPDATE_STEP_RESET_OAD: {
                // Example: step 2 starts with the counter at 0, and each burnRetryTask run raises
                // it. After the 11th attempt fails, the counter is 11, which exceeds 10, so the
                // update fails.
                if (reconnectRetries > 10) {
                    LOGE("# Step%d. After reset OAD mode, reconnect lock failed!", step);
                    reconnectRetries = 0;
                    postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_reset_oad_mode_failed));
                } else {
                    LOGI("# Step%d. After reset OAD mode, we will try reconnect after 10 seconds ...", step);
                    TaskBase.postTask(10000L, burnRetryTask);
                }
                return true;
            }
            case UPDATE_STEP_UPLOAD: {
                long elapsed = (SystemClock.elapsedRealtime() - blockStartTime) / 1000;
                LOGI("# Sending block taken %d seconds", elapsed);
                blockStartTime = 0;
                // Disconnects 1 to 5 each restart the burn from step 2 one second later; the sixth
                // aborts the update.
                blockRetries++;
                if (blockRetries > 5) {
                    LOGE("# Step%d. Sending block retry too much times!", step);
                    blockRetries = 0;
                    postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_disconnected));
                } else {
                    reconnectRetries = 0;
                    TaskBase.postTask(1000, burnRetryTask);
                    LOGI("# Return to Step2, we will retry to burn the file");
                    updating = false;
                    // Because step is assigned directly, no new disconnect or progress reset
                    // happens. The burnRetryTask reconnect lands in onConnected for step 2, which
                    // authenticates and proceeds from there.
                    step = UPDATE_STEP_RESET_OAD;
                }
                return true;
            }
            case UPDATE_STEP_REBOOT: {
                // Same limit as step 2: the reconnect that raises the counter to 11 and still
                // fails ends the update.
                if (reconnectRetries > 10) {
                    LOGE("# Step%d. After reboot, reconnect lock failed!", step);
                    reconnectRetries = 0;
                    postError(CommonUtils.getResourceString(R.string.ble_upgrade_error_reconnect_failed));
                } else {

                    if (stackUpdate != null) {
                        throw null;
                    }

                    LOGI("# Step%d. After reboot, we will try reconnect after 10 seconds ...", step);
                    // Posted without delay on every retry, so each failed post-reboot reconnect
                    // sets progress back to 80 and restarts baseInfoWaitTask.
                    TaskBase.postTask(new Runnable() {
                        @Override
                        public void run() {
                            TaskBase.removePostTask(reconnectWaitTask);
                            progressPercent = 80;
                            notifyProgress();
                            TaskBase.postTask(2000, baseInfoWaitTask);
                        }
                    });
                    TaskBase.postTask(10000, reconnectTimeoutTask);
                }
                return true;
            }
            default:
                return false;
        }
    }

    public void sendNextBlock() {
        // One block per call, taken from image, so image must already be parsed.
        byte[] blockImg = image.nextBlock();
        oadHandler.writeBlock(blockImg);
    }

    public void notifyProgress() {
        // Forwards a progress event to the caller's lifecycle callback. A listener that is not a
        // FirmwareUpdateTask makes the cast throw, and a null callback drops the event.
        if (listener != null) {
            Callbacks.LifecycleListener callback = ((FirmwareUpdateTask) listener).listener;
            if (callback != null) {
                callback.onProgress();
            }
        }
    }
}
