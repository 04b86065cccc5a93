/*
 * Checks the smart-lock frame layer directly through the singletons SessionKeys and LockCommander2
 * and the static LockTaskHolder queue and sequence, so reset empties all of them before each test.
 * As these tests read a 20-byte frame, byte 0 is the encryption flag, 1 the TSN, 2 the checksum, 3
 * the command and 4-19 the payload. Replies and reports are fed into transport.dataListener as
 * notifications on NOTIFY. Outcomes of queued writes reach results through recorder; commands
 * registered with putCallback reach their own ResultListener instead.
 */
package com.elrifen.library.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elrifen.library.core.model.BleScanResult;
import com.elrifen.library.jni.JNIUtils;
import com.elrifen.library.model.AlfredError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Frame rules of the smart-lock transport: build, checksum, key per command, TSN, routing. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    private static final String NOTIFY = "0000ffe4-0000-1000-8000-00805f9b34fb";
    /**
     * Key A and key B (or the session key) are 12 + 4 = 16 bytes, so concat fills a 16-byte key
     * exactly.
     */
    private static final byte[] KEY_A = bytes(12, 0x11);
    private static final byte[] KEY_B = bytes(4, 0x22);
    private static final byte[] SESSION = bytes(4, 0x33);

    private final SessionKeys keys = SessionKeys.getInstance();
    private final LockCommander2 transport = LockCommander2.getInstance();
    private final List<Object> results = new ArrayList<>();

    private static byte[] bytes(int n, int v) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) v);
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // Pads a to 16 bytes and copies b in right after it. If a.length + b.length exceeds 16,
        // the arraycopy throws.
        byte[] r = Arrays.copyOf(a, 16);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private final TaskResultListener recorder = new TaskResultListener() {
        @Override public void onError(AlfredError error) { results.add(error); }
        @Override public void onSuccess(byte[] bytes) { results.add(bytes); }
    };

    @Before
    public void reset() {
        keys.clear();
        LockTaskHolder.queue.clear();
        transport.frameStore.callbacks.clear();
    }

    private byte[] payloadOf(byte[] frame, byte[] key) {
        // Payload bytes 4-19 are decrypted only when flag byte 0 is 1.
        byte[] p = Arrays.copyOfRange(frame, 4, 20);
        return frame[0] == 1 ? JNIUtils.decryptPayload(p, key) : p;
    }

    @Test
    public void requestFrameCarriesChecksumCommandAndKeyOfItsCommand() {
        byte[] payload = {1, 2, 3, (byte) 0xFF};
        byte[] plain = LockFrameUtils.buildRequestFrame((byte) 0x02, payload);
        assertEquals(0, plain[0]);                       // no key A yet: plain
        // The checksum works out as 1 + 2 + 3 + 255 = 261, and 261 mod 256 = 5.
        assertEquals((byte) 5, plain[2]);                // 8-bit sum of the plain payload
        assertEquals(0x02, plain[3]);

        keys.setKeyA(KEY_A);
        keys.setKeyB(KEY_B);
        // Command 0xAA stays plain even with keys A and B set.
        assertEquals(0, LockFrameUtils.buildRequestFrame((byte) 0xAA, payload)[0]);
        assertEquals(0, LockFrameUtils.buildRequestFrame((byte) 0x02, payload)[0]);   // no session key
        // Command 0x01 is encrypted under A+B, command 0x13 under A zero-padded to 16 bytes.
        // Either way the payload is zero-padded to 16 bytes first.
        byte[] auth = LockFrameUtils.buildRequestFrame((byte) 0x01, payload);
        assertArrayEquals(Arrays.copyOf(payload, 16), payloadOf(auth, concat(KEY_A, KEY_B)));
        byte[] pairing = LockFrameUtils.buildRequestFrame((byte) 0x13, payload);
        assertArrayEquals(Arrays.copyOf(payload, 16), payloadOf(pairing, Arrays.copyOf(KEY_A, 16)));
        keys.sessionKey = SESSION;
        byte[] command = LockFrameUtils.buildRequestFrame((byte) 0x02, payload);
        assertEquals(1, command[0]);
        // The checksum is still 5: it covers the plain payload, not the ciphertext.
        assertEquals((byte) 5, command[2]);
        assertArrayEquals(Arrays.copyOf(payload, 16), payloadOf(command, concat(KEY_A, SESSION)));
    }

    @Test
    public void sequenceSkipsZeroAndStaysWithTheTask() {
        // From 0xFF the next TSN wraps to 0, which is skipped, so the task gets 1.
        LockTaskHolder.sequence = (byte) 0xFF;
        transport.enqueueWrite((byte) 2, new byte[20], 5000, recorder);
        LockTaskHolder.LockTask task = LockTaskHolder.queue.peek();
        task.execute();                                  // no link: the write fails, the TSN stays
        assertEquals(1, task.frameSequence);
        assertEquals(1, task.frame[1]);
        // A second execute reuses the TSN assigned first instead of drawing a new one.
        task.execute();
        assertEquals(1, task.frameSequence);

        transport.runNext();                             // failed write: REQUEST_FAILED, head dropped
        assertSame(AlfredError.REQUEST_FAILED, results.get(0));
        assertTrue(LockTaskHolder.queue.isEmpty());
    }

    private LockTaskHolder.LockTask sentTask(byte command, int tsn) {
        byte[] frame = new byte[20];
        frame[1] = (byte) tsn;
        transport.enqueueWrite(command, frame, 5000, recorder);
        LockTaskHolder.LockTask task = LockTaskHolder.queue.peek();
        // Set by hand, without any write, so the replies in these tests match a task at the head
        // of the queue.
        task.state = 1;
        return task;
    }

    /**
     * The TSN goes in byte 1, the command in byte 3 and the status in byte 4.
     */
    private static byte[] reply(int tsn, int command, int status) {
        byte[] frame = new byte[20];
        frame[1] = (byte) tsn;
        frame[3] = (byte) command;
        frame[4] = (byte) status;
        return frame;
    }

    @Test
    public void statusRepliesAnswerTheHeadTaskByTsn() {
        sentTask((byte) 2, 7);
        transport.dataListener.onValueChanged(NOTIFY, reply(8, 2, 0));     // other TSN: ignored
        assertTrue(results.isEmpty());
        // A matching TSN with status 0 succeeds and removes the head task.
        transport.dataListener.onValueChanged(NOTIFY, reply(7, 2, 0));
        assertEquals(1, results.size());
        assertTrue(LockTaskHolder.queue.isEmpty());

        sentTask((byte) 3, 9);
        // Status 0x8A maps to BLE_REQUEST_DUPLICATE_EXISTS and also removes the task.
        transport.dataListener.onValueChanged(NOTIFY, reply(9, 3, 0x8A));  // duplicate
        assertSame(AlfredError.BLE_REQUEST_DUPLICATE_EXISTS, results.get(1));
        assertTrue(LockTaskHolder.queue.isEmpty());
    }

    @Test
    public void registeredCommandKeepsItsTaskAndGetsErrorsThroughItsListener() {
        final List<Object> notified = new ArrayList<>();
        transport.putCallback((byte) 0x12, new ResultListener() {
            @Override public void onSuccess(byte command, byte[] result) { notified.add(result); }
            @Override public void onError(byte command, AlfredError error) { notified.add(error); }
        });
        sentTask((byte) 0x12, 4);
        // For a command with a registered callback, an accepted status leaves the task queued for
        // the data that follows.
        transport.dataListener.onValueChanged(NOTIFY, reply(4, 0x02, 0));   // accepted: wait for data
        assertEquals(1, LockTaskHolder.queue.size());
        // The error goes to the registered listener, not recorder, and the task stays queued. Only
        // writeFinish for that command removes it.
        transport.dataListener.onValueChanged(NOTIFY, reply(4, 0x02, 0x7E));
        assertSame(AlfredError.BLE_REQUEST_NOT_AUTHORIZED, notified.get(0));
        assertEquals(1, LockTaskHolder.queue.size());
        transport.writeFinish((byte) 0x12);
        assertTrue(LockTaskHolder.queue.isEmpty());
    }

    @Test
    public void reportsAreDecryptedForTheirListenerExceptTheKeyReport() {
        keys.setKeyA(KEY_A);
        keys.sessionKey = SESSION;
        final List<byte[]> got = new ArrayList<>();
        ResultListener listener = new ResultListener() {
            @Override public void onSuccess(byte command, byte[] result) { got.add(result); }
            @Override public void onError(byte command, AlfredError error) { }
        };
        transport.putCallback((byte) 0x05, listener);
        transport.putCallback((byte) 0x08, listener);
        byte[] plain = bytes(16, 0x44);
        byte[] report = new byte[20];
        report[0] = 1;
        report[3] = 0x05;
        System.arraycopy(JNIUtils.encryptPayload(plain, concat(KEY_A, SESSION)), 0, report, 4, 16);
        // A report with flag 1 reaches its listener with bytes 4-19 decrypted under key A plus the
        // session key.
        transport.dataListener.onValueChanged(NOTIFY, report);
        assertArrayEquals(plain, Arrays.copyOfRange(got.get(0), 4, 20));
        report[3] = 0x08;
        transport.dataListener.onValueChanged(NOTIFY, report);
        // For 0x08 the listener gets the very array that arrived, so nothing is decrypted or
        // copied.
        assertSame(report, got.get(1));

        // A report with no listener is dropped and creates no callback entry.
        report[3] = 0x07;                                // nobody listens: dropped
        transport.dataListener.onValueChanged(NOTIFY, report);
        assertEquals(2, got.size());
        assertNull(transport.frameStore.callbacks.get(0x07));
    }

    @Test
    public void unnamedAdvertisementFindsTheRecordRightAfterAnother() {
        // Eleven bytes of other data, a normal record (marker, sequence, platform, model, 13-byte
        // id), then an event record (marker, sequence with 0x20, checksum, 16 event bytes).
        byte[] adv = new byte[51];
        // The normal record fills offsets 11-16 and the id fills 17-29, so the event record starts
        // at 30. Its 16 event bytes end exactly at 35 + 16 = 51, the array length.
        byte[] normal = {(byte) 0xFF, (byte) 0xF3, 0x06, 0x01, 0x20, 0x02};
        System.arraycopy(normal, 0, adv, 11, normal.length);
        System.arraycopy("LOCK000000001".getBytes(), 0, adv, 17, 13);
        byte[] event = {(byte) 0xFF, (byte) 0xF3, 0x06, 0x21, 0x5A};
        System.arraycopy(event, 0, adv, 30, event.length);
        BleScanResult result = BleScanResult.compatibleBuild(adv);
        assertEquals("LOCK000000001", result.getDeviceID());
        assertTrue(result.hasEvent());
        // The checksum is read from the byte after the event record's sequence byte 0x21.
        assertEquals(0x5A, result.getChecksum());
    }
}
