/*
 * Reads access records out of a lock over BLE in rounds of at most 20 and hands the filtered list
 * to the caller. startSync resets state and schedules requestRecords, which sends one range
 * request. The lock answers with one notify packet per record, parsed by LegacyInquiryCallback or
 * InquiryCallback depending on the device model. Each packet updates the progress counters. When a
 * round's last packet arrives, the next round is scheduled; when the lock is exhausted or a record
 * predates the cloud cutoff, SyncThread runs syncRecords, which posts the success notice.
 */
package com.elrifen.library.device;

import android.os.SystemClock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.AlfredLockModel;
import com.elrifen.library.business.model.AlfredLockRecordSet;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.lock.DisconnectOnFailCallback;
import com.elrifen.library.lock.ErrorForwardCallback;
import com.elrifen.library.lock.NotifyForwardCallback;
import com.elrifen.library.lock.BleConnectionManager;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.lock.NotifyCallbackAdapter;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockRecord;
import com.elrifen.library.model.RecordType;
import com.elrifen.library.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class RecordSyncTask extends TaskBase {
    /**
     * Shared instance built by getInstance; the settings below are static, so each getInstance
     * call also changes them for a sync already running.
     */
    public static volatile RecordSyncTask instance;
    public static boolean skipAppRecords;
    public static String deviceModel;
    public static TimeZone timeZone;
    /**
     * Both callbacks are created once and reused for every round; they act only on the outer
     * task's fields.
     */
    public final LegacyInquiryCallback legacyCallback = new LegacyInquiryCallback(); // Non-ML2 locks
    public final InquiryCallback callback = new InquiryCallback(); // ML2 locks
    public final BleConnectionManager device = BleConnectionManager.getInstance();
    /**
     * Non-null while a sync is running; startSync refuses new callers until notifySuccess or
     * notifyFailure clears it, so each caller is answered once.
     */
    public AlfredCallback<List<AlfredLockRecord>, AlfredError> resultCallback = null;
    /**
     * This same list object is handed to the caller on success, so the next reset clears the list
     * the caller received.
     */
    public final ArrayList<AlfredLockRecord> syncedRecords = new ArrayList<>(); // Final records
    public final ArrayList<AlfredLockRecord> localRecords = new ArrayList<>(); // Inquiry records
    /**
     * Cutoff in seconds: a lock record at or before cloudTime - 60 ends the inquiry. Left at 0, it
     * lets every record after the year 2000 through.
     */
    public long cloudTime;
    /**
     * Set at the start of each round, so the cost logged at the end covers only the last round,
     * not the whole sync.
     */
    public long startTime;
    /**
     * roundCount is the number of records expected this round; roundStart and roundEnd are the
     * inclusive record numbers requested.
     */
    public int roundCount;
    public int roundStart;
    public int roundEnd;
    /**
     * Both are -1 until packets arrive: totalRecords then holds the lock's reported count, and
     * processedCount holds the zero-based number of the last record handled.
     */
    public int totalRecords;
    public int processedCount;
    /**
     * Set when the lock has no records left or a record is older than the cloud cutoff; later
     * packets are then only counted, not parsed.
     */
    public boolean finished;

    public RecordSyncTask() {
        reset();
    }

    /**
     * Double-checked locking on the volatile instance builds the task once; the three settings are
     * stored on every call, even when the instance already exists.
     */
    public static RecordSyncTask getInstance(boolean skip, String model, TimeZone tz) {
        if (instance == null) {
            synchronized (RecordSyncTask.class) {
                if (instance == null)
                    instance = new RecordSyncTask();
            }
        }
        skipAppRecords = skip;
        deviceModel = model;
        timeZone = tz;
        return instance;
    }

    /**
     * Runs through postNotify; clearing resultCallback afterwards is what lets the next startSync
     * proceed.
     */
    private void notifySuccess() {
        if (resultCallback != null) {
            resultCallback.onSucc(syncedRecords);
            resultCallback = null;
        }
    }

    /**
     * Starts the lock rounds directly, with cloudTime left at 0 by reset, so only the date checks
     * limit what is read.
     */
    public void startSync(AlfredCallback<List<AlfredLockRecord>, AlfredError> callback) {
        if (resultCallback != null) {
            callback.onFail(AlfredError.REQUEST_FAILED);
            return;
        }
        resultCallback = callback;
        reset();
        scheduleNextRound();
    }

    public final void notifyFailure(AlfredError error) {
        if (resultCallback != null) {
            resultCallback.onFail(error);
            resultCallback = null;
        }
    }

    /**
     * Runs on SyncThread. Passes the collected records through an AlfredLockRecordSet and appends
     * the result to the output. It then posts the success notice rather than calling back from
     * this thread.
     */
    public void syncRecords() {
        trace("Now, we have %d local records", localRecords.size());

        AlfredLockRecordSet recordSet = new AlfredLockRecordSet().addRecords(localRecords);
        syncedRecords.addAll(recordSet);

        trace("We got %d additional records", syncedRecords.size());

        // Notify the caller via a posted task
        postNotify();
    }

    /**
     * Called when a round ends or the cloud reply arrives. A finished inquiry goes straight to
     * syncing; otherwise requestRecords is posted with a 500 delay before the next range is asked
     * for.
     */
    public final void scheduleNextRound() {
        if (finished) {
            // Upload records
            new SyncThread().start();
        } else {
            postTask(500, this::requestRecords);
        }
    }

    public final void reset() {
        cloudTime = 0;
        syncedRecords.clear();
        localRecords.clear();
        roundCount = 0;
        roundStart = 0;
        roundEnd = 0;
        // -1 in both counters means nothing is known yet, which makes the first round start at
        // record 0.
        totalRecords = -1;
        processedCount = -1;
        finished = false;
    }

    public final void requestRecords() {
        trace("Get local records start ...");
        startTime = SystemClock.elapsedRealtime();

        if (totalRecords == -1) { // First running, We don't know how many records in the lock
            trace("We don't know how many records in the lock");
            roundCount = 20; // Try to fetch 20 records on first running
        } else { // Retrieve at most 20 records once a time
            // Example: with 45 records and processedCount 19, 25 remain, so this round reads 20
            // records, numbered 20 to 39. With processedCount 39, 5 remain and the range is 40 to
            // 44. The first round is always 0 to 19.
            int remainCount = totalRecords - (processedCount + 1);
            trace("Total records: %d, to be acquired records: %d", totalRecords, remainCount);
            roundCount = Math.min(remainCount, 20);
        }

        // Record No. *start* for this round
        roundStart = processedCount + 1;
        // Record No. *end* for this round
        roundEnd = roundCount + roundStart - 1;

        trace("We will read lock records start from %d to %d, %d entries totally", roundStart, roundEnd, roundCount);

        // ML2 locks get a 16-byte request with two 2-byte record numbers; other models get the two
        // numbers as single bytes. In both branches the notify handler is registered before the
        // request is sent, so the packets answering it have a handler.
        if (AlfredLockModel.isDeviceML2(deviceModel)) {
            device.debug("Start getting records ...");
            device.trace("# Register notify 0x%02X", (byte) 25);
            device.transport.putCallback((byte) 25, new NotifyCallbackAdapter(device, callback));
            byte[] request = new byte[16];
            Arrays.fill(request, (byte) 0);
            request[0] = 1;
            request[1] = (byte) 3;
            System.arraycopy(CommonUtils.shortToBytes((short) roundStart), 0, request, 2, 2);
            System.arraycopy(CommonUtils.shortToBytes((short) roundEnd), 0, request, 4, 2);
            device.sendRequestWithTimeout((byte) 25, request, 20000, new ErrorForwardCallback(device, callback));
        } else {
            device.debug("Records inquiry running ...");
            device.trace("# Request 0x%02X, register notify 0x%02X", (byte) 4, (byte) 4);
            device.transport.putCallback((byte) 4, new NotifyForwardCallback(device, legacyCallback));
            byte[] request = new byte[16];
            Arrays.fill(request, (byte) 0);
            request[0] = (byte) roundStart;
            request[1] = (byte) roundEnd;
            device.sendRequestWithTimeout((byte) 4, request, 20000, new DisconnectOnFailCallback(device, legacyCallback));
        }
    }

    public final void postNotify() {
        postTask(this::notifySuccess);
    }

    /**
     * Parses one notify packet per record from non-ML2 locks. Bytes 6 to 9 hold type, source, code
     * and index, and the timestamp starts at byte 10. Byte 4 holds the lock's total record count
     * and byte 5 the packet's position in the round.
     */
    class LegacyInquiryCallback implements AlfredCallback<byte[], AlfredError> {

        @Override
        public void onSucc(byte[] data) {
            byte type;
            byte source;
            byte code;
            byte index;
            long recordTime;

            // Parse result
            trace("This round inquiry result: %s", CommonUtils.bytesToHex(data));

            // Once finished is set, the remaining packets still count toward progress but add no
            // records.
            if (!finished) {
                recordTime = LockFrameUtils.readTimestamp(data, 10);
                trace("# Local record time : %d (%s)", recordTime, LockFrameUtils.formatTime(recordTime, "yyyy-MM-dd HH:mm:ss Z", timeZone));

                // Is this record too earlier?
                if (recordTime <= 946684800L) { // 00:00:00 on 2000-1-1(UTC)
                    warn("# Local record time is too earlier, skip!");
                } else {
                    // Record time is earlier than cloud time?
                    trace("# Cloud time        : %d (%s)", cloudTime, LockFrameUtils.formatTime(cloudTime, "yyyy-MM-dd HH:mm:ss Z", timeZone));

                    if (recordTime <= cloudTime - 60) { // This record is seems to be same, stop reading at once!
                        finished = true;
                        trace("# Local record time is earlier than cloud time, inquiry will stop!");
                    } else {
                        // Record time is later than local current time?
                        long curTime = LockFrameUtils.currentTimeSeconds();
                        trace("# Current time      : %d (%s)", curTime, LockFrameUtils.formatTime(curTime, "yyyy-MM-dd HH:mm:ss Z", timeZone));

                        // Records more than 86400 seconds ahead of the phone's clock are dropped,
                        // but unlike the cloud cutoff they do not stop the inquiry.
                        if (recordTime - curTime > 86400L) {
                            warn("# Local record time is later than the current time, skip!");
                        } else {
                            // Only type 1 with code 2 becomes a record; anything else is logged
                            // and skipped, but still counts toward progress below.
                            type = data[6];
                            source = data[7];
                            code = data[8];
                            index = data[9];

                            // Check record type
                            if (type != 1) {
                                warn(String.format("Unsupported record type 0x%02X", type));
                            } else {
                                // Check record code
                                if (code == 2) {
                                    // A source of 0xFF (-1 as a signed byte) lets the index decide
                                    // the type. Sources 0, 3, 4 and 7 keep the index as an
                                    // unsigned value and source 2 stores none. Source 103 is
                                    // dropped when skipAppRecords is set.
                                    byte ch = source;
                                    AlfredLockRecord record = new AlfredLockRecord();
                                    boolean accepted = true;

                                    if (ch != -1) {
                                        if (ch == 2) {
                                            record.setType(2);
                                        } else if (ch == 103) { // Unlock by obliquing
                                            if (skipAppRecords) {
                                                trace("Skip record from app command");
                                                accepted = false;
                                            } else {
                                                record.setType(103);
                                            }
                                        } else if (ch == 0 || ch == 3 || ch == 4 || ch == 7) {
                                            record.setType(ch);
                                            record.setIndex(index & 0XFF);
                                        } else {
                                            warn("Unknown record source 0x%02X", ch);
                                            accepted = false;
                                        }
                                    } else {
                                        // Source 0xFF: the record type is given by the user ID
                                        switch (index) {
                                            // Indexes 104 and 105 become the record type
                                            // unchanged; index 103 follows the same skipAppRecords
                                            // rule as source 103; any other index is rejected.
                                            case 104:
                                            case 105:
                                                record.setType(index);
                                                break;
                                            case 103:
                                                if (skipAppRecords) {
                                                    trace("Skip record from app command");
                                                    accepted = false;
                                                } else {
                                                    record.setType(103);
                                                }
                                                break;
                                            default:
                                                warn("Unknown UserID 0x%02X", index);
                                                accepted = false;
                                                break;
                                        }
                                    }
                                    // Rejected records are not stored, yet the packet is still
                                    // counted in the progress update below.
                                    if (accepted) {
                                        record.setTime(recordTime);
                                        localRecords.add(record);
                                    }
                                } else {
                                    warn(String.format("Unsupported record code 0x%02X", code));
                                }

                            }
                        }
                    }
                }
            } else {
                trace("# Inquiry handler stopped, skip!");
            }

            // Update inquiry progress
            totalRecords = data[4] & 255;
            processedCount++;
            // Example: with a total of 45, processedCount moving from 43 to 44 leaves 0, so the
            // inquiry ends on this packet.
            int leftRecords = totalRecords - (processedCount + 1);
            trace("Total records inquiry progress [%d / %d (%d records left)]", processedCount + 1, totalRecords, leftRecords);
            if (leftRecords <= 0) {
                trace("No left reocrds in the lock, inquiry will stop!");
                finished = true;
            }

            // The notify registration is removed before syncing or scheduling; requestRecords
            // registers it again each round.
            if (finished) {
                trace("Inquiry done [cost %d ms], try to sync to cloud ...", SystemClock.elapsedRealtime() - startTime);
                roundCount = 0;
                device.debug("Stop watching records");
                device.transport.removeCallback((byte) 4);
                device.transport.writeFinish((byte) 4);

                // Upload records
                new SyncThread().start();
            } else {
                // Update round progress
                int curCount = (data[5] & 255) + 1;
                trace("This round records inquiry progress [%d / %d]", curCount, roundCount);
                if (curCount == roundCount) {
                    // Get remaining records
                    trace("This round records inquiry done!");
                    roundCount = 0;
                    device.debug("Stop watching records");
                    device.transport.removeCallback((byte) 4);
                    device.transport.writeFinish((byte) 4);
                    scheduleNextRound();
                } else {
                    trace("This round records inquiry waiting next package ...");
                }
            }
        }

        @Override
        public void onFail(AlfredError error) {
            // A failed inquiry still syncs and reports success with whatever was collected;
            // notifyFailure is not used here.
            warn("Inquiry failed!(%s) [cost %d ms]", error.toDescription(), SystemClock.elapsedRealtime() - startTime);
            new SyncThread().start();
        }
    }

    /**
     * Parses ML2 notify packets. Bytes 10 to 18 are the record itself, decoded by
     * AlfredLockRecord; bytes 5 and 6 give the lock's total and bytes 7 and 8 the number of this
     * record. The date and cloud checks match the legacy handler.
     */
    class InquiryCallback implements AlfredCallback<byte[], AlfredError> {

        @Override
        public void onSucc(byte[] data) {
            long recordTime;
            byte[] recordNumberRaw = new byte[2];

            // Parse result
            trace("This round inquiry result: %s", CommonUtils.bytesToHex(data));

            if (!finished) {
                byte[] recordRaw = new byte[9];
                System.arraycopy(data, 10, recordRaw, 0, 9);
                AlfredLockRecord record = new AlfredLockRecord(recordRaw);
                if (record.getRecordType() == RecordType.UNKNOWN) {
                    warn("# Unknown record!");
                } else {
                    // App-command unlocks are recognized as the oblique unlock type carrying type
                    // value 103; they are skipped only when skipAppRecords is set.
                    if (skipAppRecords && record.getRecordType() == RecordType.UNLOCK_OBLIQUE && record.getType() == 103) {
                        trace("# Skip record from app command");
                    } else {
                        recordTime = record.getTime();
                        trace("# Local record time : %d (%s)", recordTime, LockFrameUtils.formatTime(recordTime, "yyyy-MM-dd HH:mm:ss Z", timeZone));

                        // Is this record too earlier?
                        if (recordTime <= 946684800L) { // 00:00:00 on 2000-1-1(UTC)
                            warn("# Local record time is too earlier, skip!");
                        } else {
                            // Record time is earlier than cloud time?
                            trace("# Cloud time        : %d (%s)", cloudTime, LockFrameUtils.formatTime(cloudTime, "yyyy-MM-dd HH:mm:ss Z", timeZone));

                            if (recordTime <= cloudTime - 60) { // This record is seems to be same, stop reading at once!
                                finished = true;
                                trace("# Local record time is earlier than cloud time, inquiry will stop!");
                            } else {
                                // Record time is later than local current time?
                                long curTime = LockFrameUtils.currentTimeSeconds();
                                trace("# Current time      : %d (%s)", curTime, LockFrameUtils.formatTime(curTime, "yyyy-MM-dd HH:mm:ss Z", timeZone));

                                if (recordTime - curTime > 86400L) {
                                    warn("# Local record time is later than the current time, skip!");
                                } else {
                                    localRecords.add(record);
                                }
                            }
                        }
                    }

                }
            } else {
                trace("# Inquiry handler stopped, skip!");
            }

            // Update inquiry progress
            System.arraycopy(data, 5, recordNumberRaw, 0, 2);
            // Two bytes allow a total beyond the legacy 255 limit; the count is refreshed from
            // every packet.
            totalRecords = CommonUtils.bytesToShort(recordNumberRaw);
            processedCount++;
            int leftRecords = totalRecords - (processedCount + 1);
            trace("Total records inquiry progress [%d / %d (%d records left)]", processedCount + 1, totalRecords, leftRecords);
            if (leftRecords <= 0) {
                trace("No left reocrds in the lock, inquiry will stop!");
                finished = true;
            }

            if (finished) {
                trace("Inquiry done [cost %d ms], try to sync to cloud ...", SystemClock.elapsedRealtime() - startTime);
                roundCount = 0;
                device.debug("Stop getting records");
                device.transport.removeCallback((byte) 25);
                device.transport.writeFinish((byte) 25);

                // Upload records
                new SyncThread().start();
            } else {
                // Update round progress
                System.arraycopy(data, 7, recordNumberRaw, 0, 2);

                // Unlike the legacy position, this is an absolute record number, so the round ends
                // when it equals roundEnd, for example 39 for a round covering 20 to 39.
                int curRecordIndex = CommonUtils.bytesToShort(recordNumberRaw);
                trace("This round records inquiry progress [No.%d / No.%d]", curRecordIndex, roundEnd);
                if (curRecordIndex == roundEnd) {
                    // Get remaining records
                    trace("This round records inquiry done!");
                    roundCount = 0;
                    device.debug("Stop getting records");
                    device.transport.removeCallback((byte) 25);
                    device.transport.writeFinish((byte) 25);
                    scheduleNextRound();
                } else {
                    trace("This round records inquiry waiting next package ...");
                }
            }
        }

        @Override
        public void onFail(AlfredError error) {
            warn("Inquiry failed!(%s) [cost %d ms]", error.toDescription(), SystemClock.elapsedRealtime() - startTime);
            new SyncThread().start();
        }
    }

    /**
     * Runs syncRecords off the thread that delivered the packet, which matters where syncRecords
     * performs a network upload, as in CloudRecordSync.
     */
    public final class SyncThread extends Thread {

        @Override
        public final void run() {
            syncRecords();
        }
    }
}
