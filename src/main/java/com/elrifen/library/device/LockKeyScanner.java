/*
 * Reads key and schedule records from a connected lock over BLE through the shared
 * BleConnectionManager, using one process-wide instance whose static model, time zone and code
 * type are replaced on every getInstance call. inquireKeys either sends one command 17 request
 * handled by KeyCheckCallback or, for models accepted by AlfredLockModel.isDeviceML2, reads keys
 * in rounds of up to 20 with command 28 until the count the lock reports has been read.
 * inquireSchedules walks schedule slots 0 to 4 with command 12 and stores each weekly or period
 * reply by its slot id. For Model_DB1 locks with at least one schedule found, it then queries each
 * filled slot again with command 10. Steps are chained by posting Runnables, most with a 500 ms
 * delay, and a 30 second timeout bounds the schedule scan.
 */
package com.elrifen.library.device;

import android.os.SystemClock;

import com.elrifen.library.R;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.AlfredLockModel;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.lock.BleConnectionManager;
import com.elrifen.library.lock.FailOnlyActionTask;
import com.elrifen.library.lock.FailOrSuccessCallbackTask;
import com.elrifen.library.lock.ForwardResultListener;
import com.elrifen.library.lock.ErrorForwardingTask;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.lock.PeriodScheduleListener;
import com.elrifen.library.lock.OwnedCallback;
import com.elrifen.library.lock.FailOnlyCallbackTask;
import com.elrifen.library.lock.FailOrSuccessTask;
import com.elrifen.library.lock.WeeklyScheduleListener;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public final class LockKeyScanner extends TaskBase {

    public static volatile LockKeyScanner instance = null;

    /**
     * Double-checked locking on the volatile field creates the instance at most once, even when
     * several threads call this at the same time.
     */
    public static LockKeyScanner getInstance(String model, TimeZone timeZone, byte code) {
        if (instance == null) {
            synchronized (LockKeyScanner.class) {
                if (instance == null) {
                    instance = new LockKeyScanner();
                }
            }
        }

        // These statics are overwritten on every call, even when the instance already exists, so
        // the shared instance always uses the parameters of the latest caller.
        LockKeyScanner.lockModel = model;
        LockKeyScanner.timeZone = timeZone;
        LockKeyScanner.codeType = code;
        return instance;
    }


    public static String    lockModel;
    public static TimeZone  timeZone;
    public static byte      codeType;

    public final BleConnectionManager connection;

    /**
     * In a schedule scan this holds exactly 5 slots indexed by schedule id, with null for empty
     * slots. In a key scan, keys are appended in arrival order.
     */
    public ArrayList           keys;
    /**
     * Used only to log the elapsed time of a whole scan.
     */
    public long                startTime;

    // inquire schedule progress
    public AlfredCallback<List<KdsLockKey>, AlfredError> schedulesCallback;
    /**
     * Slot currently being queried; the value 5 means every slot has been visited.
     */
    public int                                           scheduleIndex;

    // inquire lock keys progress
    public interface ProgressCallback extends AlfredCallback<List<KdsLockKey>, AlfredError> {
        void onProgress(int current, int total);
    }
    /**
     * A non-null callback marks that kind of key scan as running, so another inquireKeys call for
     * the same kind fails with REQUEST_BUSYING.
     */
    public ProgressCallback simpleCallback;
    public ProgressCallback complexCallback;
    public int totalKeys;        //all keys count in the lock
    public int readKeys;        //read keys count
    public int round;            //read round count
    public long roundStartTime;
    public int startIndex;        //first key index in a round inquiry
    public int expectCount;    //keys expect count in a round inquiry

    public LockKeyScanner() {
        this.connection = BleConnectionManager.getInstance();
    }

    public final void inquireSchedules(AlfredCallback<List<KdsLockKey>, AlfredError> callback) {
        trace("Inquiry schedules start!");
        // Pre-filling 5 nulls lets replies be stored with set(slot) in any order, while slots that
        // never answer stay null.
        keys = new ArrayList(Collections.nCopies(5, null));
        startTime = SystemClock.elapsedRealtime();

        this.schedulesCallback = callback;
        this.scheduleIndex = 0;

        // The first slot check runs after 500 ms. The timeout is cancelled when the scan succeeds
        // or the connection drops; otherwise it fails the callback after 30 s.
        postTask(500L, checkScheduleTask);
        postTask(30000L, timeoutTask);
    }

    public final void inquireKeys(ProgressCallback callback) {
        trace("Inquiry will start for %s", lockModel);

        if (AlfredLockModel.isDeviceML2(lockModel)) {
            if (complexCallback == null) {
                trace("Lock keys complexly check start!");
                startTime = SystemClock.elapsedRealtime();
                keys = new ArrayList();

                this.complexCallback = callback;
                // A total of -1 means unknown, so readKeyRound asks for 20 entries starting at
                // index 1 until the first reply reports the real total.
                this.totalKeys = -1;
                this.readKeys = 0;
                this.startIndex = 1;
                this.expectCount = 0;

                this.round = 0;
                this.roundStartTime = 0;
                readKeyRound();
                return;
            }
        } else {
            if (simpleCallback == null) {
                trace("Lock keys simply check start!");
                startTime = SystemClock.elapsedRealtime();
                keys = new ArrayList();
                simpleCallback = callback;
                KeyCheckCallback checkCallback = new KeyCheckCallback(this);
                connection.debug("Checking lock codes (type " + (int) codeType + ") ...");
                // The request is a zeroed 16-byte payload with only the code type in byte 0.
                byte[] data = new byte[16];
                Arrays.fill(data, (byte) 0);
                data[0] = codeType;
                // The first task handles only a failure to send, while the task registered for the
                // command 17 notification reports either failure or success to the same
                // KeyCheckCallback.
                connection.sendRequestWithNotify((byte) 17, data, new FailOnlyActionTask(connection, checkCallback),
                        (byte) 17, new FailOrSuccessCallbackTask(connection, checkCallback));
                return;
            }
        }

        // Reached only when the selected kind of scan already has a callback set.
        callback.onFail(AlfredError.REQUEST_BUSYING);
    }

    /**
     * Called when the reported total has been read or the lock answers with BLE_REQUEST_NOT_FOUND.
     * It releases the command 28 listener and delivers the collected keys, then clears the
     * callback so they are delivered only once.
     */
    public final void onComplexCheckDone() {
        long elapse = SystemClock.elapsedRealtime() - startTime;
        trace("Lock keys complexly check done! [cost %d ms]", elapse);
        postTask(stopTask);

        if (complexCallback != null) {
            complexCallback.onSucc(keys);
            complexCallback = null;
        }
    }

    public final void readKeyRound() {
        int count;

        // Example with 45 keys: after the first round of 20, count is 25 and the round asks for
        // 20. After 40 keys, count is 5 and the last round asks for 5.
        if (totalKeys == -1) {
            trace("We don't know how many keys in the lock");
            startIndex = 1;
            expectCount = 20;

        } else {
            count = totalKeys - readKeys;
            trace("Inquiry progress [%d / %d (%d keys left)]", readKeys, totalKeys, count);
            //if keys left < 20 read left keys
            expectCount = Math.min(count, 20);
        }

        round++;
        roundStartTime = SystemClock.elapsedRealtime();

        trace("[Round%d] We will read lock keys start from %d , " +
                        "expect %d entries totally ...",
                round, startIndex, expectCount);
        AlfredCallback<byte[], AlfredError> callback = new AlfredCallback<byte[], AlfredError>() {
            @Override
            public void onFail(AlfredError error) {
                // BLE_REQUEST_NOT_FOUND ends the scan as a success with the keys read so far. Any
                // other error stops the listener and fails the scan.
                if (error == AlfredError.BLE_REQUEST_NOT_FOUND) {
                    onComplexCheckDone();
                } else {
                    postTask(stopTask);
                    if (complexCallback != null) {
                        complexCallback.onFail(error);
                        complexCallback = null;
                    }
                }
            }

            @Override
            public void onSucc(byte[] value) {
                trace("[Round%d] recive data: %s", round, CommonUtils.bytesToHex(value));

                // Byte 5 is the zero-based position of this entry within the round, so adding 1
                // gives the count received, which is compared with expectCount.
                int current = (value[5] & 0xFF) + 1;
                trace("[Round%d] progress [%d / %d]", round, current, expectCount);

                KdsLockKey key = new KdsLockKey();
                key.setType(KdsLockKey.getSourceType(value[6]));
                key.setIndex(value[7] & 0xFF);
                // value[8] == 1 marks a scheduled key, value[9] selects period (0) or weekly (1)
                if (value[8] == 1) {
                    key.setScheduleID(value[7] & 0xFF);
                    if (value[9] == 0) {
                        key.setScheduleType(3);
                        // Period schedules carry two timestamps read at offsets 10 and 14, stored
                        // as decimal strings.
                        key.setStart(String.valueOf(LockFrameUtils.readTimestamp(value, 10)));
                        key.setEnd(String.valueOf(LockFrameUtils.readTimestamp(value, 14)));
                    }
                    if (value[9] == 1) {
                        key.setScheduleType(2);
                        key.setWeekdays(Schedule.getWeekdays(value[10]));
                        // Weekly start and end times are each formatted from two bytes with the
                        // shared time template.
                        key.setStart(CommonUtils.getFormattedResourceString(R.string.shared_key_schedule_time_tmpl,
                                new Object[]{value[11], value[12]}));
                        key.setEnd(CommonUtils.getFormattedResourceString(R.string.shared_key_schedule_time_tmpl,
                                new Object[]{value[13], value[14]}));
                    }
                }
                trace("[Round%d] recive key: {%s, %s}", round, key.printName(), key.showSchedule(timeZone));
                keys.add(key);
                int index = key.getIndex();
                boolean done = current >= expectCount;

                if (done) {
                    trace("[Round%d] Inquiry done! [cost %d ms]", round,
                            SystemClock.elapsedRealtime() - roundStartTime);
                }

                // The total is refreshed from every packet, so the next round's expectCount uses
                // the count the lock reports.
                totalKeys = value[4] & 0xFF;
                trace("Total progress [%d / %d]", ++readKeys, totalKeys);

                // This check comes before the round-done handling, so the last key ends the whole
                // scan rather than starting another round.
                if (readKeys == totalKeys) {
                    trace("No left keys in the lock");
                    onComplexCheckDone();
                    return;
                }

                if (done) {
                    postTask(stopTask);
                    // The next round resumes after the last index received. For example, if a
                    // round ends on index 20, the next starts at 21.
                    startIndex = index + 1;
                    postTask(500L, readRoundTask);

                } else {
                    trace("[Round%d] Waiting next package ...", round);
                }
            }
        };
        connection.debug("Start checking lock codes {codeType: %d, start: %d, end: %d, expect: %d} ...",
                (int) codeType, startIndex, 254, expectCount);
        // The listener for command 28 is registered before the request is sent, so no notification
        // that arrives early is lost.
        connection.transport.putCallback((byte) 28, new ForwardResultListener(connection, callback));
        byte[] data = new byte[16];
        Arrays.fill(data, (byte) 0);
        data[0] = codeType;
        data[1] = (byte) startIndex;
        // The end index is fixed at 254 and the round length comes from expectCount.
        data[2] = (byte) 254;
        data[3] = (byte) expectCount;
        // A send failure or the 10 s timeout goes to the same callback's onFail, which stops the
        // listener.
        connection.sendRequestWithTimeout((byte) 28, data, 10000, new ErrorForwardingTask(connection, callback));
    }

    public final Runnable readRoundTask = new Runnable() {
        @Override
        public void run() {
            readKeyRound();
        }
    };

    /**
     * Releases the command 28 listener and ends the transfer. It is posted at the end of each
     * round, on failure and on completion.
     */
    public final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            connection.debug("Stop checking lock codes");
            connection.transport.removeCallback((byte) 28);
            connection.transport.writeFinish((byte) 28);
        }
    };

    /**
     * Handles the weekly reply for the current slot. Both outcomes advance scheduleIndex, so one
     * failing slot does not stop the scan.
     */
    public final AlfredCallback weeklyCallback = new AlfredCallback() {
        @Override
        public void onFail(Object o) {
            AlfredError error = (AlfredError) o;
            warn("No.%d weekly schedule check fail(\"%s\")", scheduleIndex, error.toDescription());

            trace("We will check No.%d schedule ...", ++scheduleIndex);
            postTask(500L, checkScheduleTask);
        }

        @Override
        public void onSucc(Object o) {
            byte[] value = (byte[]) o;
            trace("No.%d weekly schedule success return %s",
                    scheduleIndex, CommonUtils.bytesToHex(value));

            KdsLockKey key = new KdsLockKey();
            key.setIndex(value[5] & 0xFF);
            key.setType(KdsLockKey.getSourceType(value[6]));
            key.setScheduleID(value[4] & 0xFF);
            key.setScheduleType(2);
            key.setWeekdays(Schedule.getWeekdays(value[7]));
            key.setStart(CommonUtils.getFormattedResourceString(R.string.shared_key_schedule_time_tmpl,
                    new Object[]{value[8], value[9]}));
            key.setEnd(CommonUtils.getFormattedResourceString(R.string.shared_key_schedule_time_tmpl,
                    new Object[]{value[10], value[11]}));

            // Masking with 0xFF keeps the slot non-negative, and the size check keeps ids of 5 or
            // more from overwriting list positions.
            int slot = value[4] & 0xFF;
            if (slot < keys.size()) {
                keys.set(slot, key);
            } else {
                warn("No.%d weekly schedule returned unexpected id %d", scheduleIndex, slot);
            }

            trace("We will check No.%d schedule ...", ++scheduleIndex);
            postTask(500L, checkScheduleTask);
        }
    };

    /**
     * Same flow as weeklyCallback, but for period schedules. Its timestamps sit at offsets 7 and
     * 11, not 10 and 14 as in key round packets.
     */
    public final AlfredCallback periodCallback = new AlfredCallback() {
        @Override
        public void onFail(Object o) {
            AlfredError error = (AlfredError) o;
            warn("No.%d period schedule check fail(\"%s\")", scheduleIndex, error.toDescription());

            trace("We will check No.%d schedule ...", ++scheduleIndex);
            postTask(500L, checkScheduleTask);
        }

        @Override
        public void onSucc(Object o) {
            byte[] value = (byte[]) o;
            trace("No.%d period schedule success return %s",
                    scheduleIndex, CommonUtils.bytesToHex(value));

            KdsLockKey key = new KdsLockKey();
            key.setIndex(value[5] & 0xFF);
            key.setType(KdsLockKey.getSourceType(value[6]));
            key.setScheduleID(value[4] & 0xFF);
            key.setScheduleType(3);
            key.setStart(String.valueOf(LockFrameUtils.readTimestamp(value, 7)));
            key.setEnd(String.valueOf(LockFrameUtils.readTimestamp(value, 11)));

            int slot = value[4] & 0xFF;
            if (slot < keys.size()) {
                keys.set(slot, key);
            } else {
                warn("No.%d period schedule returned unexpected id %d", scheduleIndex, slot);
            }

            trace("We will check No.%d schedule ...", ++scheduleIndex);
            postTask(500L, checkScheduleTask);
        }
    };

    public final Runnable checkScheduleTask = new Runnable() {
        @Override
        public void run() {
            // All 5 slots are done. Only Model_DB1 locks with at least one schedule go on to the
            // detail pass; all others report the slots now.
            if (scheduleIndex == 5) {
                trace("The maximum number of schedules (%d) has been reached",
                        5);

                int count = 0;
                for (KdsLockKey key : (ArrayList<KdsLockKey>) keys) {
                    if (key != null) count++;
                }
                trace("Now, we got %d schedules", count);

                if (count > 0 && AlfredLockModel.Model_DB1.equals(lockModel)) {
                    // Resetting the index lets finishTask walk the same 5 slots again.
                    scheduleIndex = 0;
                    postTask(finishTask);

                } else {
                    removePostTask(timeoutTask);
                    if (schedulesCallback != null) {
                        schedulesCallback.onSucc(keys);
                    }
                    schedulesCallback = null;
                }
                return;
            }

            if (connection.isConnected()) {
                trace("Checking No.%d schedule ...", scheduleIndex);
                connection.debug("Check lock schedule {id: %d} ...", scheduleIndex);
                // If a listener from the previous slot is still registered, this slot is reported
                // as CONNECTION_BUSYING through that kind's onFail, which skips to the next slot.
                if (connection.transport.frameStore.isRegistered((byte) 12)) {
                    if (weeklyCallback != null) {
                        weeklyCallback.onFail(AlfredError.CONNECTION_BUSYING);
                    }
                    return;
                }
                if (connection.transport.frameStore.isRegistered((byte) 15)) {
                    if (periodCallback != null) {
                        periodCallback.onFail(AlfredError.CONNECTION_BUSYING);
                    }
                    return;
                }
                // Both listeners are registered, and only command 12 is sent, so a reply in either
                // the weekly or the period frame reaches its matching callback.
                connection.transport.putCallback((byte) 12, new WeeklyScheduleListener(connection, weeklyCallback));
                connection.transport.putCallback((byte) 15, new PeriodScheduleListener(connection, periodCallback));
                byte[] data = new byte[16];
                Arrays.fill(data, (byte) 0);
                data[0] = (byte) scheduleIndex;
                connection.sendRequest((byte) 12, data, new OwnedCallback(connection, weeklyCallback));

            } else {
                warn("Current bluetooth connection was disconnected!");

                // On disconnect, the timeout is cancelled and the scan fails with REQUEST_FAILED
                // instead of waiting for the timeout.
                removePostTask(timeoutTask);
                if (schedulesCallback != null) {
                    schedulesCallback.onFail(AlfredError.REQUEST_FAILED);
                }
                schedulesCallback = null;
            }
        }
    };

    /**
     * Fires 30 s after inquireSchedules if no path has removed it, and reports REQUEST_TIMEOUT
     * only when the callback is still pending.
     */
    public final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            error("Check lock key schedules timeout!");

            if (schedulesCallback != null) {
                schedulesCallback.onFail(AlfredError.REQUEST_TIMEOUT);
                schedulesCallback = null;
            }
        }
    };

    /**
     * Second pass for Model_DB1 locks, run only after at least one schedule was found. At index 5
     * it delivers the slots and cancels the timeout.
     */
    public final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            if (scheduleIndex == 5) {
                int count = 0;
                for (KdsLockKey key : (ArrayList<KdsLockKey>) keys) {
                    if (key != null) count++;
                }
                trace("Finally, we got %d schedules", count);

                removePostTask(timeoutTask);
                if (schedulesCallback != null) {
                    schedulesCallback.onSucc(keys);
                    schedulesCallback = null;
                }
                return;
            }

            KdsLockKey key = (KdsLockKey) keys.get(scheduleIndex);
            // Only empty slots advance scheduleIndex here. For a filled slot, the command 10 reply
            // goes to a ScheduleCheckCallback built with this scanner.
            if (key == null) {
                trace("We will check No.%d schedule ...", ++scheduleIndex);
                postTask(finishTask);

            } else {
                // The request carries the key's code type, derived from its source type, in byte 0
                // and its index in byte 1 of a zeroed 16-byte payload.
                int type = KdsLockKey.getCodeType(key.getType());
                int index = key.getIndex();
                ScheduleCheckCallback checkCallback = new ScheduleCheckCallback(LockKeyScanner.this);
                connection.debug("Get lock user key {type: 0x%02X, id: %d} ...", type, index);
                byte[] data = new byte[16];
                Arrays.fill(data, (byte) 0);
                data[0] = (byte) type;
                data[1] = (byte) index;
                connection.sendRequestWithNotify((byte) 10, data, new FailOnlyCallbackTask(connection, checkCallback),
                        (byte) 10, new FailOrSuccessTask(connection, checkCallback));
            }
        }
    };
}
