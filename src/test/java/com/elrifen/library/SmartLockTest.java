/*
 * Drives the SDK's public lock entry points against a SmartLock device object and CloudStandIn.
 * AlfredDeviceBinder supplies scanning and pairing, and an ILockManager from
 * AlfredDeviceManager.buildLock supplies connection, state, PIN and settings calls. A manager can
 * only be built after the lock is bound or paired and the device list has been queried. Connection
 * and scan events are gathered in order in events, and each operation is awaited through waitFor
 * before the next starts. JUnit runs the superclass's freshSdk before freshBle, so both the SDK
 * and the BLE side start fresh.
 */
package com.elrifen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredBinderDevice;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredLockAccessData;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.HostRunner;
import standin.lock.SmartLock;

/**
 * Scan, pairing and lock operations from the SDK's entry points, against the lock and cloud
 * stand-ins.
 */
public class SmartLockTest extends CloudTestBase {
    private final SmartLock lock = new SmartLock();
    /**
     * Tests compare events.toString(), so one extra event changes the asserted string.
     */
    private final List<String> events = new ArrayList<>();

    private final ILockConnecter.IConnectCallback connection = new ILockConnecter.IConnectCallback() {
        @Override public void onConnectFailed(AlfredLock l, AlfredError e) { events.add("failed " + e); }
        @Override public void onConnected(AlfredLock l) { events.add("connected"); }
        @Override public void onConnectedUpdateMode(AlfredLock l) { events.add("update mode"); }
        @Override public void onDisconnected(AlfredLock l) { events.add("disconnected"); }
    };

    /**
     * Keeps done apart from value, so a success carrying null, as every Void callback does, still
     * ends await.
     */
    private static final class Result<T> implements AlfredCallback<T, AlfredError> {
        volatile boolean done;
        volatile T value;
        volatile AlfredError error;
        @Override public void onSucc(T t) { value = t; done = true; }
        @Override public void onFail(AlfredError e) { error = e; done = true; }
        Result<T> await() { waitFor(() -> done); return this; }
    }

    /** Each test starts with a fresh BLE side: the SDK's singletons are dropped. */
    @Before
    public void freshBle() {
        HostRunner.freshBle();
    }

    /**
     * The order matters: the lock runs and is bound to alice, the session exists, and queryDevices
     * has loaded the lock. Only then can buildLock find the id; an unknown id throws, as
     * unknownLockIsRefused shows. Returns after the first event, which may be a failure, so
     * callers check events.
     */
    private ILockManager accessBoundLock() {
        lock.start();
        lock.boundTo(cloud, "alice");
        initAndSignIn("alice", "ally-1");
        Outcome<com.elrifen.library.model.AlfredDevices> query = new Outcome<>();
        AlfredNetManager.post().queryDevices(query);
        assertEquals("ok", query.await().result);
        ILockManager manager = AlfredDeviceManager.buildLock(lock.deviceId, connection, null);
        manager.access();
        waitFor(() -> !events.isEmpty());
        return manager;
    }

    private List<AlfredBleDevice> scan() {
        // A list holder that the anonymous listener can fill; only the first batch is used.
        List<List<AlfredBleDevice>> found = new ArrayList<>();
        ILockScanner scanner = AlfredDeviceBinder.buildScanner(RuntimeEnvironment.getApplication(), new ILockScanner.IListener() {
            @Override public void onScanError(AlfredError e) { events.add("scan " + e); }
            @Override public void onScanSuccess(List<AlfredBleDevice> devices) { found.add(devices); }
        });
        scanner.scan();
        // Stops on the first batch or the first scan error. It returns null on an error or
        // timeout, so callers that use the result at once throw NullPointerException.
        waitFor(() -> !found.isEmpty() || !events.isEmpty());
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void scanFindsThePairableLock() {
        lock.start();
        lock.knownTo(cloud);
        initAndSignIn("alice", "ally-1");
        List<AlfredBleDevice> devices = scan();
        assertEquals(1, devices.size());
        assertEquals(lock.deviceId, devices.get(0).getDeviceID());
        assertTrue(devices.get(0).isPairable());
    }

    /**
     * Returns "[ok true]" when the pairing password handed to the app matches password1 in the
     * cloud's record. On a failure it returns "[error <code>]".
     */
    private String register(String code) {
        lock.start();
        lock.knownTo(cloud);
        initAndSignIn("alice", "ally-1");
        AlfredBleDevice device = scan().get(0);
        List<String> outcome = new ArrayList<>();
        AlfredDeviceBinder.buildLock(RuntimeEnvironment.getApplication(), device, new ILockBinder.IListener() {
            @Override public void onRegisterError(String id, AlfredError e) { outcome.add("error " + e); }
            @Override public void onRegisterSuccess(AlfredBinderDevice d, AlfredLockAccessData data) {
                outcome.add("ok " + data.getPassword1().equals(cloud.device(lock.deviceId).ext.get("password1").getAsString()));
            }
        }).register(code);
        waitFor(() -> !outcome.isEmpty());
        return outcome.toString();
    }

    @Test
    public void registerPairsAndBindsTheLock() {
        // A successful register also sets the cloud owner to the signed-in account.
        assertEquals("[ok true]", register("12345678"));
        assertEquals("alice", cloud.device(lock.deviceId).owner);
    }

    @Test
    public void pairedLockIsAccessedWithTheKeysPairingStored() {
        assertEquals("[ok true]", register("12345678"));
        Outcome<com.elrifen.library.model.AlfredDevices> query = new Outcome<>();
        AlfredNetManager.post().queryDevices(query);
        assertEquals("ok", query.await().result);
        // The lock was never bound with boundTo here, so this connection depends only on what
        // register stored.
        AlfredDeviceManager.buildLock(lock.deviceId, connection, null).access();
        waitFor(() -> !events.isEmpty());
        assertEquals("[connected]", events.toString());
    }

    @Test
    public void registerWithWrongCodeFails() {
        // With the wrong code, register reports BLE_REQUEST_NOT_AUTHORIZED and the cloud record
        // stays without an owner.
        assertEquals("[error " + AlfredError.BLE_REQUEST_NOT_AUTHORIZED + "]", register("11112222"));
        assertEquals(null, cloud.device(lock.deviceId).owner);
    }

    @Test
    public void accessConnectsAndDisconnects() {
        ILockManager manager = accessBoundLock();
        assertEquals("[connected]", events.toString());
        assertTrue(manager.isConnected());
        // Disconnect adds a second event, and the lock's side drops the link as well.
        manager.disconnect();
        waitFor(() -> events.size() > 1);
        assertEquals("disconnected", events.get(1));
        assertFalse(lock.isConnected());
    }

    @Test
    public void getConfigReportsTheLockState() {
        ILockManager manager = accessBoundLock();
        // State changed on the lock after access is what getConfig reads back.
        lock.setLocked(false);
        Result<AlfredLockInfo> info = new Result<>();
        manager.getConfig(info, true);
        assertEquals(AlfredLockInfo.Status.UNLOCKED, info.await().value.getStatus());
        assertEquals("en", info.value.getLanguage().name());
    }

    @Test
    public void operationLocksAndUnlocks() {
        ILockManager manager = accessBoundLock();
        Result<Void> unlock = new Result<>();
        // Each operation is awaited before the next, and the lock's state is checked after each
        // one.
        manager.setOperation(unlock, AlfredLock.Operation.UNLOCK);
        assertEquals(null, unlock.await().error);
        assertFalse(lock.isLocked());
        Result<Void> relock = new Result<>();
        manager.setOperation(relock, AlfredLock.Operation.LOCK);
        assertEquals(null, relock.await().error);
        assertTrue(lock.isLocked());
    }

    @Test
    public void pinCodesAreListedAddedAndDeleted() {
        // The PIN in slot 3 is on the lock before access, so the first listing shows exactly one
        // key.
        lock.addPin(3, "2468");
        ILockManager manager = accessBoundLock();
        Result<AlfredLock> list = new Result<>();
        manager.getLockCodes(list, AlfredLock.CodeType.KEYPAD);
        assertEquals(null, list.await().error);
        assertEquals(1, list.value.getKeys().size());

        Result<AlfredLock> add = new Result<>();
        manager.addLockCode(add, AlfredLock.CodeType.KEYPAD, 0, "135790");
        assertEquals(null, add.await().error);
        // The added code sits in slot 0 next to the preloaded slot 3.
        assertEquals("{0=135790, 3=2468}", lock.pins().toString());

        Result<AlfredLock> again = new Result<>();
        manager.addLockCode(again, AlfredLock.CodeType.KEYPAD, 0, "135790");
        // Adding the same code to the same slot again fails with BLE_REQUEST_DUPLICATE_EXISTS.
        assertEquals(AlfredError.BLE_REQUEST_DUPLICATE_EXISTS, again.await().error);

        Result<Void> delete = new Result<>();
        // Deleting slot 3 leaves only the code added in this test.
        manager.deleteLockCode(delete, AlfredLock.CodeType.KEYPAD, 3);
        assertEquals(null, delete.await().error);
        assertEquals("{0=135790}", lock.pins().toString());
    }

    @Test
    public void settingsChangeMasterPinVoiceAndLanguage() {
        ILockManager manager = accessBoundLock();
        Result<Void> master = new Result<>();
        // The arguments are the old master PIN, then the new one.
        manager.setConfig(master, AlfredLock.RequestConfig.MASTER_PIN_CODE, "12345678", "975310");
        assertEquals(null, master.await().error);
        assertEquals("975310", lock.masterPin());
        Result<Void> wrongOld = new Result<>();
        // The master PIN is now 975310, so giving "12345678" as the old PIN is refused with
        // BLE_REQUEST_NOT_AUTHORIZED.
        manager.setConfig(wrongOld, AlfredLock.RequestConfig.MASTER_PIN_CODE, "12345678", "864200");
        assertEquals(AlfredError.BLE_REQUEST_NOT_AUTHORIZED, wrongOld.await().error);

        Result<Void> voice = new Result<>();
        manager.setConfig(voice, AlfredLock.RequestConfig.VOICE, AlfredLockInfo.Voice.LOUD);
        assertEquals(null, voice.await().error);
        // Voice.LOUD reaches the lock as 2.
        assertEquals(2, lock.voice());
        Result<Void> language = new Result<>();
        manager.setConfig(language, AlfredLock.RequestConfig.LANGUAGE, AlfredLockInfo.Language.fr);
        assertEquals(null, language.await().error);
        assertEquals("fr", lock.language());
    }

    @Test
    public void unknownLockIsRefused() {
        initAndSignIn("alice", "ally-1");
        try {
            AlfredDeviceManager.buildLock("NOPE", connection, null);
            // fail() throws AssertionError, an Error rather than an Exception, so the catch below
            // cannot swallow it.
            fail();
        } catch (Exception e) {
            assertEquals(AlfredError.ILLEGAL_DEVICE.toDescription(), e.getMessage());
        }
    }

    @Test
    public void silentLockFailsTheConnection() {
        // A silent lock never answers. The connection times out while waitFor keeps advancing the
        // main looper's clock, and the first event is the REQUEST_TIMEOUT failure.
        lock.silent = true;
        accessBoundLock();
        assertEquals("failed " + AlfredError.REQUEST_TIMEOUT, events.get(0));
    }
}
