package com.example.flutterapp.alfred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRunner;
import standin.cloud.CloudStandIn;

/** The alfred channel's lock jobs, through the host runner, against the cloud and lock stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AlfredLockJobsTest {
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
    public void signInUsesTheLastAllyToken() throws Exception {
        host.cloud().addAccount(AlfredManager.ALLY_NAME, "right");
        assertEquals("success null", host.call("alfred", "setAllyToken", "{\"allyToken\":\"wrong\"}"));
        assertEquals("error REGISTER_SDK_FAILED INTERNAL_ERROR Ally account or token is wrong",
                host.call("alfred", "startScan", null));
        host.call("alfred", "setAllyToken", "{\"allyToken\":\"right\"}");
        assertEquals("success []", host.call("alfred", "startScan", null));
    }

    @Test
    public void startScanWithoutCloudFailsInit() throws Exception {
        host.cloud();
        CloudStandIn.stop();
        String reply = host.call("alfred", "startScan", null);
        assertTrue(reply, reply.startsWith("error INIT_SDK_FAILED "));
    }
}
