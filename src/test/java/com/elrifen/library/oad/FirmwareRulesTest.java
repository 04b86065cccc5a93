/*
 * Tests the firmware paths of the lock updaters without a device. FirmwareFile parses .cyacd2
 * text, Checksum computes both checksum types, and OadImage cuts a binary into an identify record
 * and numbered blocks. OadProfile feeds control-point notifications to an OadUpdater, which
 * advances its step and block number. OadUpdater also unpacks a zip package, and
 * FirmwareUpdateTask chooses an updater by platform and fails at once when lock details are
 * missing. Files are written to the app cache dir, and LibraryController's context is set for each
 * test because no SDK init runs here.
 */
package com.elrifen.library.oad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.elrifen.library.business.model.ExtKdsLock;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.smartlock.cypress.CypressOtaUpdater;
import com.elrifen.library.callback.Callbacks;
import com.elrifen.library.core.model.DevicePlatform;
import com.elrifen.library.core.model.UpdateQueryResultBean;
import com.elrifen.library.lock.FirmwareUpdateTask;
import com.elrifen.library.ota.Checksum;
import com.elrifen.library.ota.FirmwareFile;
import com.elrifen.library.session.LibraryController;
import com.elrifen.library.util.UrlBuilder;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Firmware file rules of the updaters: .cyacd2 parsing, checksums, the OAD image and its blocks. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest {
    /**
     * 24 hex digits that the first test reads back as version 1, silicon id, revision 0x11,
     * checksum type 1 and product id. Adding "00" makes 26 digits, and parse rejects it.
     */
    private static final String HEADER = "01" + "1E2F3A4B" + "11" + "01" + "00" + "01020304";
    private File dir;

    @Before
    public void setUp() {
        LibraryController.getInstance().context = RuntimeEnvironment.getApplication();
        dir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    private File write(String name, byte[] data) throws Exception {
        // Each test reuses fixed names, so a file is overwritten rather than piled up.
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    private File cyacd(String... lines) throws Exception {
        return write("fw.cyacd2", String.join("\n", lines).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The lock has id, type and platform but no loaded details, which is the case the last test
     * exercises.
     */
    private static KdsLock lock(DevicePlatform platform) {
        KdsLock lock = new KdsLock();
        lock.deviceID = "L1";
        lock.type = 2;
        lock.ext = new ExtKdsLock();
        lock.ext.setPlatform(platform);
        return lock;
    }

    private static byte[] counting(int n) {
        byte[] b = new byte[n];
        // Byte i equals i mod 256, so any byte of the result shows its own offset; offset 259
        // holds 3.
        for (int i = 0; i < n; i++) b[i] = (byte) i;
        return b;
    }

    @Test
    public void firmwareFileParsesHeaderAppInfoAndDataBlocks() throws Exception {
        FirmwareFile file = new FirmwareFile();
        // The "#" line is skipped. The row ":00020010AABBCC" gives address bytes {0,2,0,0x10} in
        // string order and data AABBCC; ":00020011" carries no data and gives an empty array.
        assertTrue(file.parse(cyacd(HEADER, "# comment", "@APPINFO:0x10000000,0x200", ":00020010AABBCC", ":00020011")));
        assertEquals(1, file.header.version);
        assertArrayEquals(new byte[]{0x1E, 0x2F, 0x3A, 0x4B}, file.header.siliconId);   // string order
        assertEquals(0x11, file.header.siliconRevision);
        assertEquals(1, file.header.checksumType);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, file.header.productId);
        // 0x10000000 is stored as {0,0,0,0x10}; 0x200 is read as 0x0200 and stored as {0,2,0,0}.
        assertArrayEquals(new byte[]{0, 0, 0, 0x10}, file.appInfo.startAddress);         // little-endian
        assertArrayEquals(new byte[]{0, 2, 0, 0}, file.appInfo.appData);                 // odd digit count
        assertEquals(2, file.dataBlocks.size());
        assertArrayEquals(new byte[]{0, 2, 0, 0x10}, file.dataBlocks.get(0).address);
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC}, file.dataBlocks.get(0).data);
        assertEquals(0, file.dataBlocks.get(1).data.length);

        assertFalse(file.parse(cyacd(HEADER + "00", "@APPINFO:0x1,0x2", ":00000000AA")));   // header length
        assertFalse(file.parse(cyacd(HEADER, ":00000000AA")));                            // no app info
        assertFalse(file.parse(cyacd(HEADER, "@APPINFO:0x1,0x2")));                       // no data
        assertFalse(file.parse(cyacd(HEADER, "@APPINFO:0x1,0x2", ":0000")));              // short data line
    }

    @Test
    public void checksumsAreSwappedCrc16OrNegatedSum() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x6E90, Checksum.compute(1, check, check.length));   // CRC-16/X-25 0x906E, bytes swapped
        // With a length of 0 the CRC form returns 0xffff0000.
        assertEquals(0xffff0000, Checksum.compute(1, check, 0));
        byte[] data = {0x01, 0x02, (byte) 0xFF};
        // The sum form negates the sum of the first length bytes: 1 + 2 = 3 gives -3, and the 0xFF
        // is ignored.
        assertEquals(-3, Checksum.compute(0, data, 2));                    // only length bytes count
        // The 0xFF counts as 255, so the result is -(1 + 2 + 255) = -258.
        assertEquals(-(1 + 2 + 255), Checksum.compute(0, data, 3));       // unsigned bytes
    }

    @Test
    public void oadImageGivesIdentifyAndNumberedBlocks() throws Exception {
        OadImage image = new OadImage(write("fw.bin", counting(1000)));
        // The image is counting(1000), so the identify array lists the file offsets it copies:
        // 0-7, 12-13, 16-19, 24-27 and 32-35.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 12, 13, 16, 17, 18, 19, 24, 25, 26, 27, 32, 33, 34, 35},
                image.getIdentify());

        // A 244-byte block is a 4-byte little-endian block number followed by 240 image bytes.
        image.blockSize = 244;
        image.blockNum = 0;
        byte[] first = image.nextBlock();
        assertEquals(244, first.length);
        assertArrayEquals(Arrays.copyOf(counting(240), 240), Arrays.copyOfRange(first, 4, 244));
        image.blockNum = 4;
        byte[] last = image.nextBlock();
        // Block 4 covers offsets 4 × 240 = 960 to 999, so it holds only 40 data bytes.
        assertArrayEquals(new byte[]{4, 0, 0, 0}, Arrays.copyOf(last, 4));
        assertArrayEquals(Arrays.copyOfRange(counting(1000), 960, 1000), Arrays.copyOfRange(last, 4, last.length));

        image.blockSize = 5;                  // one byte a block, so block numbers pass 255
        image.blockNum = 0x103;
        // 0x103 = 259 gives header {3,1,0,0}, and the single data byte is offset 259, which holds
        // 3.
        assertArrayEquals(new byte[]{3, 1, 0, 0, (byte) 0x03}, image.nextBlock());
    }

    @Test
    public void blockSizeAndBlockRequestsDriveTheUpload() throws Exception {
        OadUpdater updater = new OadUpdater(lock(DevicePlatform.TI), "http://127.0.0.1/fw.bin", null, null);
        updater.image = new OadImage(write("fw.bin", counting(1000)));
        OadProfile profile = OadProfile.getInstance();
        profile.oadHandler = updater;
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(
                UUID.fromString("f000ffc5-0451-4000-b000-000000000000"), 0, 0);

        updater.step = 4;
        // The size comes low byte first from bytes 1-2, giving 244. At 240 data bytes per block,
        // 1000 bytes need ceil(1000 / 240) = 5 blocks.
        control.setValue(new byte[]{1, (byte) 244, 0});
        profile.handleCharacteristicChanged(control);
        assertEquals(244, updater.image.blockSize);
        assertEquals(5, updater.image.blockCount);                       // 4 full blocks of 240 + 40 bytes
        assertEquals(5, updater.step);

        updater.step = 7;
        updater.image.blockNum = 3;
        // A request for block 2 while blockNum is 3 leaves blockNum unchanged.
        control.setValue(new byte[]{0x12, 0, 2, 0, 0, 0});               // already sent: skipped
        profile.handleCharacteristicChanged(control);
        assertEquals(3, updater.image.blockNum);
        control.setValue(new byte[]{0x12, 0, 4, 0, 0, 0});
        profile.handleCharacteristicChanged(control);
        assertEquals(4, updater.image.blockNum);
        control.setValue(new byte[]{0x12, 0x0E});                        // download complete
        profile.handleCharacteristicChanged(control);
        assertEquals(8, updater.step);
        // Unhooked because OadProfile is a singleton shared with later tests.
        profile.oadHandler = null;
    }

    @Test
    public void firmwarePackageBurnsTheImageItsInfoNames() throws Exception {
        new File(UrlBuilder.getUpdateDirPath()).mkdirs();
        // The package is placed where UrlBuilder puts update files, since that is where the
        // updater looks.
        File zip = new File(UrlBuilder.getUpdateFilePath("fw.zip"));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("info.json"));
            // info.json names the image under "normal"; the test checks that this named entry is
            // what gets loaded.
            out.write("{\"normal\":\"app.bin\"}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("app.bin"));
            out.write(counting(64));
        }
        OadUpdater updater = new OadUpdater(lock(DevicePlatform.TI), "http://127.0.0.1/fw.zip", null, null);
        updater.step = 1;
        updater.processDownloadedFile(zip);
        // The image holds exactly the 64 bytes of app.bin, no retry was counted, and the extracted
        // info.json has been removed.
        assertArrayEquals(counting(64), updater.image.image);
        assertEquals(0, updater.downloadRetries);
        assertFalse(new File(UrlBuilder.getUpdateFilePath("info.json")).exists());
    }

    @Test
    public void updateOfLockWithoutDetailsReportsFailure() {
        // The model carries only a firmware URL.
        UpdateQueryResultBean model = new Gson().fromJson("{\"fwurl\":\"http://127.0.0.1/fw.bin\"}", UpdateQueryResultBean.class);
        for (DevicePlatform platform : new DevicePlatform[]{DevicePlatform.TI, DevicePlatform.Cypress}) {
            List<String> events = new ArrayList<>();
            FirmwareUpdateTask task = new FirmwareUpdateTask(lock(platform), model, new Callbacks.LifecycleListener() {
                @Override public void onProgress() { events.add("progress"); }
                @Override public void onSuccess() { events.add("success"); }
                @Override public void onFailure() { events.add("failure"); }
            });
            // Failure is posted to the main looper, so it is idled before the events are checked.
            task.onConnect(null);                                         // details not loaded (flag 0)
            shadowOf(Looper.getMainLooper()).idle();
            // The platform name is the assertion message, so a failure shows which iteration
            // broke.
            assertEquals(platform.name(), Arrays.asList("failure"), events);
            // TI selects OadUpdater and Cypress selects CypressOtaUpdater, even though the update
            // fails at once.
            assertSame(platform == DevicePlatform.TI ? OadUpdater.class : CypressOtaUpdater.class, task.updater.getClass());
        }
    }
}
