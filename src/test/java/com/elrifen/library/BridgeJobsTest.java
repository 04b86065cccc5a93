/*
 * Drives the bridge flows end to end through the SDK's public calls under Robolectric: joining the
 * bridge's Wi-Fi, the TCP link, the Wi-Fi list over TCP and UDP, Wi-Fi configuration with cloud
 * registration, and pairing locks to a bridge. Each test signs in, starts a bridge named B1
 * offering the networks Home and Office, and builds a binder whose listener records each callback
 * as a text event. Tests then wait for the event they expect. After each test the binder
 * disconnects, the bridge stops and pending command tasks are cleared, so nothing carries into the
 * next test.
 */
package com.elrifen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrifen.library.business.wifidev.CommandTaskDevice;
import com.elrifen.library.business.wifidev.IAPDeviceBinder;
import com.elrifen.library.model.AlfredBinderDevice;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredDevices;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredHotspot;
import com.elrifen.library.model.AlfredWifiList;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.model.RequestCommand;
import com.elrifen.library.util.ExecutablePaths;
import com.elrifen.library.util.TcpChannel;
import com.elrifen.library.util.TcpClient;
import com.elrifen.library.util.TcpManager;
import com.elrifen.library.util.WifiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.bridge.BridgeStandIn;

/**
 * The bridge's jobs from the SDK's entry points (AlfredDeviceBinder.buildBridge,
 * AlfredDeviceManager.buildBridge) against the bridge and cloud stand-ins.
 */
public class BridgeJobsTest extends CloudTestBase {
    /**
     * The key string given to each lock these tests bind in the cloud.
     */
    private static final String LOCK_KEYS = "00112233445566778899aabbccddeeff";

    private BridgeStandIn bridge;
    private IBridgeBinder binder;
    /**
     * Synchronized because SDK threads add to it while the test thread reads it. Entries are
     * compared as exact strings such as "connected Alfred_B1".
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so the test thread sees the last list the listener stored.
     */
    private volatile AlfredWifiList wifiList;

    /**
     * Each callback becomes one event string. Errors are appended by their AlfredError text, which
     * gives events such as "connect error CONNECTION_BUSYING" or "WIFI_LIST REQUEST_TIMEOUT".
     */
    private final IAPDeviceBinder.IListener listener = new IAPDeviceBinder.IListener() {
        @Override public void onConnectSuccess(String ssid) { events.add("connected " + ssid); }
        @Override public void onConnectError(String ssid, AlfredError error) { events.add("connect error " + error); }
        @Override public void onDisconnected(String ssid) { events.add("disconnected " + ssid); }
        @Override public void onResponseAccessToken(String token) { events.add("token " + token); }
        @Override public void onResponseWifiList(AlfredWifiList list) { wifiList = list; events.add("wifi list"); }
        @Override public void onResponseWifiConfig(AlfredBinderDevice device) { events.add("configured " + device.getDeviceID()); }
        @Override public void onResponseError(RequestCommand command, AlfredError error) { events.add(command + " " + error); }
    };

    @Before
    public void startBridge() throws Exception {
        // Signs in before the bridge starts, since the wifi config and pairing tests check this
        // account's devices in the cloud.
        initAndSignIn("alice", "ally-1");
        bridge = BridgeStandIn.start(RuntimeEnvironment.getApplication(), "B1", "Home", "Office");
        binder = AlfredDeviceBinder.buildBridge(RuntimeEnvironment.getApplication(), listener);
    }

    @After
    public void stopBridge() throws Exception {
        binder.disconnect();
        bridge.stop();
        // pendingTasks is static, so tasks left by a timed-out request would otherwise survive
        // into the next test.
        CommandTaskDevice.pendingTasks.clear();
    }

    /** Runs the main looper about as fast as the clock (the SDK's request timeouts are on it). */
    private void await(String event, long realSeconds, long stepMs) {
        // Polls until the event appears or the real-time deadline passes; each round advances the
        // main looper by stepMs and sleeps 10 ms so other threads can post results. With stepMs
        // 100, each 10 ms sleep moves the looper clock 100 ms, so SDK timeouts pass about ten
        // times faster than real time.
        long end = System.currentTimeMillis() + realSeconds * 1000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        // The failure message lists the events seen so far, which shows what arrived instead.
        assertTrue(event + " not in " + events, events.contains(event));
    }

    private void await(String event) {
        await(event, 30, 10);
    }

    private void connect() {
        binder.connect(bridge.ssid);
        // The bridge id B1 shows up in the SSID Alfred_B1 that the connect event carries.
        await("connected Alfred_B1");
    }

    @Test
    public void accessTokenIsTheCloudsBindToken() {
        // requestAccessToken needs no bridge link; it sends a single bind request to the cloud.
        binder.requestAccessToken();
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0).startsWith("token "));
        assertEquals(1, cloud.count("/v1/req-bind"));
    }

    @Test
    public void connectJoinsWifiLogsInAndLinksToNetmgr() {
        binder.connect(bridge.ssid);
        // A second connect while the first runs is refused.
        binder.connect(bridge.ssid);
        // Both events are awaited; the busy error can come only from the second call, since the
        // first one is still running.
        await("connect error CONNECTION_BUSYING");
        await("connected Alfred_B1");
        assertEquals("Alfred_B1", WifiUtils.getCurrentSsid(RuntimeEnvironment.getApplication()));
        assertTrue(binder.isConnected());
        assertTrue(bridge.isConnected());

        binder.disconnect();
        // isConnected is checked only after the bridge has seen its link close, so the disconnect
        // has finished.
        waitFor(() -> bridge.linksClosed() == 1);
        assertFalse(binder.isConnected());
    }

    @Test
    public void connectLeftBehindByANewerOneKeepsNoLink() {
        connect();
        // Copies the live channel's host and port into a new client that the manager does not
        // hold.
        TcpChannel current = TcpManager.getInstance().tcpChannel;
        TcpClient left = new TcpClient(TcpManager.getInstance().new TcpReceiver());
        left.host = current.host;
        left.port = current.port;
        // Its socket arrives after the manager has moved on to another channel.
        left.new ConnectThread().run();
        assertFalse(left.isConnected());
        assertTrue(binder.isConnected());
    }

    @Test
    public void connectUploadsAndStartsNetmgrWhenItDoesNotRun() throws Exception {
        // With netmgr removed from the bridge, connect can link only after the local file at
        // ExecutablePaths' location is uploaded and started.
        bridge.removeNetmgr();
        File netmgr = ExecutablePaths.getNetmgrFile();
        netmgr.getParentFile().mkdirs();
        Files.write(netmgr.toPath(), new byte[]{0x7f, 'E', 'L', 'F'});
        connect();
        assertTrue(bridge.isConnected());
    }

    @Test
    public void droppedLinksAreReportedWithTheSsid() throws Exception {
        connect();
        // Links dropped from the bridge's side must reach the listener as onDisconnected with the
        // bridge's SSID.
        bridge.dropLinks();
        await("disconnected Alfred_B1");
    }

    @Test
    public void wifiListIsTheBridgesNetworks() {
        connect();
        binder.requestWifiList();
        await("wifi list");
        // The model is the one the bridge reports, and hotspots keep the bridge's order, Home then
        // Office.
        assertEquals("standin-bridge", wifiList.getModel());
        assertEquals(2, wifiList.getHotspots().size());
        assertEquals("Office", wifiList.getHotspots().get(1).getSSID());
    }

    @Test
    public void wifiListOver32KbArrivesWholeOverSeveralReads() {
        // The 400 added names make the reply long; all 402 hotspots must still arrive, with the
        // last name added at index 401.
        for (int i = 0; i < 400; i++) {
            bridge.networks.add("Neighbour network number " + i);
        }
        connect();
        binder.requestWifiList();
        await("wifi list");
        assertEquals(402, wifiList.getHotspots().size());
        assertEquals("Neighbour network number 399", wifiList.getHotspots().get(401).getSSID());
    }

    @Test
    public void wifiListFallsBackToUdpThenTimesOut() {
        connect();
        // With TCP answers off, the list still arrives over UDP.
        bridge.answerTcp = false;
        binder.requestWifiList();
        await("wifi list");
        assertEquals(2, wifiList.getHotspots().size());

        // With UDP off too, the request times out. Stepping the looper 100 ms per round lets the
        // SDK's timeout pass within 30 real seconds.
        bridge.answerUdp = false;
        binder.requestWifiList();
        await("WIFI_LIST REQUEST_TIMEOUT", 30, 100);
    }

    @Test
    public void wifiConfigRegistersTheBridgeInTheCloud() {
        // Requested before configuring; a successful configuration then shows B1 among the
        // account's cloud devices.
        binder.requestAccessToken();
        connect();
        binder.requestWifiList();
        await("wifi list");
        AlfredHotspot home = wifiList.getHotspots().get(0);
        binder.requestWifiConfig(home, "secret");
        // The event carries the device id B1, and the bridge ends up on the Home network.
        await("configured B1");
        assertEquals("Home", bridge.configuredNetwork());
        assertTrue(cloud.devicesOf("alice").contains("B1"));
    }

    @Test
    public void wifiConfigFailsForUnknownNetworkAndForBridgeOfAnotherAccount() {
        binder.requestAccessToken();
        connect();
        binder.requestWifiList();
        await("wifi list");
        AlfredHotspot home = wifiList.getHotspots().get(0);
        home.setSsid("Elsewhere");
        // The bridge refuses the network (code -5): three more sends, then the request fails.
        binder.requestWifiConfig(home, "secret");
        await("WIFI_CONFIG REQUEST_FAILED");

        // Once B1 is bound to another account in the cloud, configuring on a valid network fails
        // with PAIRED_BY_OTHERS, and the bridge is not added to this account.
        cloud.bindBridge("bob", "B1");
        home.setSsid("Home");
        binder.requestWifiConfig(home, "secret");
        await("WIFI_CONFIG PAIRED_BY_OTHERS");
        assertFalse(cloud.devicesOf("alice").contains("B1"));
    }

    @Test
    public void pairAndUnpairSubdeviceChangeTheCloudsPairing() {
        cloud.bindBridge("alice", "B1");
        cloud.bindLock("alice", "L1", "AA:00:00:00:00:01", LOCK_KEYS, "0011223344556677", "0102030405060708");
        // The device list is loaded before buildBridge, which throws ILLEGAL_DEVICE for an id like
        // B9 that is not in it.
        queryDevices();
        IBridgeManager manager = AlfredDeviceManager.buildBridge("B1");

        Outcome<AlfredBridge> pair = new Outcome<>();
        manager.pairSubdevice(pair, "L1", DeviceType.DOOR_LOCK);
        assertEquals("ok", pair.await().result);
        assertTrue(cloud.isPaired("B1", "L1"));
        // A fresh device query shows L1 as the bridge's only subdevice.
        assertEquals(Collections.singletonList("L1"), queryDevices().getBridges().get(0).getSubdevices());

        Outcome<AlfredBridge> unpair = new Outcome<>();
        manager.unpairSubdevice(unpair, "L1", DeviceType.DOOR_LOCK);
        assertEquals("ok", unpair.await().result);
        assertFalse(cloud.isPaired("B1", "L1"));
    }

    @Test
    public void pairingNeedsKnownBridgeAndLock() {
        cloud.bindBridge("alice", "B1");
        // L3 belongs to another account, so pairing it to this account's bridge fails with
        // ILLEGAL_DEVICE and code -1.
        cloud.bindLock("bob", "L3", "AA:00:00:00:00:03", LOCK_KEYS, "0011223344556677", "0102030405060708");
        queryDevices();
        Outcome<AlfredBridge> pair = new Outcome<>();
        AlfredDeviceManager.buildBridge("B1").pairSubdevice(pair, "L3", DeviceType.DOOR_LOCK);
        assertEquals(AlfredError.ILLEGAL_DEVICE.toDescription(), pair.await().result);
        assertEquals(-1, pair.code);
        assertFalse(cloud.isPaired("B1", "L3"));
        try {
            // An unknown bridge id fails at once with an exception, not through a callback.
            AlfredDeviceManager.buildBridge("B9");
            fail();
        } catch (Exception e) {
            assertEquals(AlfredError.ILLEGAL_DEVICE.toDescription(), e.getMessage());
        }
    }

    /**
     * Loads the account's devices and fails the test unless the query reports ok.
     */
    private AlfredDevices queryDevices() {
        Outcome<AlfredDevices> query = new Outcome<>();
        AlfredNetManager.post().queryDevices(query);
        assertEquals("ok", query.await().result);
        return query.data;
    }
}
