package com.example.flutterapp.alfred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRunner;
import standin.cloud.CloudStandIn;

/** The alfred channel's bridge jobs, through the host runner, against the cloud and bridge stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AlfredBridgeJobsTest {
    private final HostRunner host = new HostRunner();

    @Before
    public void start() throws Exception {
        host.start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void pairAndUnpairChangeTheCloudsPairing() throws Exception {
        CloudStandIn cloud = host.cloud();
        cloud.bindBridge(AlfredManager.ALLY_NAME, "B1");
        cloud.bindLock(AlfredManager.ALLY_NAME, "L1", "AA:BB:CC:DD:EE:01", "31313131313131313131313131313131", "52525252", "0102030405060708");
        assertEquals("success null", host.call("alfred", "pairBridgeToLock", "{\"bridgeId\":\"B1\",\"lockId\":\"L1\"}"));
        assertTrue(cloud.isPaired("B1", "L1"));
        assertEquals("success null", host.call("alfred", "unpairLockFromBridge", "{\"bridgeId\":\"B1\",\"lockId\":\"L1\"}"));
        assertFalse(cloud.isPaired("B1", "L1"));
    }

    @Test
    public void pairWithAnUnknownBridgeFails() throws Exception {
        assertEquals("error PAIR_BRIDGE_LOCK_FAILED ILLEGAL_DEVICE There is no bridge configured with this id: B9",
                host.call("alfred", "pairBridgeToLock", "{\"bridgeId\":\"B9\",\"lockId\":\"L1\"}"));
    }

    @Test
    public void missingArgumentsAreErrors() throws Exception {
        assertEquals("error bridgeId is null null null", host.call("alfred", "connectBridge", "{}"));
        assertEquals("error bridgeId or lockId is null null null", host.call("alfred", "pairBridgeToLock", "{\"bridgeId\":\"B1\"}"));
        assertEquals("error bridgeId or lockId is null null null", host.call("alfred", "unpairLockFromBridge", "{\"lockId\":\"L1\"}"));
        assertEquals("error index, ssid or password is null null null",
                host.call("alfred", "addWifiConfig", "{\"networkIndex\":\"1\",\"ssid\":\"home\"}"));
    }

    @Test
    public void wifiCallsWithoutABridgeFail() throws Exception {
        assertEquals("error REQUEST_WIFI_LIST_FAILED CONNECTION_NOT_CREATED CONNECTION_NOT_CREATED",
                host.call("alfred", "listAvailableNetworks", null));
        assertEquals("error FOUND_HOTSPOT_FAILED home index 1",
                host.call("alfred", "addWifiConfig", "{\"networkIndex\":\"1\",\"ssid\":\"home\",\"password\":\"pw\"}"));
    }
}
