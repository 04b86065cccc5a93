/*
 * Holds one lock session's operations as VarargsTask fields. Most of them check access, send one
 * request through connection, and pass a callback object that carries the task onward. Chains
 * continue through postTask, some after a 500 ms pause, until the session's finish or fail. The
 * tasks share three pieces of state: the sorted keys list, the localKeys schedule slots, and the
 * oldKeys/newKeys diff lists. syncKeysTask compares lists that checkKeysTask snapshots and resets,
 * and syncKeySchedules and publishLockCodes then complete the request. addLockCodeSchedule runs
 * that key check first when it cannot find the key or, on non-ML2 devices, when localKeys is null.
 */
package com.elrifen.library.lock;

import com.elrifen.library.ILockConnecter;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.AlfredLockModel;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.device.LockKeyScanner;
import com.elrifen.library.device.RecordSyncTask;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockCode;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.VerifyLevel;
import com.elrifen.library.util.BitArray;
import com.elrifen.library.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.TimeZone;

public abstract class KdsLockManager extends LockSessionBase {
    /**
     * Keys of the checked type as they stood before a key check, snapshotted by checkKeysTask;
     * syncKeysTask diffs them against newKeys.
     */
    public ArrayList<KdsLockKey> oldKeys;
    /**
     * Keys reported for the checked type. checkKeysTask resets this to an empty list, and
     * removeKeysOfType appends all of it to keys.
     */
    public ArrayList<KdsLockKey> newKeys;
    /**
     * Filled by syncKeysTask with the keys in newKeys that have no equal in oldKeys.
     */
    public ArrayList<KdsLockKey> increasedKeys;
    /**
     * Filled by syncKeysTask with the keys in oldKeys that have no equal in newKeys.
     */
    public ArrayList<KdsLockKey> decreasedKeys;
    /**
     * The connection under the name these tasks use; a task's own "manager" field names this
     * session.
     */
    public final BleConnectionManager connection = manager;
    /**
     * Built once with this session as owner; it reads and clears pendingConnect and calls
     * failConnect.
     */
    public final ConnectTask connectTask = new ConnectTask(this);
    /** The guest's connect request while it scans and connects. */
    public PendingTask pendingConnect;

    /**
     * Posts error to the waiting connect request's failureTask, then drops the request. With no
     * pending request it does nothing, so only the first of repeated calls reports. pendingConnect
     * is cast to ResultCallbackTask here.
     */
    public final void failConnect(AlfredError error) {
        if (pendingConnect != null) {
            postTask(((ResultCallbackTask) pendingConnect).failureTask, error);
            pendingConnect = null;
        }
    }
    /**
     * Asks the connection for lock info once access is granted. The Boolean in params[0] is handed
     * unchanged to BaseInfoCallback.
     */
    public final class BaseInfoTask extends VarargsTask<Boolean> {
        public final KdsLockManager owner = KdsLockManager.this;

        @Override
        public void execute(Boolean... params) {
            AlfredError error = checkAccess();
            if (error == AlfredError.NONE_ERROR) {
                connection.checkLockInfo(new BaseInfoCallback(this, params[0]));
            } else {
                fail(error);
            }
        }
    }

    public final VarargsTask<Boolean> readLockStateTask = new BaseInfoTask();
    /**
     * Requests parameter info through checkParameterInfo and passes params[0] to
     * ParamInfoCallback. It calls checkAccess nowhere.
     */
    public final class ParamInfoHandler extends VarargsTask<Boolean> {
        public final KdsLockManager manager = KdsLockManager.this;

        @Override
        public void execute(Boolean... params) {
            connection.checkParameterInfo(new ParamInfoCallback(this, params[0]));
        }
    }

    public final VarargsTask<Boolean> readParameterInfoTask = new ParamInfoHandler();
    /**
     * Reads one characteristic by a fixed UUID through readByUuid, and SystemIdCallback handles
     * the reply.
     */
    public final class SystemIdTask extends VarargsTask<Void> {
        public final KdsLockManager manager = KdsLockManager.this;

        @Override
        public void execute(Void... params) {
            connection.readByUuid("00002a23-0000-1000-8000-00805f9b34fb", new SystemIdCallback(this));
        }
    }

    public final VarargsTask<Void> readSystemIdTask = new SystemIdTask();
    /**
     * This read task and the ones after it follow SystemIdTask's pattern; only the UUID read and
     * the callback that stores the reply differ.
     */
    public final class ReadModelNumberTask extends VarargsTask<Void> {
        public final KdsLockManager outer = KdsLockManager.this;

        @Override
        public void execute(Void... params) {
            connection.readByUuid("00002a24-0000-1000-8000-00805f9b34fb", new ModelNumberCallback2(this));
        }
    }

    public final VarargsTask<Void> readModelNumberTask = new ReadModelNumberTask();
    public final class ReadFirmwareVersionTask extends VarargsTask<Void> {
        public final KdsLockManager outer = KdsLockManager.this;

        @Override
        public void execute(Void... params) {
            connection.readByUuid("00002a26-0000-1000-8000-00805f9b34fb", new FirmwareRevStoreCallback(this));
        }
    }

    public final VarargsTask<Void> readFirmwareVersionTask = new ReadFirmwareVersionTask();
    public final class ReadHardwareVersionTask extends VarargsTask<Void> {
        public final KdsLockManager outer = KdsLockManager.this;

        @Override
        public void execute(Void... params) {
            connection.readByUuid("00002a27-0000-1000-8000-00805f9b34fb", new HardwareRevStoreCallback(this));
        }
    }

    public final VarargsTask<Void> readHardwareVersionTask = new ReadHardwareVersionTask();
    public final class ReadSoftwareVersionTask extends VarargsTask<Void> {
        public final KdsLockManager outer = KdsLockManager.this;

        @Override
        public void execute(Void... params) {
            connection.readByUuid("00002a28-0000-1000-8000-00805f9b34fb", new SoftwareRevStoreCallback(this));
        }
    }

    public final VarargsTask<Void> readSoftwareVersionTask = new ReadSoftwareVersionTask();
    /**
     * After the access check, syncs records through RecordSyncTask for this device name and time
     * zone; ListAppendCallback takes the outcome.
     */
    public final class ListAppendTask extends VarargsTask<Void> {
        public final KdsLockManager manager = KdsLockManager.this;

        @Override
        public void execute(Void... params) {
            AlfredError error = checkAccess();
            if (error == AlfredError.NONE_ERROR) {
                RecordSyncTask.getInstance(false, deviceName, timeZone).startSync(
                        new ListAppendCallback(this));
            } else {
                fail(error);
            }
        }
    }

    public final VarargsTask<Void> syncRecordsTask = new ListAppendTask();
    /**
     * Sends a packet with a null payload and second byte 4. UNLOCK uses first byte 0, and every
     * other operation, not only a lock request, takes the close path with first byte 1.
     */
    public final class LockOperationTask extends VarargsTask<AlfredLock.Operation> {
        public final KdsLockManager manager = KdsLockManager.this;

        @Override
        public void execute(AlfredLock.Operation... params) {
            AlfredError error = checkAccess();
            if (error == AlfredError.NONE_ERROR) {
                if (params[0] == AlfredLock.Operation.UNLOCK) {
                    OpenLockTaskCallback callback = new OpenLockTaskCallback(this);
                    connection.debug("Opening lock ...");
                    connection.sendPacket((byte) 0, (byte) 4, null, callback);
                } else {
                    CloseLockTaskCallback callback = new CloseLockTaskCallback(this);
                    connection.debug("Closing lock ...");
                    connection.sendPacket((byte) 1, (byte) 4, null, callback);
                }
            } else {
                fail(error);
            }
        }
    }

    public final VarargsTask<AlfredLock.Operation> operateLockTask = new LockOperationTask();
    /**
     * Opens the lock with the code string in params[0] through connection.openLock.
     */
    public final class OpenLockTask extends VarargsTask<String> {
        public final KdsLockManager manager = KdsLockManager.this;

        @Override
        public void execute(String... params) {
            AlfredError error = checkAccess();
            if (error == AlfredError.NONE_ERROR) {
                connection.openLock(params[0], new OpenLockStepCallback(this));
            } else {
                fail(error);
            }
        }
    }

    public final VarargsTask<String> openWithCodeTask = new OpenLockTask();
    /**
     * Expects four strings: params[0] to params[2] are parsed as the integers k, i and c, and
     * params[3] is the code. A non-numeric value makes parseInt throw NumberFormatException.
     * addLockCode receives them in the order k, c, code, i, and PostTaskCallback gets the full
     * params array.
     */
    public final class TaskStep extends VarargsTask<String> {
        public final KdsLockManager owner = KdsLockManager.this;

        @Override
        public void execute(String... params) {
            AlfredError error = checkAccess();
            if (error == AlfredError.NONE_ERROR) {
                final int k = Integer.parseInt(params[0]);
                final int i = Integer.parseInt(params[1]);
                final int c = Integer.parseInt(params[2]);
                final String code = params[3];
                connection.addLockCode(k, c, code, i, new PostTaskCallback(this, params));
            } else {
                fail(error);
            }
        }
    }

    public final VarargsTask<String> addLockCodeTask = new TaskStep();
    /**
     * Records a key locally without contacting the lock. The type comes from params[0] through
     * getSourceType and the index from params[2], and keys is resorted so it stays ordered by
     * type, then index.
     */
    public final VarargsTask<String> addKeyTask = new VarargsTask<String>() {
        @Override
        public void execute(String... params) {
            final int k = Integer.parseInt(params[0]);
            final int i = Integer.parseInt(params[2]);
            KdsLockKey key = new KdsLockKey();
            key.setIndex(i);
            key.setType(KdsLockKey.getSourceType(k));
            keys.add(key);
            sortKeys();
            finish();
        }
    };
    /**
     * Expects params as boxed ints in the order code type, index. The key must already be in keys,
     * or the request fails with REQUEST_FAILED.
     */
    public final VarargsTask<Object> deleteCodeTask = new VarargsTask<Object>() {
        @Override
        public void execute(Object... params) {
            AlfredError error = checkAccess();
            if (error != AlfredError.NONE_ERROR) {
                fail(error);
                return;
            }
            final int k = (int) params[0];
            final int i = (int) params[1];
            final KdsLockKey key = pickUpKey(KdsLockKey.getSourceType(k), i);
            if (key == null) {
                error("Not found Key{%s, %d}!!!", k, i);
                fail(AlfredError.REQUEST_FAILED);
                return;
            }
            // ML2 devices and keys without a schedule (ID below 0) skip the schedule delete and go
            // straight to deleteCodeOnLockTask.
            if (AlfredLockModel.isDeviceML2(deviceName)) {
                postTask(deleteCodeOnLockTask, key);
                return;
            }
            if (key.getScheduleID() < 0) {
                postTask(deleteCodeOnLockTask, key);
                return;
            }
            trace("# %s has a shcedule, try to delete first ...", key.printName());
            AlfredCallback<byte[], AlfredError> callback = new AlfredCallback<byte[], AlfredError>() {
                @Override
                public void onSucc(byte[] packet) {
                    trace("doDelSchedule success");
                    // After a successful schedule delete, deleteCodeOnLockTask runs 500 ms later rather
                    // than directly from the callback.
                    postTask(500L, deleteCodeOnLockTask, key);
                }

                @Override
                public void onFail(AlfredError error) {
                    warn("doDelSchedule failed!(%s)", error.toDescription());
                    fail(error);
                }
            };
            connection.deleteLockSchedule(key.getScheduleType(), key.getScheduleID(),
                    KdsLockKey.getCodeType(key.getType()), callback);
        }
    };
    /**
     * Deletes the code at the key's index on the lock, using the code type derived from the key's
     * type; KeyWriteCallback receives the key.
     */
    public final class DeleteCodeOnLockTask extends VarargsTask<KdsLockKey> {
        public final KdsLockManager manager = KdsLockManager.this;

        @Override
        public void execute(KdsLockKey... params) {
            final KdsLockKey key = params[0];
            connection.deleteLockCode(KdsLockKey.getCodeType(key.getType()),
                    key.getIndex(), new KeyWriteCallback(this, key));
        }
    }

    public final VarargsTask<KdsLockKey> deleteCodeOnLockTask = new DeleteCodeOnLockTask();
    /**
     * Drops only the first key equal to params[0]. finish runs whether or not a match was found,
     * and the sort order holds because only removal happens.
     */
    public final VarargsTask<KdsLockKey> removeKeyTask = new VarargsTask<KdsLockKey>() {
        @Override
        public void execute(KdsLockKey... params) {
            final KdsLockKey key = params[0];
            for (Iterator<KdsLockKey> it = keys.iterator(); it.hasNext(); ) {
                KdsLockKey one = it.next();
                if (one.equals(key)) {
                    it.remove();
                    break;
                }
            }
            finish();
        }
    };
    /**
     * Uses the same lookup and checks as deleteCodeTask, but always deletes the lock schedule,
     * with no ML2 or schedule-ID shortcut. It then clears the user flag instead of deleting the
     * code.
     */
    public final VarargsTask<Object> clearScheduleTask = new VarargsTask<Object>() {
        @Override
        public void execute(Object... params) {
            AlfredError error = checkAccess();
            if (error != AlfredError.NONE_ERROR) {
                fail(error);
                return;
            }
            final int k = (int) params[0];
            final int i = (int) params[1];
            final KdsLockKey key = pickUpKey(KdsLockKey.getSourceType(k), i);
            if (key == null) {
                error("Not found Key{%s, %d}!!!", k, i);
                fail(AlfredError.REQUEST_FAILED);
                return;
            }
            AlfredCallback<byte[], AlfredError> callback = new AlfredCallback<byte[], AlfredError>() {
                @Override
                public void onSucc(byte[] packet) {
                    // Once the schedule is deleted, clearCodeUserTask sends setLockUser with 0, while
                    // writeScheduleTask sends it with 1 after a schedule is set.
                    postTask(500L, clearCodeUserTask, key);
                }

                @Override
                public void onFail(AlfredError error) {
                    fail(error);
                }
            };
            connection.deleteLockSchedule(key.getScheduleType(), key.getScheduleID(),
                    KdsLockKey.getCodeType(key.getType()), callback);
        }
    };
    /**
     * Sends setLockUser with 0 for the key's code type and index; UpdateScheduleCallback receives
     * the key.
     */
    public final class ClearCodeUserTask extends VarargsTask<KdsLockKey> {
        public final KdsLockManager manager = KdsLockManager.this;

        @Override
        public void execute(KdsLockKey... params) {
            final KdsLockKey key = params[0];
            connection.setLockUser(0, KdsLockKey.getCodeType(key.getType()),
                    key.getIndex(), new UpdateScheduleCallback(this, key));
        }
    }

    public final VarargsTask<KdsLockKey> clearCodeUserTask = new ClearCodeUserTask();
    /**
     * Mirrors a key's schedule change into the localKeys slots. Schedule ID -1 empties every slot
     * holding an equal key; any other ID puts the key in the slot of that index, e.g. ID 2 sets
     * localKeys[2], and an ID outside the array changes nothing. applyKeySchedules then copies the
     * slots onto keys, and an AlfredLockCode result gets the schedule data before finish.
     */
    public final VarargsTask<KdsLockKey> updateKeyScheduleTask = new VarargsTask<KdsLockKey>() {
        @Override
        public void execute(KdsLockKey... params) {
            final KdsLockKey k = params[0];
            if (localKeys != null) {
                for (int i = 0; i < localKeys.length; i++) {
                    if (k.getScheduleID() == -1) {
                        if (localKeys[i] != null && localKeys[i].equals(k)) {
                            localKeys[i] = null;
                        }
                    } else if (k.getScheduleID() == i) {
                        localKeys[i] = k;
                    }
                }
            }
            applyKeySchedules();
            if (getResult() instanceof AlfredLockCode) {
                ((AlfredLockCode) getResult()).setScheduleData(k, timeZone);
            }
            finish();
        }
    };
    /**
     * Expects params as CodeType, id, start, end and a BitArray of weekdays, set by
     * addLockCodeSchedule. Any exception thrown inside this method, such as a bad cast, ends the
     * request with INTERNAL_ERROR; the callbacks run later, outside the try.
     */
    public final VarargsTask<Object> addScheduleTask = new VarargsTask<Object>() {
        @Override
        public void execute(Object... params) {
            try {
                AlfredError error = checkAccess();
                if (error != AlfredError.NONE_ERROR) {
                    fail(error);
                    return;
                }
                final AlfredLock.CodeType codeType = (AlfredLock.CodeType) params[0];
                final int id = (int) params[1];
                final KdsLockKey key = pickUpKey(KdsLockKey.getSourceType(codeType), id);
                if (key == null) {
                    error("Not found Key{%s, %d}!!!", codeType, id);
                    fail(AlfredError.REQUEST_FAILED);
                    return;
                }
                final String start = (String) params[2];
                final String end = (String) params[3];
                final BitArray weekdays = (BitArray) params[4];
                // A 7-entry weekday array makes a weekly schedule; any other length makes a period
                // schedule.
                final int type = weekdays.length == 7 ? Schedule.TYPE_WEEKLY : Schedule.TYPE_PERIOD;
                // Only the non-ML2 search can return -1, when none of the five slots is free.
                final int idleId = allocateScheduleId(key);
                if (idleId == -1) {
                    error("There are none idle schedule ID!!!");
                    fail(AlfredError.REQUEST_FAILED);
                    return;
                }
                final Schedule schedule = new Schedule(timeZone);
                schedule.setId(idleId);
                schedule.setType(type);
                schedule.setStart(start);
                schedule.setEnd(end);
                schedule.setWeekdays(weekdays.toBooleanArray());
                connection.setLockSchedule(schedule, idleId, KdsLockKey.getCodeType(codeType),
                        id, new AlfredCallback<byte[], AlfredError>() {
                            @Override
                            public void onSucc(byte[] packet) {
                                // ML2 devices other than DB2S store the schedule on the key right
                                // away. The rest first run writeScheduleTask 500 ms later, which
                                // reads its key and schedule from the params field set here.
                                if (AlfredLockModel.isDeviceML2(deviceName) &&
                                        !AlfredLockModel.isDeviceDB2S(deviceName)) {
                                    key.setSchedule(schedule);
                                    postTask(updateKeyScheduleTask, key);
                                } else {
                                    writeScheduleTask.params = new Object[]{key, schedule};
                                    postTask(500L, writeScheduleTask);
                                }
                            }

                            @Override
                            public void onFail(AlfredError error) {
                                fail(error);
                            }
                        });
            } catch (Exception e) {
                fail(AlfredError.INTERNAL_ERROR);
            }
        }
    };
    /**
     * Sends setLockUser with 1 for the key. Only on success does it attach the schedule to the key
     * and post updateKeyScheduleTask; a failure ends the request.
     */
    public final VarargsTask<Object> writeScheduleTask = new VarargsTask<Object>() {
        @Override
        public void execute(Object... params) {
            final KdsLockKey key = (KdsLockKey) params[0];
            final Schedule schedule = (Schedule) params[1];
            connection.setLockUser(1, KdsLockKey.getCodeType(key.getType()),
                    key.getIndex(), new AlfredCallback<byte[], AlfredError>() {
                        @Override
                        public void onSucc(byte[] packet) {
                            key.setSchedule(schedule);
                            postTask(updateKeyScheduleTask, key);
                        }

                        @Override
                        public void onFail(AlfredError error) {
                            fail(error);
                        }
                    });
        }
    };
    /**
     * Starts a key check for the code type in params[0]. It snapshots the matching keys into
     * oldKeys, gives newKeys, increasedKeys and decreasedKeys fresh empty lists, and asks
     * LockKeyScanner to inquire keys, with DeviceListCallback2 receiving the params.
     */
    public final class SessionListOwner extends VarargsTask<Integer> {
        public final KdsLockManager manager = KdsLockManager.this;

        @Override
        public void execute(Integer... params) {
            AlfredError error = checkAccess();
            if (error == AlfredError.NONE_ERROR) {
                // params[0] is a code type: it is mapped here to the source type that
                // KdsLockKey.getType holds, while the raw value goes to the scanner as a byte.
                int sourceType = KdsLockKey.getSourceType(params[0]);
                // keys of the requested type, leaving out index 252 of type 0
                ArrayList<KdsLockKey> list = new ArrayList<>();
                for (KdsLockKey key : keys) {
                    // Because && binds before ||, this reads as (type 0 and index 252) or any
                    // other type.
                    if (key.getType() == 0 && key.getIndex() == 252 || key.getType() != sourceType) {
                        continue;
                    }
                    list.add(key);
                }
                oldKeys = list;
                newKeys = new ArrayList<>();
                increasedKeys = new ArrayList<>();
                decreasedKeys = new ArrayList<>();
                trace("# Checking lock keys ...");
                LockKeyScanner scanner = LockKeyScanner.getInstance(deviceName,
                        timeZone, params[0].byteValue());
                scanner.inquireKeys(new DeviceListCallback2(this, params));
            } else {
                fail(error);
            }
        }
    }

    public final VarargsTask<Integer> checkKeysTask = new SessionListOwner();
    /**
     * Asks the LockKeyScanner for the same code-type byte to inquire key schedules;
     * KeyListCallback receives the params.
     */
    public final class SessionKeyOwner extends VarargsTask<Integer> {
        public final KdsLockManager manager = KdsLockManager.this;

        @Override
        public void execute(Integer... params) {
            trace("# Checking lock key schedules ...");
            LockKeyScanner scanner = LockKeyScanner.getInstance(deviceName,
                    timeZone, params[0].byteValue());
            scanner.inquireSchedules(new KeyListCallback(this, params));
        }
    }

    public final VarargsTask<Integer> checkKeySchedulesTask = new SessionKeyOwner();
    /**
     * Must follow checkKeysTask, which creates the lists cleared here. Example: old {A, B} and new
     * {B, C} give increased {C} and decreased {A}. Decreased is old minus the common part, which
     * equals old minus new.
     */
    public final VarargsTask<Integer> syncKeysTask = new VarargsTask<Integer>() {
        @Override
        public void execute(Integer... params) {
            trace("# Sync lock keys ...");
            debug("# old keys: %s", CommonUtils.listToString(oldKeys));
            debug("# new keys: %s", CommonUtils.listToString(newKeys));

            increasedKeys.clear();
            ArrayList<KdsLockKey> increased = new ArrayList<>(newKeys);
            increased.removeAll(oldKeys);
            increasedKeys.addAll(increased);
            trace("# increased keys: %s", CommonUtils.listToString(increasedKeys));

            decreasedKeys.clear();
            ArrayList<KdsLockKey> common = new ArrayList<>(oldKeys);
            common.retainAll(newKeys);
            ArrayList<KdsLockKey> decreased = new ArrayList<>(oldKeys);
            decreased.removeAll(common);
            decreasedKeys.addAll(decreased);
            trace("# decreased keys: %s", CommonUtils.listToString(decreasedKeys));

            // On ML2 devices the keys of this type are replaced by newKeys whether or not anything
            // changed; other devices apply only the differences.
            if (increasedKeys.size() == 0 && decreasedKeys.size() == 0) {
                trace("# Local keys were not changed!");
                if (AlfredLockModel.isDeviceML2(deviceName)) {
                    removeKeysOfType(KdsLockKey.getSourceType(params[0]));
                }
            } else {
                int type = KdsLockKey.getSourceType(params[0]);
                if (!AlfredLockModel.isDeviceML2(deviceName)) {
                    // Every key equal to a decreased one is removed, not only the first, and the
                    // list is then resorted.
                    keys.addAll(increasedKeys);
                    for (KdsLockKey key : decreasedKeys) {
                        for (Iterator<KdsLockKey> it = keys.iterator(); it.hasNext(); ) {
                            KdsLockKey k = it.next();
                            if (k.equals(key)) it.remove();
                        }
                    }
                    sortKeys();
                } else {
                    removeKeysOfType(type);
                }
            }
            // The request ends through syncKeySchedules, which always reaches publishLockCodes and
            // finish.
            syncKeySchedules();
        }
    };

    /**
     * updateLockInfo reads every detail from this object and its getExt(), so it must be set
     * before that runs.
     */
    public KdsLock kdsLock = null;
    /**
     * Local schedule slots indexed by schedule ID, where a null entry is a free slot. While the
     * whole array is null, addLockCodeSchedule on a non-ML2 device runs a key check first.
     */
    public KdsLockKey[] localKeys = null;
    /**
     * Known keys of all types, kept ordered by type, then index, through sortKeys.
     */
    public final ArrayList<KdsLockKey> keys = new ArrayList<>();

    /**
     * Only forwards to LockSessionBase. The task fields initialize after the super constructor
     * returns, so connection takes whatever manager holds at that point.
     */
    public KdsLockManager(String deviceId, String deviceName, TimeZone timeZone, String token,
                          VerifyLevel verifyLevel, ILockConnecter.IConnectCallback connectCallback,
                          ILockConnecter.INotifyCallback notifyCallback) {
        super(deviceId, deviceName, timeZone, token, verifyLevel, connectCallback,
                notifyCallback);
    }

    /**
     * Picks the schedule slot for key. If the key's schedule type is TYPE_ALWAYS, a non-ML2 device
     * gets the lowest of slots 0 to 4 that no key in keys holds (slots 0 and 1 used gives 2) or -1
     * when all five are used, and an ML2 device gets the key's own index. Any other schedule keeps
     * its existing ID.
     */
    public final int allocateScheduleId(KdsLockKey key) {
        final Schedule schedule = key.getSchedule(timeZone);
        if (schedule.getType() == Schedule.TYPE_ALWAYS) {
            if (!AlfredLockModel.isDeviceML2(deviceName)) {
                Schedule[] schedules = pickLockKeySchedules();
                for (int i = 0; i < 5; i++) {
                    if (schedules[i] == null) {
                        trace("We found an idel schedule ID " + i);
                        return i;
                    }
                }
                return -1;
            } else {
                return key.getIndex();
            }
        } else {
            return schedule.getId();
        }
    }

    /**
     * Drops every key of the given type, then appends all of newKeys whatever their type and
     * resorts; newKeys must not be null.
     */
    public final void removeKeysOfType(int type) {
        for (Iterator<KdsLockKey> iterator = keys.iterator(); iterator.hasNext(); ) {
            KdsLockKey key = iterator.next();
            if (key.getType() == type) {
                iterator.remove();
            }
        }
        keys.addAll(newKeys);
        sortKeys();
    }

    /**
     * Stores the request in addScheduleTask.params first, so the task finds it whether it runs now
     * or after a key check. Otherwise the task runs directly with a new AlfredLockCode as its
     * result.
     */
    public final void addLockCodeSchedule(AlfredCallback<AlfredLockCode, AlfredError> callback,
                                   AlfredLock.CodeType codeType,
                                   int id, String start, String end, boolean[] weekdays) {
        addScheduleTask.params = new Object[]{codeType, id, start, end, new BitArray(weekdays)};
        KdsLockKey key = pickUpKey(KdsLockKey.getSourceType(codeType), id);
        if (key == null) {
            warn("Not found Key{%s, %d}!! We will start to inquiry first ...", codeType, id);
            inquireKeys(codeType, addScheduleTask, new AlfredLockCode(codeType, id),
                    callback);
        } else if (!AlfredLockModel.isDeviceML2(deviceName) && localKeys == null) {
            warn("Should sync lock codes completely!! We will start to inquiry first ...");
            inquireKeys(codeType, addScheduleTask, new AlfredLockCode(codeType, id), callback);
        } else {
            executeWithResult(addScheduleTask, new AlfredLockCode(codeType, id), callback);
            execute();
        }
    }

    /**
     * Queues checkKeysTask with the code type's numeric value, wrapping task, result and callback
     * in a RetryRunner as the check's callback, then calls execute().
     */
    public final <P, T> void inquireKeys(AlfredLock.CodeType codeType, VarargsTask<P> task,
                                         T result, AlfredCallback<T, AlfredError> callback) {
        execute(checkKeysTask, new RetryRunner<>(task, result, callback),
                new Integer[]{KdsLockKey.getCodeType(codeType)});
        execute();
    }

    /**
     * After the key check, CallbackRunnable starts the task that inquireKeys was called for.
     */
    public final class RetryRunner<P, T> implements AlfredCallback<Void, AlfredError> {
        public final KdsLockManager owner = KdsLockManager.this;
        /**
         * These three fields hold, in order, the task to run after the check, that task's result
         * object and the caller's callback.
         */
        public final VarargsTask<P> firstArg;
        public final T secondArg;
        public final AlfredCallback<T, AlfredError> thirdArg;

        public RetryRunner(VarargsTask<P> task, T result, AlfredCallback<T, AlfredError> callback) {
            firstArg = task;
            secondArg = result;
            thirdArg = callback;
        }

                    /**
                     * Waits 500 ms before CallbackRunnable runs instead of starting it inside this
                     * callback.
                     */
                    @Override
                    public void onSucc(Void aVoid) {
                        postTask(500L, new CallbackRunnable(this));
                    }

                    /**
                     * A failed check goes straight to the caller's callback; with a null callback
                     * the error is dropped.
                     */
                    @Override
                    public void onFail(AlfredError error) {
                        if (thirdArg != null) {
                            thirdArg.onFail(error);
                        }
                    }
    }

    /**
     * Non-ML2 devices compare pickLockKeySchedules with the same five-slot view built from
     * localKeys, using the same schedule-type and ID filter. Local schedules are copied onto keys
     * only when the two views differ, and both paths end in publishLockCodes. ML2 devices publish
     * straight away.
     */
    public final void syncKeySchedules() {
        trace("# Sync lock key schedules ...");
        if (AlfredLockModel.isDeviceML2(deviceName)) {
            publishLockCodes();
            return;
        }
        final Schedule[] lockKeySchedules = pickLockKeySchedules();
        trace("# Lock keys schedules   : " + LockFrameUtils.describeSchedules(lockKeySchedules));
        final Schedule[] localKeySchedules = new Schedule[5];
        Arrays.fill(localKeySchedules, null);
        // localKeys is iterated directly, so it must not be null at this point.
        for (KdsLockKey key : localKeys) {
            if (key == null) continue;
            if (key.getScheduleType() >= 1 && key.getScheduleType() <= 3) {
                if (key.getScheduleID() >= 0 && key.getScheduleID() < 5) {
                    localKeySchedules[key.getScheduleID()] = key.getSchedule(timeZone);
                }
            }
        }
        trace("# Local keys schedules  : " + LockFrameUtils.describeSchedules(localKeySchedules));
        // Arrays.equals compares slot by slot using Schedule.equals, with null matching null.
        if (Arrays.equals(lockKeySchedules, localKeySchedules)) {
            warn("# Local key schedules are not changed!");
        } else {
            applyKeySchedules();
        }
        publishLockCodes();
    }

    /**
     * For each slot i, an empty slot clears the schedule of every key whose schedule ID is i. A
     * filled slot gives its schedule to every key equal to the slot's key; e.g. if localKeys[1] is
     * null, a key with ID 1 loses its schedule. Nothing happens while localKeys is null.
     */
    public final void applyKeySchedules() {
        if (localKeys == null) return;
        for (int i = 0; i < localKeys.length; i++) {
            for (KdsLockKey key : keys) {
                if (localKeys[i] == null) {
                    if (key.getScheduleID() == i) {
                        key.clearSchedule();
                    }
                } else if (key.equals(localKeys[i])) {
                    key.setSchedule(localKeys[i].getSchedule(timeZone));
                }
            }
        }
    }

    /**
     * Copies kdsLock's details into an AlfredLockInfo result, with the serial number taken from
     * the device ID and the lock time fixed at 0, then finishes. Any other result type fails with
     * INTERNAL_ERROR.
     */
    public final void updateLockInfo() {
        if (getResult() instanceof AlfredLockInfo) {
            AlfredLockInfo info = (AlfredLockInfo) getResult();
            info.setSystemID(kdsLock.getExt().getSystemIDString());
            info.setModelNumber(kdsLock.getExt().getModelNumber());
            info.setSerialNumber(kdsLock.getDeviceID());
            info.setFirmwareRevision(kdsLock.getExt().getFirmwareVer());
            info.setHardwareRevision(kdsLock.getExt().getHardwareVer());
            info.setSoftwareRevision(kdsLock.getExt().getSoftwareVer());
            info.setStatus(kdsLock.getStatus());
            info.setInsideDeadLock(kdsLock.getExt().isInsideLock());
            info.setInitialMasterPinCode(kdsLock.getExt().isInitialAdminCodes());
            info.setAutoLock(kdsLock.getExt().isAutoLock());
            info.setAwayMode(kdsLock.getExt().isAwayMode());
            info.setPowerSaveMode(kdsLock.getExt().isPowerSave());
            info.setVoice(kdsLock.getExt().getVoice());
            info.setLanguage(kdsLock.getExt().getLanguage());
            info.setBatteryPower(kdsLock.getExt().getBattery());
            info.setLockTime(0L);
            finish();
        } else {
            error("WTF?!");
            fail(AlfredError.INTERNAL_ERROR);
        }
    }

    public final void publishLockCodes() {
        // Codes are appended to whatever the result list already holds. finish runs even
        // when the result is not a list.
        if (getResult() instanceof ArrayList) {
            // One AlfredLockCode per key, in the sorted order of keys, using the session's time
            // zone.
            ArrayList<AlfredLockCode> codes = new ArrayList<>();
            for (KdsLockKey key : keys) {
                codes.add(new AlfredLockCode(key, timeZone));
            }
            ((ArrayList<AlfredLockCode>) getResult()).addAll(codes);
        }
        finish();
    }

    /**
     * Orders keys by type, then index, through KeyComparator. Tasks that add keys call this
     * afterwards, so published codes keep that order.
     */
    public final void sortKeys() {
        Collections.sort(keys, new KeyComparator());
    }

    /**
     * Builds the lock-side view of five schedule slots from keys. Only schedule types 1 to 3 with
     * IDs 0 to 4 count, a later key overwrites an earlier one in the same slot, and untouched
     * slots stay null.
     */
    public final Schedule[] pickLockKeySchedules() {
        Schedule[] schedules = new Schedule[5];
        Arrays.fill(schedules, null);
        for (KdsLockKey key : keys) {
            if (key.getScheduleType() >= 1 && key.getScheduleType() <= 3) {
                if (key.getScheduleID() >= 0 && key.getScheduleID() < 5) {
                    schedules[key.getScheduleID()] = key.getSchedule(timeZone);
                }
            }
        }
        return schedules;
    }

    /**
     * Linear search for the first key with this source type and index. It returns null when none
     * matches, which callers turn into REQUEST_FAILED or a key check.
     */
    public final KdsLockKey pickUpKey(int type, int id) {
        for (KdsLockKey key : keys) {
            if (key.getType() == type && key.getIndex() == id) {
                return key;
            }
        }
        return null;
    }

}
