/*
 * Checks the SDK's cloud session calls against a cloud object that counts requests by path: init,
 * sign-in and sign-out, the device list, unbind, device detail and token refresh. Each test first
 * sets up accounts and bound devices on the cloud. It then calls AlfredLibrary or AlfredNetManager
 * and waits on an Outcome for the result, error, code or data. Path counts such as /v1/sdk-init
 * show which requests were sent and how often.
 */
package com.elrifen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredDevices;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.session.SessionState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.cloud.CloudStandIn;

/**
 * The SDK's session and device calls, from its own entry points, against the cloud stand-in.
 */
public class CloudSessionTest extends CloudTestBase {

    @Test
    public void initRunsSdkInitStartupAndTimeZones() {
        // A successful init sends sdk-init and app-startup once each. The time zone list fills in
        // afterwards, so the test waits for its two items.
        Outcome<Void> init = new Outcome<>();
        AlfredLibrary.init(RuntimeEnvironment.getApplication(), init);
        assertEquals("ok", init.await().result);
        assertEquals(1, cloud.count("/v1/sdk-init"));
        assertEquals(1, cloud.count("/v1/app-startup"));
        waitFor(() -> SessionState.timeZoneItems.size() == 2);
        assertEquals(2, SessionState.timeZoneItems.size());
        // By the end of init, the AP server host holds the cloud's value, hub.
        assertEquals("hub", SessionState.getApServerHost());
    }

    @Test
    public void initRefusesNonApplicationContextAndMissingId() {
        Outcome<Void> wrapped = new Outcome<>();
        // Init accepts only the application itself. A ContextWrapper around it fails with
        // LIBRARY_NOT_INIT, and the error is already set without any await.
        AlfredLibrary.init(new ContextWrapper(RuntimeEnvironment.getApplication()), wrapped);
        assertEquals(AlfredError.LIBRARY_NOT_INIT, wrapped.error);

        Outcome<Void> noId = new Outcome<>();
        // An empty security id fails too, with a message naming the missing key, and no sdk-init
        // request is sent.
        AlfredLibrary.init(RuntimeEnvironment.getApplication(), "", CloudStandIn.SDK_KEY, noId);
        assertEquals(AlfredError.LIBRARY_NOT_INIT, noId.error);
        assertEquals("Missing \"com.elrifen.library.SDK_SECURITY_ID\"!", noId.result);
        assertEquals(0, cloud.count("/v1/sdk-init"));
    }

    @Test
    public void initFailsForKeyTheCloudRefuses() {
        Outcome<Void> init = new Outcome<>();
        // A key the cloud refuses gives INTERNAL_ERROR and stops init before app-startup.
        AlfredLibrary.init(RuntimeEnvironment.getApplication(), CloudStandIn.SDK_ID, "other-key", init);
        assertEquals(AlfredError.INTERNAL_ERROR, init.await().error);
        assertEquals(0, cloud.count("/v1/app-startup"));
    }

    @Test
    public void signInAndSignOut() {
        initAndSignIn("alice", "ally-1");
        assertTrue(AlfredLibrary.isSignIn());
        // isSignIn with an account and token is true only for the pair used to sign in.
        assertTrue(AlfredLibrary.isSignIn("alice", "ally-1"));
        assertFalse(AlfredLibrary.isSignIn("alice", "other"));
        // One cloud session exists after sign-in; sign-out must remove it.
        assertEquals(1, cloud.sessionsOf("alice"));

        Outcome<Void> signOut = new Outcome<>();
        AlfredLibrary.signOut(signOut);
        assertEquals("ok", signOut.await().result);
        assertFalse(AlfredLibrary.isSignIn());
        // The cloud got the plain refresh token and dropped the session.
        assertEquals(0, cloud.sessionsOf("alice"));
    }

    @Test
    public void signInWithWrongTokenFails() {
        // The account exists, but register uses a different token, so sign-in fails with
        // INTERNAL_ERROR and the SDK stays signed out.
        cloud.addAccount("alice", "ally-1");
        Outcome<Void> init = new Outcome<>();
        AlfredLibrary.init(RuntimeEnvironment.getApplication(), init);
        init.await();
        Outcome<Void> signIn = new Outcome<>();
        AlfredLibrary.register("alice", "wrong", signIn);
        assertEquals(AlfredError.INTERNAL_ERROR, signIn.await().error);
        assertFalse(AlfredLibrary.isSignIn());
    }

    @Test
    public void queryDevicesListsBoundLocksAndBridges() {
        // L1 and L2 belong to the signed-in account, L3 to another, and only L1 is paired with B1.
        // The list must show just this account's locks, and B1 with L1 as its subdevice.
        cloud.bindLock("alice", "L1", "AA:00:00:00:00:01", "00112233445566778899aabbccddeeff", "0011223344556677", "0102030405060708");
        cloud.bindLock("alice", "L2", "AA:00:00:00:00:02", "00112233445566778899aabbccddeeff", "0011223344556677", "0102030405060708");
        cloud.bindLock("bob", "L3", "AA:00:00:00:00:03", "00112233445566778899aabbccddeeff", "0011223344556677", "0102030405060708");
        cloud.bindBridge("alice", "B1");
        cloud.pair("B1", "L1");
        initAndSignIn("alice", "ally-1");

        AlfredDevices devices = queryDevices();
        assertEquals(Arrays.asList("L1", "L2"), lockIds(devices));
        assertEquals(1, devices.getBridges().size());
        AlfredBridge bridge = devices.getBridges().get(0);
        assertEquals("B1", bridge.getDeviceID());
        assertEquals(Arrays.asList("L1"), bridge.getSubdevices());
        AlfredLock lock = devices.getLocks().get(0);
        // The lock's did comes back as did-L1, and its password1 equals the value in the cloud
        // device's ext field.
        assertEquals("did-L1", lock.getDid());
        assertEquals(cloud.device("L1").ext.get("password1").getAsString(), lock.getPassword1());
    }

    @Test
    public void unbindDeviceRemovesTheLock() {
        cloud.bindLock("alice", "L1", "AA:00:00:00:00:01", "00112233445566778899aabbccddeeff", "0011223344556677", "0102030405060708");
        cloud.bindLock("alice", "L2", "AA:00:00:00:00:02", "00112233445566778899aabbccddeeff", "0011223344556677", "0102030405060708");
        initAndSignIn("alice", "ally-1");
        assertEquals(Arrays.asList("L1", "L2"), lockIds(queryDevices()));

        Outcome<Void> unbind = new Outcome<>();
        // Unbinding L1 clears its owner in the cloud and drops it from the next list, which leaves
        // L2.
        AlfredNetManager.post().unbindDevice("L1", DeviceType.DOOR_LOCK, unbind);
        assertEquals("ok", unbind.await().result);
        assertNull(cloud.device("L1").owner);
        assertEquals(Arrays.asList("L2"), lockIds(queryDevices()));
    }

    @Test
    public void fetchDeviceGivesTheLockAfterItsDetails() {
        cloud.bindLock("alice", "L1", "AA:00:00:00:00:01", "00112233445566778899aabbccddeeff", "0011223344556677", "0102030405060708");
        initAndSignIn("alice", "ally-1");
        // The device list is queried first; the detail count below includes any detail requests
        // that query made along with fetchDevice's own.
        queryDevices();
        AlfredLock[] fetched = new AlfredLock[1];
        AlfredNetManager.post().fetchDevice("L1", DeviceType.DOOR_LOCK, new INetCallback<AlfredLock>() {
            @Override public void onSuccess(AlfredLock lock) { fetched[0] = lock; }
            @Override public void onError(int code, String msg) { }
        });
        waitFor(() -> fetched[0] != null);
        assertEquals("L1", fetched[0].getDeviceID());
        assertEquals(2, cloud.count("/v3/dev/detail"));
    }

    @Test
    public void unbindUnknownDeviceGivesServerCode() {
        initAndSignIn("alice", "ally-1");
        Outcome<Void> unbind = new Outcome<>();
        // For an id the cloud does not know, the cloud's message and its NOT_BOUND code reach the
        // callback unchanged.
        AlfredNetManager.post().unbindDevice("nope", DeviceType.DOOR_LOCK, unbind);
        assertEquals("Device is not bound", unbind.await().result);
        assertEquals(Integer.parseInt(CloudStandIn.NOT_BOUND), unbind.code);
    }

    @Test
    public void expiringAccessTokenIsRefreshedOnce() {
        // With accessLifetime 600 the token is treated as due for refresh. The first query
        // refreshes it once, and the second query reuses the new token: one refresh, two
        // device-list calls.
        cloud.accessLifetime = 600;
        initAndSignIn("alice", "ally-1");
        queryDevices();
        queryDevices();
        assertEquals(1, cloud.count("/v1/refresh-token"));
        assertEquals(2, cloud.count("/v2/device-list"));
    }

    @Test
    public void failedRefreshFailsTheCall() {
        cloud.accessLifetime = 600;
        initAndSignIn("alice", "ally-1");
        // Revoking the refresh tokens makes the refresh fail, so the query fails with
        // RESPONSE_ILLEGAL_FORMAT's description and never calls device-list.
        cloud.revokeRefreshTokens("alice");
        Outcome<AlfredDevices> query = new Outcome<>();
        AlfredNetManager.post().queryDevices(query);
        assertEquals(AlfredError.RESPONSE_ILLEGAL_FORMAT.toDescription(), query.await().result);
        assertEquals(1, cloud.count("/v1/refresh-token"));
        assertEquals(0, cloud.count("/v2/device-list"));
    }

    /**
     * Runs a device query and fails the test unless it reports ok.
     */
    private AlfredDevices queryDevices() {
        Outcome<AlfredDevices> query = new Outcome<>();
        AlfredNetManager.post().queryDevices(query);
        assertEquals("ok", query.await().result);
        return query.data;
    }

    /**
     * Sorted so that comparisons do not depend on the order in which the cloud returns locks.
     */
    private static List<String> lockIds(AlfredDevices devices) {
        List<String> ids = new ArrayList<>();
        for (AlfredLock lock : devices.getLocks()) ids.add(lock.getDeviceID());
        ids.sort(null);
        return ids;
    }
}
