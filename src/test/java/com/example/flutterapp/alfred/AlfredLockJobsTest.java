/*
 * Exercises the alfred channel's lock calls through HostRunner against the host's cloud and two
 * locks. FREE is the lock startScan reports; BOUND is reached by id without scanning. startScan's
 * reply holds the device JSON that registerLock takes back, so registration always scans first.
 * After registration the lock holds the master pin, the suite pin at its index, the volume and the
 * language. Other cases flip BOUND's state, replace its pins, unbind FREE, sign in with the last
 * ally token set, and fail SDK init once the cloud is stopped.
 */
package com.example.flutterapp.alfred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRunner;
import java.util.List;

import standin.cloud.CloudStandIn;

/** The alfred channel's lock jobs, through the host runner, against the cloud and lock stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AlfredLockJobsTest {
    private static final Gson GSON = new Gson();
    private final HostRunner host = new HostRunner();

    @Before
    public void start() throws Exception {
        host.start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private static final String FREE = "LOCK000000001";
    private static final String BOUND = "LOCK000000002";

    /** startScan's answer for the free lock: the JSON the Dart side hands back to registerLock. */
    private String scannedDevice() throws Exception {
        // The reply is "success " plus a JSON list of strings, each of them a JSON object; exactly
        // one entry, for FREE, is expected.
        String reply = host.call("alfred", "startScan", null);
        List<String> found = GSON.fromJson(reply.substring("success ".length()), new TypeToken<List<String>>() {}.getType());
        assertEquals(reply, 1, found.size());
        JsonObject scanned = JsonParser.parseString(found.get(0)).getAsJsonObject();
        assertEquals(FREE, scanned.get("deviceId").getAsString());
        // Returns the nested device object as JSON text, which is the form registerLock's device
        // argument takes.
        return scanned.get("device").toString();
    }

    private String register(String rootPin, String suitePin, int masterPinIndex) throws Exception {
        // The arguments are built with Gson so the device text is escaped as a JSON string;
        // language fr and volume 2 are checked after success.
        JsonObject args = new JsonObject();
        args.addProperty("device", scannedDevice());
        args.addProperty("rootPin", rootPin);
        args.addProperty("suitePin", suitePin);
        args.addProperty("language", "fr");
        args.addProperty("masterPinIndex", masterPinIndex);
        args.addProperty("volume", 2);
        return host.call("alfred", "registerLock", args.toString());
    }

    @Test
    public void startScanAnswersThePairableLocks() throws Exception {
        scannedDevice();
    }

    @Test
    public void registerLockPairsBindsAndConfiguresTheLock() throws Exception {
        // A pin is placed at index 5 before registering; afterwards only index 2 holds a pin, the
        // suite pin, so registration clears the others.
        host.freeLock.addPin(5, "111222");
        String reply = register("24681357", "135790", 2);
        // The result is a JSON string that starts with the registered deviceId, hence the escaped
        // quotes.
        assertTrue(reply, reply.startsWith("success \"{\\\"deviceId\\\":\\\"" + FREE));
        assertEquals("24681357", host.freeLock.masterPin());
        assertEquals("{2=135790}", host.freeLock.pins().toString());
        // The volume argument of 2 shows up as the lock's voice setting.
        assertEquals(2, host.freeLock.voice());
        assertEquals("fr", host.freeLock.language());
        assertTrue(host.cloud().devicesOf(AlfredManager.ALLY_NAME).contains(FREE));
    }

    @Test
    public void operateLockFlipsTheLockState() throws Exception {
        // A lock bound in an earlier run, right after a fresh start.
        boolean locked = host.boundLock.isLocked();
        assertEquals("success true", host.call("alfred", "operateLock", "[\"" + BOUND + "\"]"));
        assertEquals(!locked, host.boundLock.isLocked());
        assertEquals("success true", host.call("alfred", "operateLock", "[\"" + BOUND + "\"]"));
        assertEquals(locked, host.boundLock.isLocked());
    }

    @Test
    public void setNewInSuiteDoorMasterPinReplacesThePins() throws Exception {
        // Pins sit at indexes 2 and 7 before the call; afterwards only index 2 remains, holding
        // the new pin, so the whole set is replaced.
        host.boundLock.addPin(2, "135790");
        host.boundLock.addPin(7, "444555");
        assertEquals("success null", host.call("alfred", "setNewInSuiteDoorMasterPin",
                "{\"lockId\":\"" + BOUND + "\",\"newInSuiteDoorMasterPin\":\"975310\",\"masterPinIndex\":2}"));
        assertEquals("{2=975310}", host.boundLock.pins().toString());
    }

    @Test
    public void deleteLockUnbindsItInTheCloud() throws Exception {
        // FREE is registered first so deleteLock has a cloud binding to remove; like operateLock,
        // it takes a JSON list holding the lock id.
        register("24681357", "135790", 2);
        assertEquals("success null", host.call("alfred", "deleteLock", "[\"" + FREE + "\"]"));
        assertFalse(host.cloud().devicesOf(AlfredManager.ALLY_NAME).contains(FREE));
    }

    @Test
    public void unknownLocksAndMissingArgumentsAreErrors() throws Exception {
        // An unknown id fails the same way for operateLock and setNewInSuiteDoorMasterPin:
        // ACCESS_LOCK_FAILED, ILLEGAL_DEVICE and null details.
        assertEquals("error ACCESS_LOCK_FAILED ILLEGAL_DEVICE null", host.call("alfred", "operateLock", "[\"NOSUCHLOCK\"]"));
        assertEquals("error ACCESS_LOCK_FAILED ILLEGAL_DEVICE null", host.call("alfred", "setNewInSuiteDoorMasterPin",
                "{\"lockId\":\"NOSUCHLOCK\",\"newInSuiteDoorMasterPin\":\"975310\",\"masterPinIndex\":2}"));
        assertEquals("error lockId or new master pin is null null null",
                host.call("alfred", "setNewInSuiteDoorMasterPin", "{\"lockId\":\"" + FREE + "\",\"masterPinIndex\":2}"));
        // registerLock fails its argument check when suitePin is missing, even though device and
        // rootPin are given.
        assertEquals("error bleDevice or rootPin or suitePin is null null null",
                host.call("alfred", "registerLock", "{\"device\":\"{}\",\"rootPin\":\"24681357\",\"masterPinIndex\":2}"));
    }

    @Test
    public void signInUsesTheLastAllyToken() throws Exception {
        // The ally account is created with token "right"; setAllyToken still answers success for
        // "wrong", and the bad token only surfaces at startScan.
        host.cloud().addAccount(AlfredManager.ALLY_NAME, "right");
        assertEquals("success null", host.call("alfred", "setAllyToken", "{\"allyToken\":\"wrong\"}"));
        assertEquals("error REGISTER_SDK_FAILED INTERNAL_ERROR Ally account or token is wrong",
                host.call("alfred", "startScan", null));
        // Setting the token again replaces the earlier one, so the next scan signs in and lists
        // devices.
        host.call("alfred", "setAllyToken", "{\"allyToken\":\"right\"}");
        String reply = host.call("alfred", "startScan", null);
        assertTrue(reply, reply.startsWith("success [\""));
    }

    @Test
    public void startScanWithoutCloudFailsInit() throws Exception {
        // The host's cloud is fetched, then stopped; with no cloud, startScan fails at SDK init
        // rather than at sign-in.
        host.cloud();
        CloudStandIn.stop();
        String reply = host.call("alfred", "startScan", null);
        assertTrue(reply, reply.startsWith("error INIT_SDK_FAILED "));
    }
}
