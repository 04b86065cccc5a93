/*
 * Pairs a BLE door lock with the user's account by running a fixed list of steps one at a time.
 * The steps connect, check the admin code, read identity and version data, authenticate, read lock
 * info and keys, adjust lock settings, then bind and upload the device to the server and refresh
 * the device list. startCallback starts the flow after construction. Each step ends by calling
 * nextStep, which posts the next entry of steps after 500 ms, or postError, which lets errorTask
 * either skip the step or end the flow. stepIndex is the shared cursor that the BLE callbacks, the
 * timeout and the retry logic read to decide what an event means. Data read from the lock collects
 * in lock, which is added to the repository at start and removed again on failure.
 */
package com.elrifen.library.lock;

import android.os.SystemClock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.callback2.ParamTask;
import com.elrifen.library.callback2.ResultCallback;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.api.ForwardingKdsLockCallback;
import com.elrifen.library.api.JsonCallbackForwarder;
import com.elrifen.library.api.NullSafeDefaultJsonObjectCallback;
import com.elrifen.library.core.model.DevicePlatform;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device.DeviceDeleter;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.device.LockKeyScanner;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockAccessData;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;
import com.elrifen.library.util.CommonUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manager used by every step is inherited from AbstractLockSession, since it is not declared
 * here; the public fields below are shared by all steps and their callbacks.
 */
public abstract class PairingFlow extends AbstractLockSession {

    /**
     * One pairing step. It must end by calling nextStep or postError, or hand that duty to a
     * callback as configureReportApi does; otherwise the flow only ends at the 90 second timeout.
     */
    public interface Step {
        void run();
    }

    public DeviceRepositoryProxy deviceManager;
    public AlfredBleDevice bleDevice;
    public KdsLock lock;
    /**
     * Set one second after the actual start, so elapsedTime begins near -1000 ms.
     */
    public long startTime;
    public String adminCode;

    /**
     * -1 while idle or after finishing, otherwise the index into steps of the step now running.
     */
    public int stepIndex;
    public ArrayList<Step> steps;

    /**
     * Indices returned by addStep in initSteps. With the current order they are 0, 1, 2, 7, 19, 20
     * and 22; the first six mark the steps whose failure ends pairing in errorTask.
     */
    public int connectStep;
    public int checkMastercodeStep;
    public int systemIdStep;
    public int authStep;
    public int bindStep;
    public int updateInfoStep;
    public int reconstructStep;

    /**
     * Used only by reconstructDevices; nextStep and startCallback reset it to 0.
     */
    public int retryCount;

    /**
     * Posted once by startCallback for 90 s after start; ends the flow whichever step it
     * interrupts.
     */
    public final Runnable timeoutTask = new Runnable() {
        @Override
        public final void run() {
            // Past updateInfoStep (20) the server already holds the device info, so a timeout
            // during steps 21 to 23 still counts as success.
            if (stepIndex > updateInfoStep) {
                finishSuccessfully();
            } else {
                finish(AlfredError.REQUEST_TIMEOUT);
            }
        }
    };

    /**
     * Runs steps.get(stepIndex); every step transition goes through this task.
     */
    public final Runnable stepTask = new Runnable() {
        @Override
        public final void run() {
            // Because startTime lies one second ahead, this only trips about 91 s after start.
            // When it does, nothing is posted, so the flow stops advancing.
            if (elapsedTime() >= 90 * 1000) {
                error("### Now pairing was timeout, skip!!!");
            } else {
                trace("### Step%d processing ... [TS: %dms]", stepIndex, elapsedTime());
                try {
                    // An exception thrown by a step becomes INTERNAL_ERROR and goes through
                    // errorTask like any other failure, so the same skip-or-end rule applies.
                    steps.get(stepIndex).run();
                } catch (Exception e) {
                    postError(AlfredError.INTERNAL_ERROR);
                }
            }
        }
    };

    /**
     * Receives the AlfredError through its param field, set by postError.
     */
    public final ParamTask errorTask = new ParamTask() {
        @Override
        public final void execute(Object result) {
            AlfredError error = (AlfredError) result;
            warn("### Step%d on error, for reason \"%s\"! [TS: %dms]", stepIndex, error.toDescription(), elapsedTime());
            // Failures of the essential steps end the pairing, the others are skipped
            if (stepIndex >= 0 && stepIndex != connectStep && stepIndex != checkMastercodeStep
                    && stepIndex != systemIdStep && stepIndex != authStep && stepIndex != bindStep
                    && stepIndex != updateInfoStep) {
                // For example, a failed model number read at step 3 moves on to step 4 after 500
                // ms. A stepIndex of -1, meaning already finished, takes the finish branch
                // instead.
                trace("## The process will be continue ...");
                stepIndex++;
                TaskBase.postTask(500, stepTask);
            } else {
                finish(error);
            }
            // Cleared after use so a stale error is not kept between failures.
            param = null;
        }
    };

    /**
     * Only builds the step list. lock stays null until startCallback runs, so no step may run
     * before that.
     */
    public PairingFlow(AlfredBleDevice bleDevice) {
        super(bleDevice.getDeviceID());
        this.bleDevice = bleDevice;
        this.lock = null;
        this.deviceManager = DeviceRepositoryProxy.getInstance();
        initSteps();
    }

    /**
     * Gives each step a fresh retry budget, then schedules the following step rather than calling
     * it directly.
     */
    public final void nextStep() {
        retryCount = 0;
        stepIndex++;
        TaskBase.postTask(500, stepTask);
    }

    /**
     * Returns the new step's index. Starting from -1, the first call returns 0 and the
     * twenty-fourth returns 23.
     */
    public final int addStep(Step step) {
        steps.add(step);
        return ++stepIndex;
    }

    public final long elapsedTime() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    /**
     * The order here is the run order. Inserting a step shifts the stored index fields with it,
     * but the hard-coded case 0 in the connection callbacks assumes connectDevice stays first.
     */
    public final void initSteps() {
        stepIndex = -1;
        steps = new ArrayList<>();
        connectStep = addStep(this::connectDevice);
        checkMastercodeStep = addStep(this::checkMastercode);
        systemIdStep = addStep(this::getSystemId);
        addStep(this::getModelNumber2);
        addStep(this::getFirmwareRev);
        addStep(this::getHardwareRev);
        addStep(this::getSoftwareRev);
        authStep = addStep(this::authenticate);
        addStep(this::getLockBaseInfo);
        addStep(this::getLockParameterInfo);
        addStep(this::syncTime);
        addStep(this::getPinKeys);
        addStep(this::getFingerprints);
        addStep(this::getAccessCards);
        addStep(this::getFaceIds);
        addStep(this::getSchedules);
        addStep(this::configureReportApi);
        addStep(this::unbindDevice);
        addStep(this::turnOffPowerSave);
        bindStep = addStep(this::bindDevice);
        updateInfoStep = addStep(this::updateDeviceInfo);
        addStep(this::updateLockKeys);
        reconstructStep = addStep(this::reconstructDevices);
        addStep(this::finishSuccessfully);
        // Reset because addStep left it at the last index, 23; -1 marks the flow as not started.
        stepIndex = -1;
    }

    /**
     * Errors are delivered through the posted errorTask, not inline, so a step's callback returns
     * before the skip-or-end decision is made.
     */
    public final void postError(AlfredError error) {
        errorTask.param = error;
        TaskBase.postTask(500, errorTask);
    }

    /**
     * Used both as the final step and by timeoutTask when the flow is past updateInfoStep.
     */
    public final void finishSuccessfully() {
        TaskBase.removePostTasks();
        // Resetting to -1 makes the case 0 and range checks in the connection callbacks stop
        // matching once the flow is over.
        stepIndex = -1;

        // Only when the session result is an AlfredLockAccessData are the system ID and both
        // passwords gathered during pairing copied into it.
        if (getResult() instanceof AlfredLockAccessData) {
            AlfredLockAccessData data = (AlfredLockAccessData) getResult();
            data.setSystemID(lock.getExt().getSystemIDString());
            data.setPassword1(lock.getExt().getPassword1String());
            data.setPassword2(lock.getExt().getPassword2String());
        }

        // Unlike finish(AlfredError), this leaves lock in the repository.
        finish();
        manager.disconnect();
    }

    /**
     * Ends the flow with an error: reports it through fail, drops the connection and undoes the
     * repository add made by startCallback.
     */
    public final void finish(AlfredError error) {
        TaskBase.removePostTasks();
        stepIndex = -1;
        fail(error);
        manager.disconnect();
        if (lock != null) {
            // Removed by did; the null check covers failures that arrive before startCallback has
            // created the lock.
            deviceManager.repository.removeKdsLock(lock.getDid());
        }
        this.lock = null;
    }

    @Override
    public final void onUpdateModeConnected() {
        // Only the connect step reacts; an update-mode connection later in the flow is ignored.
        switch (stepIndex) {
            case 0:
                postError(AlfredError.CONNECTION_ON_UPDATE_MODE);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onDisconnect() {
        // Reported only for steps 1 to 18. Essential steps then end the flow and the others are
        // skipped by errorTask. From bindStep onward a disconnect is ignored.
        if (stepIndex > connectStep && stepIndex < bindStep) {
            postError(AlfredError.CONNECTION_DISCONNECTED);
        }
    }

    @Override
    public final void onConnect(LockDevice lockDevice) {
        // Advances only while connecting is the current step, so connect events later in the flow
        // do not move the cursor.
        switch (stepIndex) {
            case 0:
                nextStep();
                break;
        }
    }

    @Override
    public final void onError(AlfredError error) {
        // Only errors during the connect step are routed to errorTask; other steps learn of
        // failures from their own callbacks.
        switch (stepIndex) {
            case 0:
                postError(error);
                break;
        }
    }

    /**
     * Entry point of the flow; must run after construction and before any step.
     */
    public final VarargsTask<String> startCallback = new VarargsTask<String>() {
        @Override
        public final void execute(String... adminCode) {
            // Only the first argument is used, so at least one must be passed.
            PairingFlow.this.adminCode = adminCode[0];
            PairingFlow.this.lock = new KdsLock(bleDevice);
            // Added to the repository list so it is visible while pairing. finish(AlfredError)
            // removes it, and finishSuccessfully keeps it.
            PairingFlow.this.deviceManager.repository.getKdsLocks().add(PairingFlow.this.lock);
            PairingFlow.this.startTime = SystemClock.elapsedRealtime() + 1000;
            PairingFlow.this.retryCount = 0;
            PairingFlow.this.stepIndex = 0;
            // The first step runs after 500 ms, while the overall timeout is counted from this
            // moment.
            TaskBase.postTask(500, stepTask);
            TaskBase.postTask(90 * 1000, timeoutTask);
        }
    };

    /**
     * Returns at once. The result arrives through onConnect, onError or onUpdateModeConnected
     * instead of a callback.
     */
    public final void connectDevice() {
        trace("## Step%d. Try to connect to device ...", stepIndex);
        connect(lock.getBleLock());
    }

    /**
     * Sends the admin code to the lock and, on success, stores the returned password2.
     */
    public final void checkMastercode() {
        trace("## Step%d. Try to check mastercode ...", stepIndex);
        BleConnectionManager lockManager = manager;
        String code = adminCode;
        AlfredCallback callback = new AlfredCallback() {
            @Override
            public final void onFail(Object result) {
                AlfredError error = (AlfredError) result;
                error("## Step%d. Check mastercode failed!(%s)", stepIndex, error.toDescription());
                postError(error);
            }

            @Override
            public final void onSucc(Object result) {
                byte[] data = (byte[]) result;
                trace("## Step%d. We got password2", stepIndex);
                lock.getExt().setPassword2(data);

                // For a lock that is already bound, the new password2 is also posted to
                // /v3/dev/postinfo. The reply is not awaited and does not affect the flow.
                if (lock.isBound()) {
                    warn("Current device is rebinding, update password2 data!");
                    BaseApiClient client = Services.kdsLockApi;
                    String deviceID = lock.getDeviceID();
                    Map<String, String> info = Collections.singletonMap("password2", lock.getExt().getPassword2String());
                    JSONObject body = new JSONObject();
                    try {
                        body.put("deviceid", deviceID);
                        for (String key : info.keySet()) {
                            body.put(key, info.get(key));
                        }
                    } catch (JSONException e) {
                    }
                    String url = client.resolveUrl("/v3/dev/postinfo");
                    ((PostRequest) ((PostRequest) new PostRequest<>(url).tag(client)).upJson(client.wrapRequest(body)))
                            .execute(new NullSafeDefaultJsonObjectCallback());
                }

                // Advances right after issuing the server request, not when it completes.
                nextStep();
            }
        };
        lockManager.trace("APP binding request with admin codes");
        // Payload: code length, code bytes, then padding taken from an MD5 hex string
        byte[] codeBytes = code.getBytes();
        byte[] payload = new byte[16];
        Arrays.fill(payload, (byte) 0);
        // Byte 0 holds the code length, and the code bytes follow from index 1.
        payload[0] = (byte) codeBytes.length;
        System.arraycopy(codeBytes, 0, payload, 1, codeBytes.length);
        // The elapsed-realtime counter is the MD5 input, so the padding differs on each call.
        byte[] seed = String.valueOf(SystemClock.elapsedRealtime()).getBytes();
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        String padding = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(seed);
            byte[] hash = digest.digest();
            char[] hex = new char[32];
            int pos = 0;
            // Each hash byte becomes two lowercase hex characters, high nibble first. For b =
            // (byte) 0xA3, b >>> 4 & 0xf is 0xa and b & 0xf is 3, giving "a3"; the mask keeps the
            // sign extension of negative bytes out of the index.
            for (int i = 0; i < 16; i++) {
                byte b = hash[i];
                hex[pos++] = hexDigits[b >>> 4 & 0xf];
                hex[pos++] = hexDigits[b & 0xf];
            }
            padding = new String(hex);
        } catch (Exception e) {
        }
        // For a 4-byte code, offset is 5, and the first 11 hex characters fill indices 5 to 15.
        // The code plus its length byte must leave room within the 16 bytes.
        int offset = codeBytes.length + 1;
        System.arraycopy(padding.getBytes(), 0, payload, offset, 16 - offset);
        // Both callback wrappers are built around the same AlfredCallback, so either path ends in
        // nextStep or postError.
        lockManager.sendRequestWithNotify((byte) 19, payload, new PassthroughRequestCallback(lockManager, callback), (byte) 8,
                new SessionKeyCallback(lockManager, callback));
    }

    /**
     * The system ID stored here is the input to authenticate at authStep, so this step must stay
     * before it.
     */
    public final void getSystemId() {
        trace("## Step%d. Try to get SystemID ...", stepIndex);
        manager.readByUuid("00002a23-0000-1000-8000-00805f9b34fb", new AlfredCallback() {
            @Override
            public final void onFail(Object result) {
                AlfredError error = (AlfredError) result;
                error("## Step%d. Get SystemID failed!(%s)", stepIndex, error.toDescription());
                postError(error);
            }

            @Override
            public final void onSucc(Object result) {
                byte[] data = (byte[]) result;
                trace("## Step%d. We got systemID \"%s\"", stepIndex,
                        CommonUtils.bytesToHex(data));
                // Also copied into the access result and sent as systemId by later steps.
                lock.getExt().setSystemID(data);
                nextStep();
            }
        });
    }

    public final void getModelNumber2() {
        trace("## Step%d. try to get ModelNumber ...", stepIndex);
        manager.readByUuid("00002a24-0000-1000-8000-00805f9b34fb", new AlfredCallback() {
            @Override
            public final void onFail(Object result) {
                AlfredError error = (AlfredError) result;
                warn("## Step%d. Get ModelNumber failed!", stepIndex);
                postError(error);
            }

            @Override
            public final void onSucc(Object result) {
                String modelnum = CommonUtils.toPrintableString((byte[]) result);
                trace("## Step%d. We got ModelNumber: %s", stepIndex, modelnum);
                // Removes every whitespace character, so a read of "AB 12 " becomes "AB12".
                modelnum = modelnum.replaceAll("\\s*", "");

                trace("## Step%d. ModelNumber convert to \"%s\"", stepIndex, modelnum);
                lock.getExt().setModelNumber(modelnum);
                nextStep();
            }
        });
    }

    public final void getFirmwareRev() {
        trace("## Step%d. try to get FirmwareRev ...", stepIndex);
        // Cypress locks skip this read; getSoftwareRev fills the firmware version for them.
        if (lock.getExt().getPlatform() == DevicePlatform.Cypress) {
            warn("CYPRESS lock will get FirmwareRev in Software, skip!");
            nextStep();
            return;
        }
        manager.readByUuid("00002a26-0000-1000-8000-00805f9b34fb", new AlfredCallback() {
            @Override
            public final void onFail(Object result) {
                AlfredError error = (AlfredError) result;
                warn("## Step%d. Get FirmwareRev failed!", stepIndex);
                postError(error);
            }

            @Override
            public final void onSucc(Object result) {
                String fwver = CommonUtils.toPrintableString((byte[]) result);
                trace("## Step%d. We got FirmwareRev: %s", stepIndex, fwver);
                lock.getExt().setFirmwareVer(fwver);
                nextStep();
            }
        });
    }

    /**
     * Stores the printable form of the read bytes as the hardware version; a failure is skipped,
     * not fatal.
     */
    public final void getHardwareRev() {
        trace("## Step%d. try to get HardwareRev ...", stepIndex);
        manager.readByUuid("00002a27-0000-1000-8000-00805f9b34fb", new AlfredCallback() {
            @Override
            public final void onFail(Object result) {
                AlfredError error = (AlfredError) result;
                warn("## Step%d. Get HardwareRev failed!", stepIndex);
                postError(error);
            }

            @Override
            public final void onSucc(Object result) {
                String hardver = CommonUtils.toPrintableString((byte[]) result);
                trace("## Step%d. We got HardwareRev: %s", stepIndex, hardver);
                lock.getExt().setHardwareVer(hardver);
                nextStep();
            }
        });
    }

    public final void getSoftwareRev() {
        trace("## Step%d. try to get SoftwareRev ...", stepIndex);
        manager.readByUuid("00002a28-0000-1000-8000-00805f9b34fb", new AlfredCallback() {
            @Override
            public final void onFail(Object result) {
                AlfredError error = (AlfredError) result;
                warn("## Step%d. Get SoftwareRev failed!", stepIndex);
                postError(error);
            }

            @Override
            public final void onSucc(Object result) {
                String softver = CommonUtils.toPrintableString((byte[]) result);
                trace("## Step%d. We got SoftwareRev: %s", stepIndex, softver);
                // Only TI and Cypress platforms store a software version; for any other platform
                // the value read is logged and dropped.
                if (lock.getExt().getPlatform() == DevicePlatform.TI) {
                    lock.getExt().setSoftwareVer(softver);
                }
                if (lock.getExt().getPlatform() == DevicePlatform.Cypress) {
                    String[] parts = softver.split("-");
                    // For Cypress, "1.2-3.4" splits into software "1.2" and firmware "3.4", and
                    // "1.2" alone becomes the software version. Three or more parts store nothing.
                    switch (parts.length) {
                        case 1: {
                            lock.getExt().setSoftwareVer(softver);
                        }
                        break;
                        case 2: {
                            lock.getExt().setSoftwareVer(parts[0]);
                            lock.getExt().setFirmwareVer(parts[1]);
                        }
                        break;
                        default:
                            break;
                    }
                }

                nextStep();
            }
        });
    }

    /**
     * An essential step. It is skipped when the connection already holds a non-empty session key.
     */
    public final void authenticate() {
        byte[] authKey = manager.keyStore.sessionKey;
        if (authKey != null && authKey.length > 0) {
            trace("## Step%d. Do authentication has done, skip!", stepIndex);
            nextStep();
            return;
        }
        trace("## Step%d. try to do authentication ...", stepIndex);
        // Uses the system ID stored at systemIdStep.
        manager.authenticate(lock.getExt().getSystemID(), new AlfredCallback() {
            @Override
            public final void onFail(Object result) {
                AlfredError error = (AlfredError) result;
                warn("## Step%d. try to do authentication failed!", stepIndex);
                postError(error);
            }

            @Override
            public final void onSucc(Object result) {
                trace("## Step%d. we got password3", stepIndex);
                nextStep();
            }
        });
    }

    public final void getLockBaseInfo() {
        trace("## Step%d. try to get lock base info ...", stepIndex);
        manager.checkLockInfo(new AlfredCallback() {
            @Override
            public final void onFail(Object result) {
                AlfredError error = (AlfredError) result;
                warn("## Step%d. get lock base info failed!", stepIndex);
                postError(error);
            }

            @Override
            public final void onSucc(Object result) {
                byte[] data = (byte[]) result;
                trace("## Step%d. We got lock base successfully", stepIndex);
                lock.setBaseInfo(data);
                nextStep();
            }
        });
    }

    public final void getLockParameterInfo() {
        trace("## Step%d. try to get lock parameter info ...", stepIndex);
        // Only ML2 and DB1S locks read parameter info; all others go straight to the next step.
        if (!lock.isDeviceML2() && !lock.isDeviceDB1S()) {
            warn("Only ML2 or DB1S device need to get lock parameter info, skip!");
            nextStep();
            return;
        }

        manager.checkParameterInfo(new AlfredCallback() {
            @Override
            public final void onFail(Object result) {
                AlfredError error = (AlfredError) result;
                warn("## Step%d. get lock parameter info failed!", stepIndex);
                postError(error);
            }

            @Override
            public final void onSucc(Object result) {
                byte[] data = (byte[]) result;
                trace("## Step%d. We got lock parameter successfully", stepIndex);
                lock.setParameterInfo((byte) -125, data);
                nextStep();
            }
        });
    }

    /**
     * Writes the current time, in seconds from LockFrameUtils, to the lock; a failure is skipped,
     * not fatal.
     */
    public final void syncTime() {
        trace("## Step%d. try to set time ...", stepIndex);
        manager.setTime(LockFrameUtils.currentTimeSeconds(), new AlfredCallback() {
            @Override
            public final void onFail(Object result) {
                AlfredError error = (AlfredError) result;
                warn("## Step%d. set time failed!", stepIndex);
                postError(error);
            }

            @Override
            public final void onSucc(Object result) {
                trace("## Step%d. try to set time successfully", stepIndex);
                nextStep();
            }
        });
    }

    /**
     * This step and the next three follow the same pattern and differ only in the support check
     * and the type byte passed to LockKeyScanner.
     */
    public final void getPinKeys() {
        trace("## Step%d. try to get lock pin-keys ...", stepIndex);
        if (!lock.isSupportPinKey()) {
            warn("Current lock is not support pin-keys, skip!");
            nextStep();
            return;
        }

        LockKeyScanner.getInstance(lock.getModel(), lock.getExt().getTimeZone(),
                (byte) 1).inquireKeys(new LockKeyScanner.ProgressCallback() {
            @Override
            public final void onProgress(int index, int capacity) {
                // Records the lock's capacity per key kind; these maxima are uploaded by
                // updateDeviceInfo.
                lock.setMaxKeySupportNumber(index, capacity);
            }

            @Override
            public final void onFail(AlfredError result) {
                AlfredError error = (AlfredError) result;
                warn("## Step%d. get lock pin-keys failed!", stepIndex);
                postError(error);
            }

            @Override
            public final void onSucc(List<KdsLockKey> result) {
                List keys = (List) result;
                trace("## Step%d. try to get lock pin-keys successfully", stepIndex);
                // Keys from all four scans accumulate in the same list, which getSchedules and
                // updateLockKeys later read.
                lock.getExt().getKeys().addAll(keys);
                nextStep();
            }
        });
    }

    /**
     * Same pattern as getPinKeys, scanning with type byte 2 when the lock supports fingerprints.
     */
    public final void getFingerprints() {
        trace("## Step%d. try to get lock fingerprints ...", stepIndex);
        if (!lock.isSupportFingerprint()) {
            warn("Current lock is not support fingerprints, skip!");
            nextStep();
            return;
        }

        LockKeyScanner.getInstance(lock.getModel(), lock.getExt().getTimeZone(),
                (byte) 2).inquireKeys(new LockKeyScanner.ProgressCallback() {
            @Override
            public final void onProgress(int index, int capacity) {
                lock.setMaxKeySupportNumber(index, capacity);
            }

            @Override
            public final void onFail(AlfredError result) {
                AlfredError error = (AlfredError) result;
                warn("## Step%d. get lock fingerprints failed!", stepIndex);
                postError(error);
            }

            @Override
            public final void onSucc(List<KdsLockKey> result) {
                List keys = (List) result;
                trace("## Step%d. try to get lock fingerprints successfully", stepIndex);
                lock.getExt().getKeys().addAll(keys);
                nextStep();
            }
        });
    }

    /**
     * Same pattern as getPinKeys, scanning with type byte 3 when the lock supports access cards.
     */
    public final void getAccessCards() {
        trace("## Step%d. try to get lock access cards ...", stepIndex);
        if (!lock.isSupportAccessCard()) {
            warn("Current lock is not support access cards, skip!");
            nextStep();
            return;
        }

        LockKeyScanner.getInstance(lock.getModel(), lock.getExt().getTimeZone(),
                (byte) 3).inquireKeys(new LockKeyScanner.ProgressCallback() {
            @Override
            public final void onProgress(int index, int capacity) {
                lock.setMaxKeySupportNumber(index, capacity);
            }

            @Override
            public final void onFail(AlfredError result) {
                AlfredError error = (AlfredError) result;
                warn("## Step%d. get lock access cards failed!", stepIndex);
                postError(error);
            }

            @Override
            public final void onSucc(List<KdsLockKey> result) {
                List keys = (List) result;
                trace("## Step%d. try to get lock access cards successfully", stepIndex);
                lock.getExt().getKeys().addAll(keys);
                nextStep();
            }
        });
    }

    /**
     * Same pattern as getPinKeys, scanning with type byte 8 when the lock supports face IDs.
     */
    public final void getFaceIds() {
        trace("## Step%d. try to get lock face IDs ...", stepIndex);
        if (!lock.isSupportFaceID()) {
            warn("Current lock is not support face IDs, skip!");
            nextStep();
            return;
        }

        LockKeyScanner.getInstance(lock.getModel(), lock.getExt().getTimeZone(),
                (byte) 8).inquireKeys(new LockKeyScanner.ProgressCallback() {
            @Override
            public final void onProgress(int index, int capacity) {
                lock.setMaxKeySupportNumber(index, capacity);
            }

            @Override
            public final void onFail(AlfredError result) {
                AlfredError error = (AlfredError) result;
                warn("## Step%d. get lock face IDs failed!", stepIndex);
                postError(error);
            }

            @Override
            public final void onSucc(List<KdsLockKey> result) {
                List keys = (List) result;
                trace("## Step%d. try to get lock face IDs successfully", stepIndex);
                lock.getExt().getKeys().addAll(keys);
                nextStep();
            }
        });
    }

    /**
     * Reads the lock's schedule table and attaches each schedule to the matching key gathered by
     * the four scans before it.
     */
    public final void getSchedules() {
        trace("## Step%d. try to get lock schedules ...", stepIndex);
        // ML2 locks are skipped, so their keys get no schedule in this step.
        if (lock.isDeviceML2()) {
            warn("ML2 device has got lock schedules before, skip!");
            nextStep();
            return;
        }

        LockKeyScanner.getInstance(lock.getModel(), lock.getExt().getTimeZone(),
                (byte) 0).inquireSchedules(new AlfredCallback() {
            @Override
            public final void onFail(Object result) {
                AlfredError error = (AlfredError) result;
                warn("## Step%d. get lock schedules failed!", stepIndex);
                postError(error);
            }

            @Override
            public final void onSucc(Object result) {
                List keys = (List) result;
                trace("## Step%d. try to get lock schedules successfully", stepIndex);
                // The array is sized to the list, so toArray fills and returns this same array.
                KdsLockKey[] schedules = new KdsLockKey[keys.size()];
                Arrays.fill(schedules, null);
                lock.setLocalKeySchedules((KdsLockKey[]) keys.toArray(schedules));
                trace("## %s", LockFrameUtils.describeKeys(
                        lock.getLocalKeySchedules(), lock.getExt().getTimeZone()));

                // Each key takes the first schedule entry equal to it, converted with the lock's
                // time zone. Null entries are skipped, and a key with no match keeps its schedule
                // unchanged.
                for (KdsLockKey key : lock.getExt().getKeys()) {
                    for (KdsLockKey schedule : lock.getLocalKeySchedules()) {
                        if (schedule == null || !key.equals(schedule)) {
                            continue;
                        }
                        Schedule sche = schedule.getSchedule(lock.getExt().getTimeZone());
                        trace("## %s inserts a schedule \"%s\"",
                                key.printName(), sche.getScheduleString());

                        key.setSchedule(sche);
                        break;
                    }
                }
                nextStep();
            }
        });
    }

    /**
     * Sets the value that updateDeviceInfo uploads and then passes to manager.setReportApi.
     */
    public final void configureReportApi() {
        // ML2 locks only set the value locally; nothing is written to the lock.
        if (lock.isDeviceML2()) {
            trace("## Step%d. ML2 lock report api always 1", stepIndex);
            lock.getExt().setReportAPI(1);
            nextStep();
            return;
        }

        trace("## Step%d. current lock report api is %d",
                stepIndex, lock.getExt().getReportAPI());
        if (lock.getLockFunctions().isSupportReportAPI()) {
            trace("## Step%d. support change lock report api", stepIndex);
            if (lock.getExt().getReportAPI() != 1) {
                // Sends a one-byte write of 1 after 500 ms.
                TaskBase.postTask(500, new Runnable() {
                    @Override
                    public final void run() {
                        trace("## Step%d. try to change lock report api ...", stepIndex);
                        BleConnectionManager lockManager = manager;
                        ChangeReportApiCallback callback = new ChangeReportApiCallback(PairingFlow.this);
                        lockManager.debug("Set report api " + 1);
                        lockManager.sendBytes((byte) -127, new byte[]{(byte) 1}, callback);
                    }
                });
                // Returns without calling nextStep. Advancing is left to ChangeReportApiCallback,
                // which is given this flow.
                return;
            }

            trace("## Step%d. no need to change lock report api", stepIndex);
        } else {
            warn("## Step%d. not support change lock report api, skip!", stepIndex);
        }

        nextStep();
    }

    /**
     * Writes to the lock only when it reports power saving on, and records the new state on
     * success.
     */
    public final void turnOffPowerSave() {
        trace("## Step%d. try to turn off power-saving mode ...", stepIndex);
        if (!lock.getExt().isPowerSave()) {
            warn("Bluetooth power-saving mode is turned off already, skip!");
            nextStep();
            return;
        }

        manager.setPowerSaveMode(false, new AlfredCallback() {
            @Override
            public final void onFail(Object result) {
                AlfredError error = (AlfredError) result;
                warn("## Step%d. turn off power-saving mode failed!", stepIndex);
                postError(error);
            }

            @Override
            public final void onSucc(Object result) {
                trace("## Step%d. try to turn off power-saving mode successfully", stepIndex);
                lock.getExt().setPowerSave(false);
                nextStep();
            }
        });
    }

    /**
     * Runs before bindDevice so that a lock already bound is deleted on the server first. A
     * failure is reported as INTERNAL_ERROR, and since this step is not essential, errorTask skips
     * it.
     */
    public final void unbindDevice() {
        if (!lock.isBound()) {
            trace("# Step%d. Unbound device, skip!", stepIndex);
            nextStep();
            return;
        }

        trace("# Step%d. try to unbind device ...", stepIndex);
        DeviceDeleter.getInstance().deleteDevice(lock.getDeviceID(), lock.getType(),
                new AlfredCallback() {
                    @Override
                    public final void onFail(Object result) {
                        postError(AlfredError.INTERNAL_ERROR);
                    }

                    @Override
                    public final void onSucc(Object result) {
                        nextStep();
                    }
                });
    }

    /**
     * Result of the user-device bind; on success it sends /v1/bind.
     */
    public final class BindStep extends ApiCallback {
        /**
         * Gives holders of this callback, such as the BindCallback made below, access to the
         * enclosing flow.
         */
        public final PairingFlow flow = PairingFlow.this;

        @Override
        public final void onFail(Object result) {
            // bindStep is essential, so this failure ends the flow.
            postError(AlfredError.REQUEST_FAILED);
        }

        @Override
        public final void onSucc(Object result) {
            // The bean returned by the bind call supplies the device ID and MAC sent in the second
            // request.
            KdsLockBean bean = (KdsLockBean) result;
            BaseApiClient stateClient = Services.authEndpoints;
            String boundDeviceID = bean.getDeviceID();
            String mac = bean.getMac();
            DeviceType boundType = DeviceType.DOOR_LOCK;
            // Nothing here calls nextStep; progress after /v1/bind is left to BindCallback, which
            // receives this callback and the bean.
            BindCallback resultCallback = new BindCallback(this, bean);
            JSONObject body = new JSONObject();
            try {
                body.put("deviceId", boundDeviceID);
                body.put("mac", mac);
                body.put("deviceType", boundType.toValue());
            } catch (JSONException e) {
            }
            String url = stateClient.resolveUrl("/v1/bind");
            ((PostRequest) ((PostRequest) new PostRequest<>(url).tag(stateClient)).upJson(stateClient.wrapRequest(body)))
                    .execute(new JsonCallbackForwarder(resultCallback));
        }
    }

    /**
     * An essential step. The reply goes to BindStep through ForwardingKdsLockCallback.
     */
    public final void bindDevice() {
        trace("# Step%d. try to bind device ...", stepIndex);
        BaseApiClient client = Services.kdsLockApi;
        String deviceID = lock.getDeviceID();
        DeviceType type = DeviceType.DOOR_LOCK;
        ApiCallback callback = new BindStep();
        // Building and sending the request happen while holding the client's monitor.
        synchronized (client) {
            JSONObject body = new JSONObject();
            try {
                body.put("deviceid", deviceID);
                body.put("type", type.toValue());
                // Local wall-clock seconds from the raw zone offset, without daylight saving. At a
                // raw offset of 28,800,000 ms, 28,800 seconds are added to the UTC value.
                body.put("bindtime", (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000L);
            } catch (JSONException e) {
            }
            String url = client.resolveUrl("/v2/userdevs/bind");
            ((PostRequest) ((PostRequest) new PostRequest<>(url).tag(client)).upJson(client.wrapRequest(body)))
                    .execute(new ForwardingKdsLockCallback(callback));
        }
    }

    /**
     * Uploads everything gathered so far. This is the last essential step, and a timeout after it
     * counts as success.
     */
    public final void updateDeviceInfo() {
        trace("# Step%d. try to update device info ...", stepIndex);
        HashMap<String, Object> info = new HashMap<>();
        info.put("bluetoothname", lock.getExt().getBluetoothName());
        info.put("platform", lock.getExt().getPlatform().toCode());
        info.put("modelnum", lock.getExt().getModelNumber());
        info.put("password2", lock.getExt().getPassword2String());
        info.put("timezone", lock.getExt().getTimeZoneValue());
        info.put("systemId", lock.getExt().getSystemIDString());
        info.put("fwversion", lock.getExt().getFirmwareVer());
        info.put("hardversion", lock.getExt().getHardwareVer());
        info.put("softversion", lock.getExt().getSoftwareVer());
        info.put("philipscompatible", lock.getExt().needCompatible() ? 1 : 0);
        info.put("reportapi", lock.getExt().getReportAPI());
        // Always sent as 1.
        info.put("insidelock", 1);
        // The capacities recorded by the key scans' onProgress callbacks.
        info.put("maxpinkey", lock.getMaxPinKeySupportNumber());
        info.put("maxfingerprint", lock.getMaxFingerprintSupportNumber());
        info.put("maxaccesscard", lock.getMaxAccessCardSupportNumber());
        info.put("maxfaceid", lock.getMaxFaceIDSupportNumber());
        info.put("maxschedule", lock.getMaxScheduleSupportNumber());

        // Advances only when the upload succeeds; any failure ends the flow.
        Services.kdsLockApi.postInfo(lock.getDid(), lock.getDeviceID(), info,
                new ApiCallback() {
                    @Override
                    public final void onFail(Object result) {
                        postError(AlfredError.REQUEST_FAILED);
                    }

                    @Override
                    public final void onSucc(Object result) {
                        nextStep();
                    }
                });

        // Runs right after the request is issued, without waiting for the reply.
        manager.setReportApi(lock.getExt().getReportAPI());
    }

    public final void updateLockKeys() {
        // With no keys gathered, this step moves on without a request.
        if (lock.getExt().getKeys() == null || lock.getExt().getKeys().size() == 0) {
            nextStep();
            return;
        }
        trace("# Step%d. Try to update lock keys ...", stepIndex);
        // Uploads the combined key list, with schedules attached by getSchedules. A failure is
        // skipped because this step is not essential.
        Services.kdsLockApi.postKeys(lock.getDid(), lock.getDeviceID(), lock.getExt().getKeys(), null,
                new ApiCallback() {
                    @Override
                    public final void onFail(Object result) {
                        postError(AlfredError.REQUEST_FAILED);
                    }

                    @Override
                    public final void onSucc(Object result) {
                        nextStep();
                    }
                });
    }

    /**
     * The guards in both callbacks drop replies that arrive after the flow has left
     * reconstructStep, such as after a timeout.
     */
    public final void reconstructDevices() {
        trace("# Step%d. Try to reconstructDevices ...", stepIndex);
        DeviceRepositoryProxy.getInstance().repository.refreshDevices(new ResultCallback() {
            @Override
            public final void onFail(Object result) {
                if (stepIndex != reconstructStep) {
                    error("reconstructDevices returned in unexpected Step%d!!!", stepIndex);
                    return;
                }

                // retryCount starts at 0, so failures 1 to 3 rerun this step after 500 ms. The
                // fourth failure moves on anyway, and finishSuccessfully still runs after at most
                // four attempts.
                if (++retryCount > 3) {
                    nextStep();
                } else {
                    stepIndex = reconstructStep;
                    TaskBase.postTask(500, stepTask);
                }
            }

            @Override
            public final void onSucc(Object result) {
                if (stepIndex != reconstructStep) {
                    error("reconstructDevices returned in unexpected Step%d!!!", stepIndex);
                    return;
                }

                nextStep();
            }
        });
    }
}
