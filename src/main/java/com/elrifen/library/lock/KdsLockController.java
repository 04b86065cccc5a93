/*
 * Drives one connected lock through a chain of small tasks, each a VarargsTask that reads its
 * arguments from an array, calls one operation on manager and passes a callback that moves the
 * flow on. Multi-step jobs link tasks through their params and TaskBase.postTask, often with a 500
 * ms delay between lock operations. Examples are changeMasterCode to setMasterCode, deleteCode to
 * deleteCodeOnLock, and addKeySchedule through setKeySchedule to applyLocalKeySchedule. Key sync
 * shares state across tasks: checkLockKeys resets oldKeys, newKeys and the diff lists,
 * syncLockKeys fills the diffs and posts them to the cloud, and syncKeySchedules updates schedules
 * afterwards. fillLockInfo copies the stored lock details into the session result and ends the
 * session.
 */
package com.elrifen.library.lock;

import com.elrifen.library.ILockConnecter;
import com.elrifen.library.api.KdsLockApi;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.Services;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.device.CloudRecordSync;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.device.LockKeyScanner;
import com.elrifen.library.device.RecordSyncTask;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.util.BitArray;
import com.elrifen.library.util.CommonUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class KdsLockController extends KdsLockSessionBase {

    /**
     * Keys stored locally for the code type being checked; set by CheckLockKeysTask and used as
     * the baseline in SyncLockKeysTask's diff.
     */
    public List<KdsLockKey> oldKeys;
    /**
     * Created empty by CheckLockKeysTask; read later by syncLockKeys, replaceKeysAt and the ML2
     * branch of syncKeySchedules, so those need a check to have run first.
     */
    public ArrayList<KdsLockKey> newKeys;
    /**
     * Keys in newKeys but not in oldKeys after syncLockKeys; posted to the cloud as additions.
     */
    public ArrayList<KdsLockKey> increasedKeys;
    /**
     * Keys in oldKeys but not in newKeys after syncLockKeys; posted to the cloud as removals.
     */
    public ArrayList<KdsLockKey> decreasedKeys;
    /**
     * Raw map that fillLockInfo posts to the cloud only when it is non-null and non-empty.
     */
    public HashMap pendingCodes;
    /**
     * Position of the single argument in each task's array; ChangeMasterCodeTask also reads
     * DEFAULT_INDEX + 1 for its second argument.
     */
    public static final int DEFAULT_INDEX = 0;

    public KdsLockController(KdsLock kdsLock, ILockConnecter.IConnectCallback connCallback,
                             ILockConnecter.INotifyCallback indCallback) {
        super(kdsLock, connCallback, indCallback);
    }

    /**
     * Takes one Boolean and hands it, with this task, to BaseInfoCallback2, which receives the
     * lock-info result.
     */
    public final class CheckLockStateTask extends VarargsTask<Boolean> {
        public final KdsLockController outer = KdsLockController.this;

        @Override
        public final void execute(Boolean[] args) {
            // Unboxing throws NullPointerException on a null element, and an empty array throws
            // ArrayIndexOutOfBoundsException.
            final boolean isBond = args[DEFAULT_INDEX];
            manager.checkLockInfo(new BaseInfoCallback2(this, isBond));
        }
    }

    /**
     * Each controller owns one instance of each task, so params set on a field carry over to the
     * next run of that same task.
     */
    public final VarargsTask<Boolean> checkLockState = new CheckLockStateTask();

    public final class ReadParameterInfoTask extends VarargsTask<Boolean> {
        public final KdsLockController owner = KdsLockController.this;

        @Override
        public final void execute(Boolean[] args) {
            final boolean isEnable = args[DEFAULT_INDEX];
            // The flag and this task go to ParameterInfoCallback, which continues once the lock
            // answers.
            manager.checkParameterInfo(new ParameterInfoCallback(this, isEnable));
        }
    }

    public final VarargsTask<Boolean> readParameterInfo = new ReadParameterInfoTask();

    /**
     * Reads one characteristic by its fixed UUID; the read and fill tasks below follow the same
     * pattern, each with its own callback for the returned bytes.
     */
    public final class ReadSystemIdTask extends VarargsTask<Void> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(Void[] args) {
            manager.readByUuid("00002a23-0000-1000-8000-00805f9b34fb", new SystemIdCallback2(this));
        }
    }

    public final VarargsTask<Void> readSystemId = new ReadSystemIdTask();

    public final class ReadModelNumberTask extends VarargsTask<Void> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(Void[] args) {
            manager.readByUuid("00002a24-0000-1000-8000-00805f9b34fb", new ModelNumberCallback(this));
        }
    }

    public final VarargsTask<Void> readModelNumber = new ReadModelNumberTask();

    public final class ReadFirmwareRevisionTask extends VarargsTask<Void> {
        public final KdsLockController outer = KdsLockController.this;

        @Override
        public final void execute(Void[] args) {
            manager.readByUuid("00002a26-0000-1000-8000-00805f9b34fb", new FirmwareRevReadCallback(this));
        }
    }

    public final VarargsTask<Void> readFirmwareRevision = new ReadFirmwareRevisionTask();

    public final class ReadHardwareRevisionTask extends VarargsTask<Void> {
        public final KdsLockController outer = KdsLockController.this;

        @Override
        public final void execute(Void[] args) {
            manager.readByUuid("00002a27-0000-1000-8000-00805f9b34fb", new HardwareRevReadCallback(this));
        }
    }

    public final VarargsTask<Void> readHardwareRevision = new ReadHardwareRevisionTask();

    public final class ReadSoftwareRevisionTask extends VarargsTask<Void> {
        public final KdsLockController outer = KdsLockController.this;

        @Override
        public final void execute(Void[] args) {
            manager.readByUuid("00002a28-0000-1000-8000-00805f9b34fb", new SoftwareRevReadCallback(this));
        }
    }

    public final VarargsTask<Void> readSoftwareRevision = new ReadSoftwareRevisionTask();

    /**
     * Sends the single flag to manager.setBacklock; InsideLockCallback handles the answer.
     */
    public final class SetBackLockTask extends VarargsTask<Boolean> {
        public final KdsLockController outer = KdsLockController.this;

        @Override
        public final void execute(Boolean[] args) {
            final boolean isEnabled = args[DEFAULT_INDEX];
            manager.setBacklock(isEnabled, new InsideLockCallback(this));
        }
    }

    public final VarargsTask<Boolean> setBackLock = new SetBackLockTask();

    /**
     * Sends the single flag to manager.setManualLock; AutoLockCallback handles the answer.
     */
    public final class SetManualLockTask extends VarargsTask<Boolean> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(Boolean[] args) {
            final boolean isEnabled = args[DEFAULT_INDEX];
            manager.setManualLock(isEnabled, new AutoLockCallback(this));
        }
    }

    public final VarargsTask<Boolean> setManualLock = new SetManualLockTask();

    public final class SetAwayModeTask extends VarargsTask<Boolean> {
        public final KdsLockController outer = KdsLockController.this;

        @Override
        public final void execute(Boolean[] args) {
            final boolean isEnabled = args[DEFAULT_INDEX];
            manager.setAwayMode(isEnabled, new AwayModeCallback(this));
        }
    }

    public final VarargsTask<Boolean> setAwayMode = new SetAwayModeTask();

    /**
     * Sends the single flag to manager.setPowerSaveMode; PowerSaveModeCallback handles the answer.
     */
    public final class SetPowerSaveTask extends VarargsTask<Boolean> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(Boolean[] args) {
            final boolean isEnable = args[DEFAULT_INDEX];
            manager.setPowerSaveMode(isEnable, new PowerSaveModeCallback(this));
        }
    }

    public final VarargsTask<Boolean> setPowerSave = new SetPowerSaveTask();

    /**
     * Expects codes = {oldCode, newCode}; for example {"1234", "5678"} checks "1234" and leaves
     * setMasterCode.params = {"5678"}. An array shorter than two throws before the lock is
     * contacted.
     */
    public final class ChangeMasterCodeTask extends VarargsTask<String> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(final String[] codes) {
            trace("Change master code, check old first ...");
            // The new code is stored on setMasterCode before the old one is checked, so the later
            // step finds it; this overwrites any earlier setMasterCode params.
            setMasterCode.params = new String[]{codes[DEFAULT_INDEX + 1]};
            manager.checkAdminCodes(codes[DEFAULT_INDEX], new AdminCodeCallback(this));
        }
    }

    public final VarargsTask<String> changeMasterCode = new ChangeMasterCodeTask();

    public final class SetMasterCodeTask extends VarargsTask<String> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(String[] codes) {
            trace("Set new master code ...");
            // The code is added with the fixed value 255 as the second argument, and
            // AddPinCodeCallback continues.
            manager.addAdminCode(codes[DEFAULT_INDEX], 255, new AddPinCodeCallback(this));
        }
    }

    public final VarargsTask<String> setMasterCode = new SetMasterCodeTask();

    public final class SetVoiceTask extends VarargsTask<AlfredLockInfo.Voice> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(AlfredLockInfo.Voice[] voices) {
            // The voice goes to the lock as its toCode() value, not as the enum itself.
            manager.setVoice(voices[DEFAULT_INDEX].toCode(), new SetVoiceCallback(this));
        }
    }

    public final VarargsTask<AlfredLockInfo.Voice> setVoice = new SetVoiceTask();

    public final class SetLanguageTask extends VarargsTask<AlfredLockInfo.Language> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(AlfredLockInfo.Language[] languages) {
            // The language is sent by enum constant name, so renaming a constant changes what
            // reaches the lock.
            manager.setLanguage(languages[DEFAULT_INDEX].name(), new SetLanguageCallback(this));
        }
    }

    public final VarargsTask<AlfredLockInfo.Language> setLanguage = new SetLanguageTask();

    public final class SyncLockTimeTask extends VarargsTask<Void> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(Void[] args) {
            // Sets the lock clock to the current time in seconds from LockFrameUtils.
            manager.setTime(LockFrameUtils.currentTimeSeconds(), new SetTimeCallback(this));
        }
    }

    public final VarargsTask<Void> syncLockTime = new SyncLockTimeTask();

    public final class SyncSpecialLockTask extends VarargsTask<Void> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(Void[] args) {
            String did = lock.getDid();
            // Lazily create the shared record sync instance.
            if (CloudRecordSync.instance2 == null) {
                synchronized (CloudRecordSync.class) {
                    if (CloudRecordSync.instance2 == null) {
                        CloudRecordSync.instance2 = new CloudRecordSync();
                    }
                }
            }
            // The lock is looked up again in the repository by did instead of using this session's
            // KdsLock object.
            KdsLock kdsLock = DeviceRepositoryProxy.getInstance().repository.getKdsLock(did);
            if (kdsLock == null) {
                // This throws out of execute instead of calling fail, so the error goes to whoever
                // runs the task.
                throw new IllegalArgumentException("Not found special lock \"" + did + "\"!!!");
            }
            // Static field: a later sync of another lock replaces this value for every user of
            // CloudRecordSync.
            CloudRecordSync.kdsLock = kdsLock;
            // Configured with the lock's model and time zone; the returned instance is not kept
            // here.
            RecordSyncTask.getInstance(true, kdsLock.getModel(), kdsLock.getExt().getTimeZone());
            CloudRecordSync.instance2.startSync(new DeviceListCallback(this));
        }
    }

    public final VarargsTask<Void> syncRecords = new SyncSpecialLockTask();

    public final class OperateLockTask extends VarargsTask<AlfredLock.Operation> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(AlfredLock.Operation[] operator) {
            // Only UNLOCK opens; any other operation, including a null element, takes the
            // closeLock branch.
            if (operator[DEFAULT_INDEX] == AlfredLock.Operation.UNLOCK) {
                manager.openLock(new OpenLockCallback(this));
            } else {
                manager.closeLock(new CloseLockCallback(this));
            }
        }
    }

    public final VarargsTask<AlfredLock.Operation> operateLock = new OperateLockTask();

    public final class OpenWithCodeTask extends VarargsTask<String> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(String[] codes) {
            // Opens with the supplied code; OpenLockRetryCallback handles the result.
            manager.openLock(codes[DEFAULT_INDEX], new OpenLockRetryCallback(this));
        }
    }

    public final VarargsTask<String> openWithCode = new OpenWithCodeTask();

    public final class AddLockKeyTask extends VarargsTask<String> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(String[] keyInfo) {
            // keyInfo layout is {codeType, userID, index, code}; for example {"1", "2", "3", code}
            // adds code type 1 at index 3 for user 2. A non-numeric field throws
            // NumberFormatException.
            final int codeType = Integer.parseInt(keyInfo[0]);
            final int userID = Integer.parseInt(keyInfo[1]);
            final int index = Integer.parseInt(keyInfo[2]);
            final String code = keyInfo[3];
            // The whole keyInfo array goes to the callback so it can pass the same values on.
            manager.addLockCode(codeType, index, code, userID, new AddLockKeyCallback(this, keyInfo));
        }
    }

    public final VarargsTask<String> addLockKey = new AddLockKeyTask();

    /**
     * Records a key that was added: it takes the same layout as addLockKey but reads only
     * params[0] (type) and params[2] (index).
     */
    public final VarargsTask<String> addKey = new VarargsTask<String>() {
        @Override
        public final void execute(String[] params) {
            int type = Integer.parseInt(params[0]);
            int index = Integer.parseInt(params[2]);
            KdsLockKey key = new KdsLockKey();
            key.setIndex(index);
            key.setType(KdsLockKey.getSourceType(type));
            // Posted to the cloud with a null callback, so the task does not wait for or react to
            // the cloud result.
            Services.kdsLockApi.postKeys(lock.getDid(), lock.getDeviceID(),
                    Collections.singletonList(key), null, null);
            // The local list is updated and re-sorted right away, and the task finishes at once.
            lock.getExt().getKeys().add(key);
            lock.getExt().sortKeys(); // sort keys!
            finish();
        }
    };

    /**
     * params = {Integer typeCode, Integer index}; other types or nulls throw ClassCastException or
     * NullPointerException. The key must already be stored locally.
     */
    public final VarargsTask<Object> deleteCode = new VarargsTask<Object>() {
        @Override
        public final void execute(Object... params) {
            final int typeCode = (Integer) params[0];
            final int index = (Integer) params[1];
            final KdsLockKey key = lock.pickUpKey(KdsLockKey.getSourceType(typeCode), index);
            if (key == null) {
                error("Not found Key{%s, %d}!!!", typeCode, index);
                fail(AlfredError.REQUEST_FAILED);
                return;
            }
            // ML2 devices skip schedule deletion and delete the code at once.
            if (lock.isDeviceML2()) {
                TaskBase.postTask(deleteCodeOnLock, new KdsLockKey[]{key});
                return;
            }
            // The key has no schedule.
            if (key.getScheduleID() < 0) {
                TaskBase.postTask(deleteCodeOnLock, new KdsLockKey[]{key});
                return;
            }
            trace("# %s has a shcedule, try to delete first ...", key.printName());
            manager.deleteLockSchedule(key.getScheduleType(), key.getScheduleID(),
                    KdsLockKey.getCodeType(key.getType()), new AlfredCallback<byte[], AlfredError>() {
                        @Override
                        public void onSucc(byte[] data) {
                            trace("doDelSchedule success");
                            // The code is deleted 500 ms after the schedule deletion succeeds; if
                            // the schedule deletion fails, the whole task fails and the code stays
                            // on the lock.
                            TaskBase.postTask(500, deleteCodeOnLock, new KdsLockKey[]{key});
                        }

                        @Override
                        public void onFail(AlfredError error) {
                            warn("doDelSchedule failed!(%s)", error.toDescription());
                            fail(error);
                        }
                    });
        }
    };

    public final class DeleteCodeOnLockTask extends VarargsTask<KdsLockKey> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(KdsLockKey[] keys) {
            // Deletes the code at the key's index for its code type; the key goes to the callback
            // so it can update local and cloud state.
            final KdsLockKey key = keys[DEFAULT_INDEX];
            manager.deleteLockCode(KdsLockKey.getCodeType(key.getType()),
                    key.getIndex(), new AddKeyToLockCallback(this, key));
        }
    }

    public final VarargsTask<KdsLockKey> deleteCodeOnLock = new DeleteCodeOnLockTask();

    /**
     * Removes a key from the cloud and local storage without touching the lock.
     */
    public final VarargsTask<KdsLockKey> removeKey = new VarargsTask<KdsLockKey>() {
        @Override
        public final void execute(KdsLockKey[] keys) {
            KdsLockKey key = keys[DEFAULT_INDEX];
            // Posted with the key as the removed list and a null callback; the task does not wait
            // for the cloud.
            Services.kdsLockApi.postKeys(lock.getDid(), lock.getDeviceID(),
                    null, Collections.singletonList(key), null);
            List<KdsLockKey> keyList = lock.getExt().getKeys();
            // Iterator removal avoids ConcurrentModificationException; only the first key equal to
            // the argument is removed, so duplicates stay.
            for (Iterator<KdsLockKey> i = keyList.iterator(); i.hasNext(); ) {
                KdsLockKey ik = i.next();
                if (ik.equals(key)) {
                    i.remove();
                    break;
                }
            }
            finish();
        }
    };

    /**
     * The schedule is always deleted before the user is cleared. clearCodeUser runs 500 ms
     * after that succeeds.
     */
    public final VarargsTask<Object> deleteCodeSchedule = new VarargsTask<Object>() {
        @Override
        public final void execute(Object... params) {
            final int typeCode = (Integer) params[0];
            final int index = (Integer) params[1];
            // The key is looked up by source type and index, as in deleteCode; a missing key fails
            // with REQUEST_FAILED.
            final KdsLockKey key = lock.pickUpKey(KdsLockKey.getSourceType(typeCode), index);
            if (key == null) {
                error("Not found Key{%s, %d}!!!", typeCode, index);
                fail(AlfredError.REQUEST_FAILED);
                return;
            }
            manager.deleteLockSchedule(key.getScheduleType(), key.getScheduleID(),
                    KdsLockKey.getCodeType(key.getType()), new AlfredCallback<byte[], AlfredError>() {
                        @Override
                        public void onSucc(byte[] data) {
                            TaskBase.postTask(500, clearCodeUser, new KdsLockKey[]{key});
                        }

                        @Override
                        public void onFail(AlfredError error) {
                            fail(error);
                        }
                    });
        }
    };

    public final class ClearCodeUserTask extends VarargsTask<KdsLockKey> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(KdsLockKey[] keys) {
            final KdsLockKey key = keys[DEFAULT_INDEX];
            // Sends 0 for the key's code type and index, where setKeySchedule sends 1 for the same
            // call.
            manager.setLockUser(0, KdsLockKey.getCodeType(key.getType()), key.getIndex(),
                    new RemoveKeyFromLockCallback(this, key));
        }
    }

    public final VarargsTask<KdsLockKey> clearCodeUser = new ClearCodeUserTask();

    /**
     * Final step of adding a schedule: it posts the key's schedule to the cloud with no callback,
     * stores it as a local key schedule and merges schedules into the key list before finishing.
     */
    public final VarargsTask<KdsLockKey> applyLocalKeySchedule = new VarargsTask<KdsLockKey>() {
        @Override
        public final void execute(KdsLockKey[] keys) {
            KdsLockKey key = keys[DEFAULT_INDEX];
            Services.kdsLockApi.postKeySchedule(lock.getDid(), lock.getDeviceID(),
                    Collections.singletonList(key), null);
            lock.setLocalKeySchedule(key);
            mergeKeySchedules();    // merge key schedules!
            finish();
        }
    };

    public final VarargsTask<Object> addKeySchedule = new VarargsTask<Object>() {
        @Override
        public final void execute(Object... params) {
            // params = {CodeType, Integer index, String start, String end, BitArray weekdays}; any
            // exception while reading them or building the schedule ends the task with
            // INTERNAL_ERROR.
            try {
                final AlfredLock.CodeType type = (AlfredLock.CodeType) params[0];
                final int index = (Integer) params[1];
                final KdsLockKey key = lock.pickUpKey(KdsLockKey.getSourceType(type), index);
                if (key == null) {
                    error("Not found Key{%s, %d}!!!", type, index);
                    fail(AlfredError.REQUEST_FAILED);
                    return;
                }
                final String start = (String) params[2];
                final String end = (String) params[3];
                final BitArray bitArray = (BitArray) params[4];
                // A 7-bit array makes a weekly schedule; any other length makes a period schedule.
                // For example, a boolean[7] from addOrUpdateKey becomes TYPE_WEEKLY.
                final int type2 = bitArray.length == 7 ? Schedule.TYPE_WEEKLY : Schedule.TYPE_PERIOD;
                // -1 means findScheduleId found no free slot, so nothing is written to the lock.
                final int scheduleId = findScheduleId(key);
                if (scheduleId == -1) {
                    error("There are none idle schedule ID!!!");
                    fail(AlfredError.REQUEST_FAILED);
                    return;
                }
                // The schedule is built in the lock's time zone and carries the same ID that
                // setLockSchedule is called with.
                final Schedule schedule = new Schedule(lock.getExt().getTimeZone());
                schedule.setId(scheduleId);
                schedule.setType(type2);
                schedule.setStart(start);
                schedule.setEnd(end);
                schedule.setWeekdays(bitArray.toBooleanArray());
                manager.setLockSchedule(schedule, scheduleId, KdsLockKey.getCodeType(type), index,
                        new AlfredCallback<byte[], AlfredError>() {
                            @Override
                            public void onSucc(byte[] data) {
                                // Non-ML2 locks and DB2S devices need the extra setKeySchedule
                                // step after 500 ms, with its params preset; other ML2 devices
                                // attach the schedule and apply it at once.
                                if (!lock.isDeviceML2() || lock.isDeviceDB2S()) {
                                    setKeySchedule.params = new Object[]{key, schedule};
                                    TaskBase.postTask(500, setKeySchedule);
                                } else {
                                    key.setSchedule(schedule);
                                    TaskBase.postTask(applyLocalKeySchedule, new KdsLockKey[]{key});
                                }
                            }

                            @Override
                            public void onFail(AlfredError error) {
                                fail(error);
                            }
                        });
            } catch (Exception ex) {
                fail(AlfredError.INTERNAL_ERROR);
            }
        }
    };

    /**
     * params = {KdsLockKey key, Schedule schedule}, set by addKeySchedule before posting.
     */
    public final VarargsTask<Object> setKeySchedule = new VarargsTask<Object>() {
        @Override
        public final void execute(Object... params) {
            final KdsLockKey key = (KdsLockKey) params[0];
            final Schedule schedule = (Schedule) params[1];
            manager.setLockUser(1, KdsLockKey.getCodeType(key.getType()), key.getIndex(),
                    new AlfredCallback<byte[], AlfredError>() {
                        @Override
                        public void onSucc(byte[] data) {
                            // The schedule is attached to the key only after the lock accepts the
                            // user change, then applyLocalKeySchedule stores and posts it.
                            key.setSchedule(schedule);
                            TaskBase.postTask(applyLocalKeySchedule, new KdsLockKey[]{key});
                        }

                        @Override
                        public void onFail(AlfredError iAlfredError) {
                            fail(iAlfredError);
                        }
                    });
        }
    };

    public final class CheckLockKeysTask extends VarargsTask<Integer> {
        public final KdsLockController owner = KdsLockController.this;

        @Override
        public final void execute(Integer[] codeType) {
            // Each check resets the shared lists, so starting a second check before syncLockKeys
            // runs discards the first one's state.
            oldKeys = lock.getExt().pickKeys(KdsLockKey.getSourceType(codeType[DEFAULT_INDEX]));
            newKeys = new ArrayList<>();
            increasedKeys = new ArrayList<>();
            decreasedKeys = new ArrayList<>();
            trace("# Checking lock keys ...");
            // A scanner is fetched for this model, time zone and code type byte;
            // MaxKeySupportCallback receives the inquiry result with the same codeType array.
            LockKeyScanner.getInstance(lock.getModel(),
                    lock.getExt().getTimeZone(), codeType[DEFAULT_INDEX].byteValue())
                    .inquireKeys(new MaxKeySupportCallback(this, codeType));
        }
    }

    public final VarargsTask<Integer> checkLockKeys = new CheckLockKeysTask();

    public final class CheckKeySchedulesTask extends VarargsTask<Integer> {
        public final KdsLockController owner = KdsLockController.this;

        @Override
        public final void execute(Integer[] codeType) {
            trace("# Checking lock key schedules ...");
            // Same scanner lookup as checkLockKeys, but it asks for schedules;
            // LocalKeyScheduleCallback handles the result.
            LockKeyScanner.getInstance(lock.getModel(), lock.getExt().getTimeZone(),
                    codeType[DEFAULT_INDEX].byteValue())
                    .inquireSchedules(new LocalKeyScheduleCallback(this, codeType));
        }
    }

    public final VarargsTask<Integer> checkKeySchedules = new CheckKeySchedulesTask();

    public final class SyncLockKeysTask extends VarargsTask<Integer> {
        public final KdsLockController controller = KdsLockController.this;

        @Override
        public final void execute(Integer[] codeType) {
            trace("# Sync lock keys ...");
            debug("# old keys: %s", CommonUtils.listToString(oldKeys));
            debug("# new keys: %s", CommonUtils.listToString(newKeys));
            // Diff by KdsLockKey.equals: old [A, B] and new [B, C] give increased [C] and
            // decreased [A], since common is [B] and old minus common is [A].
            increasedKeys.clear();
            // Keys found on the lock but not stored locally.
            ArrayList added = new ArrayList<>(newKeys);
            added.removeAll(oldKeys);
            increasedKeys.addAll(added);
            trace("# increased keys: %s", CommonUtils.listToString(increasedKeys));
            decreasedKeys.clear();
            // Keys stored locally but no longer on the lock.
            ArrayList common = new ArrayList<>(oldKeys);
            common.retainAll(newKeys);
            ArrayList removed = new ArrayList<>(oldKeys);
            removed.removeAll(common);
            decreasedKeys.addAll(removed);
            trace("# decreased keys: %s", CommonUtils.listToString(decreasedKeys));
            // No difference: ML2 devices still replace the stored keys of this type with newKeys,
            // then schedules are synced. Otherwise the diff is posted and KeySyncCallback
            // continues.
            if (increasedKeys.size() == 0 && decreasedKeys.size() == 0) {
                trace("# Local keys were not changed!");
                if (lock.isDeviceML2()) {
                    replaceKeysAt(KdsLockKey.getSourceType(codeType[DEFAULT_INDEX]));
                }
                syncKeySchedules(); // We need update local key schedules!
            } else {
                trace("# Updating keys to cloud ...");
                Services.kdsLockApi.postKeys(lock.getDid(), lock.getDeviceID(),
                        increasedKeys, decreasedKeys, new KeySyncCallback(this, codeType));
            }
        }
    }

    public final VarargsTask<Integer> syncLockKeys = new SyncLockKeysTask();

    /**
     * Replaces every stored key of the given source type with newKeys and re-sorts; newKeys must
     * be non-null, or addAll throws NullPointerException.
     */
    public final void replaceKeysAt(int type) {
        this.lock.getExt().removeKeys(type);
        this.lock.getExt().getKeys().addAll(newKeys);   // merge new keys!
        this.lock.getExt().sortKeys();
    }

    /**
     * Adds or updates a key's schedule from start, end and workdays, syncing keys from the lock
     * first when local data is incomplete. callback may be null and gets the refreshed lock on
     * success.
     */
    public final void addOrUpdateKey(final AlfredCallback<AlfredLock, AlfredError> callback,
                                     AlfredLock.CodeType codeType, final int codeIndex, String start, String end,
                                     boolean[] workdays) {
        // An index the lock rejects fails at once with REQUEST_ILLEGAL_PARAMETER and starts no
        // task.
        if (!this.lock.isLegalKeyIndex(codeType, codeIndex)) {
            error("Illegal codeIndex %d!!!", codeIndex);
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
            return;
        }
        AlfredCallback<Void, AlfredError> t = new AlfredCallback<Void, AlfredError>() {
            @Override
            public void onSucc(Void iex) {
                if (callback != null) {
                    // On success the caller gets lookupLock(true), not the task result.
                    callback.onSucc(lookupLock(true));
                }
            }

            @Override
            public void onFail(AlfredError iAlfredError) {
                if (callback != null) {
                    callback.onFail(iAlfredError);
                }
            }
        };
        // Set add key schedule parameters!
        addKeySchedule.params = new Object[]{codeType, codeIndex, start, end, new BitArray(workdays)};
        // Check if there are none keys in local storage.
        KdsLockKey key = this.lock.pickUpKey(KdsLockKey.getSourceType(codeType), codeIndex);
        // A key missing locally means storage is behind the lock, so keys are synced before the
        // schedule is added.
        if (key == null) {
            warn("Not found Key{%s, %d}!! We will start to inquiry first ...", codeType, codeIndex);
            syncKeysThen(codeType, addKeySchedule, t);
            return;
        }
        // Check if the lock codes were synced completely!
        if (!this.lock.isDeviceML2() && this.lock.getLocalKeySchedules() == null) {
            warn("Should sync lock codes completely!! We will start to inquiry first ...");
            syncKeysThen(codeType, addKeySchedule, t);
            return;
        }
        start(addKeySchedule, null, t);
        // Start tasks!
        execute();
    }

    /**
     * Runs checkLockKeys for the code type, then hands task and callback to KeySyncTask so task
     * can run once the sync succeeds.
     */
    public final <P> void syncKeysThen(final AlfredLock.CodeType codeType, final VarargsTask<P> task,
                                       final AlfredCallback<Void, AlfredError> callback) {
        // Sync Keys!
        start(this.checkLockKeys, null, new KeySyncTask(task, callback),
                new Integer[]{KdsLockKey.getCodeType(codeType)});
        execute();
    }

    /**
     * After the key sync, ReconnectTask starts the task that syncKeysThen was called for.
     */
    public final class KeySyncTask implements AlfredCallback<Void, AlfredError> {
        /**
         * The enclosing controller, kept for ReconnectTask's use.
         */
        public final KdsLockController controller = KdsLockController.this;
        /**
         * The task to run after a successful sync.
         */
        public final VarargsTask<?> task;
        /**
         * May be null; onFail then drops the error.
         */
        public final AlfredCallback<Void, AlfredError> callback;

        public KeySyncTask(VarargsTask<?> task, AlfredCallback<Void, AlfredError> callback) {
            this.task = task;
            this.callback = callback;
        }

            @Override
            public void onSucc(Void iex) {
                // Waits 500 ms before ReconnectTask runs, keeping the same gap used between other
                // lock operations.
                TaskBase.postTask(500, new ReconnectTask(this));
            }

            @Override
            public void onFail(AlfredError iAlfredError) {
                if (callback != null) {
                    callback.onFail(iAlfredError);
                }
            }
    }

    /**
     * Chooses the lock schedule slot for a key. A key whose schedule is TYPE_ALWAYS has no slot
     * yet, so non-ML2 locks take the first null entry of pickLockKeySchedules. For example [s0,
     * null, s2] gives 1, and a full array gives -1. ML2 uses the key index. A key that already has
     * a schedule keeps its ID.
     */
    public final int findScheduleId(KdsLockKey key) {
        Schedule schedule = key.getSchedule(lock.getExt().getTimeZone());
        if (schedule.getType() == Schedule.TYPE_ALWAYS) {
            int none = -1, i;
            if (!lock.isDeviceML2()) {
                // Must be non-null; the length check would throw NullPointerException.
                Schedule[] schedules = lock.pickLockKeySchedules();
                for (i = 0; i < schedules.length; ++i) {
                    if (schedules[i] == null) {
                        none = i;
                        break;
                    }
                }
                if (none != -1) {
                    trace("We found an idel schedule ID " + none);
                }
            } else {
                // The index of key corresponds its schedule ID.
                none = key.getIndex();
            }
            return none;
        } else {
            return schedule.getId();
        }
    }

    /**
     * Ends the sync session with finish or fail. ML2 posts newKeys as its schedules. Other locks
     * post local schedules only when compareKeySchedules reports a change, and merge them into the
     * key list after the cloud accepts them. Any cloud error becomes REQUEST_FAILED.
     */
    public final void syncKeySchedules() {
        trace("# Sync lock key schedules ...");
        if (this.lock.isDeviceML2()) {
            trace("# Updating ML2 key schedules to cloud ...");
            Services.kdsLockApi.postKeySchedule(lock.getDid(), lock.getDeviceID(),
                    newKeys, new ApiCallback<JsonObject>() {
                        @Override
                        public void onSucc(JsonObject response) {
                            finish();
                        }

                        @Override
                        public void onFail(CloudError error) {
                            fail(AlfredError.REQUEST_FAILED);
                        }
                    });
        } else if (this.lock.compareKeySchedules()) {
            warn("# Local key schedules are not changed!");
            finish();
        } else {
            trace("# Updating key schedules to cloud ...");
            Services.kdsLockApi.postKeySchedule(lock.getDid(), lock.getDeviceID(),
                    this.lock.getLocalKeySchedulesList(), new ApiCallback<JsonObject>() {
                        @Override
                        public void onSucc(JsonObject response) {
                            // merge key schedules!
                            mergeKeySchedules();
                            finish();
                        }

                        @Override
                        public void onFail(CloudError error) {
                            fail(AlfredError.REQUEST_FAILED);
                        }
                    });
        }
    }

    /**
     * Copies slot schedules onto stored keys. A null slot i clears the schedule of any key whose
     * scheduleID is i; a filled slot sets its schedule on every key equal to the slot's key. For
     * example, slots [null, X] clear a key with schedule 0 and give X's schedule to the key equal
     * to X.
     */
    public final void mergeKeySchedules() {
        final KdsLockKey[] remoteKeys = this.lock.getLocalKeySchedules();
        // No local schedules loaded yet, so there is nothing to merge.
        if (remoteKeys == null) {
            return;
        }
        for (int i = 0; i < remoteKeys.length; ++i) {
            for (KdsLockKey k : this.lock.getExt().getKeys()) {
                if (remoteKeys[i] == null) {
                    if (k.getScheduleID() == i) {
                        k.clearSchedule();      // remove k's schedule!
                    }
                } else {
                    if (k.equals(remoteKeys[i])) {
                        k.setSchedule(remoteKeys[i].getSchedule(lock.getExt().getTimeZone()));
                    }
                }
            }
        }
    }

    /**
     * Needs the session result to be an AlfredLockInfo created earlier; its fields are filled from
     * the stored lock and its ext data, with the serial number taken from the device ID.
     */
    public final void fillLockInfo() {
        if (this.getResult() instanceof AlfredLockInfo) {
            final AlfredLockInfo lockInfo = (AlfredLockInfo) getResult();
            lockInfo.setSystemID(lock.getExt().getSystemIDString());
            lockInfo.setModelNumber(lock.getExt().getModelNumber());
            lockInfo.setSerialNumber(lock.getDeviceID());
            lockInfo.setFirmwareRevision(lock.getExt().getFirmwareVer());
            lockInfo.setHardwareRevision(lock.getExt().getHardwareVer());
            lockInfo.setSoftwareRevision(lock.getExt().getSoftwareVer());
            lockInfo.setStatus(this.lock.getStatus());
            lockInfo.setInsideDeadLock(this.lock.getExt().isInsideLock());
            lockInfo.setInitialMasterPinCode(this.lock.getExt().isInitialAdminCodes());
            lockInfo.setAutoLock(this.lock.getExt().isAutoLock());
            lockInfo.setAwayMode(this.lock.getExt().isAwayMode());
            lockInfo.setPowerSaveMode(this.lock.getExt().isPowerSave());
            lockInfo.setVoice(this.lock.getExt().getVoice());
            lockInfo.setLanguage(this.lock.getExt().getLanguage());
            lockInfo.setBatteryPower(this.lock.getExt().getBattery());
            // Post to the Cloud!
            if (this.pendingCodes != null && this.pendingCodes.size() > 0) {
                // Posted with a null callback, so the session finishes without waiting for the
                // cloud.
                Services.kdsLockApi.postInfo(lock.getDid(), lock.getDeviceID(),
                        this.pendingCodes, null);
            }
            // We finish the session!
            finish();
        } else {
            error("WTF?!");
            // Any other result type ends the session with INTERNAL_ERROR.
            fail(AlfredError.INTERNAL_ERROR);
        }
    }

}
