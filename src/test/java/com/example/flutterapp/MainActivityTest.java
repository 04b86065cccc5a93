/*
 * Drives MainActivity's method channels through HostRunner and compares each reply's text. As the
 * assertions read it, a reply is "success" followed by the JSON result, "error" followed by code,
 * message and details, or "notImplemented". The security channel is checked against FLAG_SECURE on
 * the activity's window. The permission channel is checked against the WRITE_SETTINGS app-op set
 * through Robolectric's AppOpsManager shadow and the activity it starts. The salto channel is
 * checked against the host's unlock lock, its key and its unlock count.
 */
package com.example.flutterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HostRunner;

/** MainActivity's channels as the host runner drives them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own runner,
     * started in start and stopped in stop.
     */
    private final HostRunner host = new HostRunner();

    @Before
    public void start() throws Exception {
        host.start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private boolean secure() {
        // The mask isolates FLAG_SECURE, so other flags on the window never affect the result.
        return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void securityFlagSetsAndClearsFlagSecure() throws Exception {
        assertEquals("success null", host.call("security", "securityFlag", "{\"securityFlagEnabled\":true}"));
        assertTrue(secure());
        assertEquals("success null", host.call("security", "securityFlag", "{\"securityFlagEnabled\":false}"));
        assertEquals(false, secure());
        // The flag is set first, so the next call shows that a call with null arguments clears it
        // rather than leaving it on.
        host.call("security", "securityFlag", "{\"securityFlagEnabled\":true}");
        assertEquals("success null", host.call("security", "securityFlag", null));
        assertEquals(false, secure());
    }

    @Test
    public void writePermissionGrantedAnswersTrue() throws Exception {
        // MODE_ALLOWED for the op is the granted case, so the channel must answer true.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        assertEquals("success true", host.call("permission", "checkSystemWritePermission", null));
        // getNextStartedActivity gives null when nothing was started, so the granted case opens no
        // settings screen.
        assertEquals(null, shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void writePermissionMissingOpensSettingsAndAnswersFalse() throws Exception {
        // MODE_ERRORED denies the op, so the channel answers false and opens the write-settings
        // screen instead.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        assertEquals("success false", host.call("permission", "checkSystemWritePermission", null));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        // The screen is aimed at this app through a package: URI built from the activity's package
        // name.
        assertEquals("package:" + host.activity.getPackageName(), intent.getData().toString());
    }

    /**
     * Sets the mode for this process's uid and the application's package, the pair under which the
     * channel's check will look it up.
     */
    private static void setWriteSettings(int mode) {
        Context context = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), mode);
    }

    @Test
    public void unknownMethodsAreNotImplemented() throws Exception {
        for (String channel : new String[]{"security", "permission", "alfred", "salto"}) {
            // The channel name is the assertion message, so a failure names the channel that
            // answered wrongly.
            assertEquals(channel, "notImplemented", host.call(channel, "noSuchMethod", null));
        }
    }

    @Test
    public void saltoInitAndStopAnswer() throws Exception {
        assertEquals("success null", host.call("salto", "initSDK", null));
        assertEquals("success null", host.call("salto", "stopSDK", null));
    }

    @Test
    public void saltoUnlockWithTheLocksKeyAnswersItsResult() throws Exception {
        // The hash key is built from the lock's own kN, the key the lock expects.
        String reply = host.call("salto", "unlock", "{\"hashKey\":\"" + host.unlockLock.digitalKey(host.unlockLock.getKeyN()) + "\"}");
        // The result is itself a JSON string, hence the escaped quotes; it starts with opResult 1
        // followed by auditTrailEvents.
        assertTrue(reply, reply.startsWith("success \"{\\\"opResult\\\":1,\\\"auditTrailEvents\\\":"));
        assertEquals(1, host.unlockLock.getUnlocks());
    }

    @Test
    public void saltoUnlockWithAnotherKeyAnswersTheStacksCode() throws Exception {
        // Here the key comes from another kN (sixteen zero bytes) instead of the lock's.
        String reply = host.call("salto", "unlock", "{\"hashKey\":\"" + host.unlockLock.digitalKey(new byte[16]) + "\"}");
        // The refusal reaches the caller as error code 413 with null message and details, and the
        // lock counts no unlock.
        assertEquals("error 413 null null", reply);
        assertEquals(0, host.unlockLock.getUnlocks());
    }

    @Test
    public void saltoUnlockWithoutKeyIsAnError() throws Exception {
        // An empty map leaves hashKey absent; the message itself becomes the error code, with null
        // message and details.
        assertEquals("error hashKey is null null null", host.call("salto", "unlock", "{}"));
    }
}
