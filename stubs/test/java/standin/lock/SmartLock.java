// Stand-in for the smart lock of the SDK (no device here), driven through Robolectric's Bluetooth
// shadows. It advertises its device id in the manufacturer data the scanner parses (company 0x06F3),
// exposes the GATT services the transport looks for (write ffe5/ffe9, notify ffe0/ffe4 with CCCD,
// the fff0 normal-mode marker, device information 2A23..2A28) and answers the 20-byte frames from
// its own state: pairing code, keys (password1/2, session key), lock state, PIN slots, master PIN,
// volume, language. Every request gets a status reply ([3] 0, [4] status, [1] its TSN); data
// replies and the 0x08 key reports follow it. Payloads are encrypted through the JNI stand-in with
// the key the app uses for that command.
//
// Use:  SmartLock lock = new SmartLock();  lock.start();          // Bluetooth on, advertising
//       lock.knownTo(cloud);  or  lock.boundTo(cloud, "alice");    // the same device in the cloud
//       lock.isLocked(), lock.pins(), lock.masterPin(), lock.voice(), lock.language()
//       lock.silent = true;  // answers nothing;  lock.stop()  // goes away
package standin.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elrifen.library.jni.JNIUtils;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.util.CommonUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import standin.cloud.CloudStandIn;

public final class SmartLock {
    public static final String MODEL = "DB2";
    public static final int CAPACITY = 10;
    /** Function bits of the base info: PIN codes and Bluetooth. */
    public static final int FUNCTIONS = 0x0001 | 0x8000;

    public final String deviceId;
    public final String address;
    public final byte[] password1 = bytes(12, 0x31);
    public final byte[] password2 = bytes(4, 0x52);
    public final byte[] systemId = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
    /** The code that pairing (command 0x13) must carry; also the master PIN until it is set. */
    public String pairingCode = "12345678";
    /** When set, the lock answers no frame. */
    public volatile boolean silent;

    private String masterPin;
    private boolean locked = true;
    private int voice = 1;
    private String language = "en";
    private boolean insideLock, awayMode, manualLock, powerSave;
    private final Map<Integer, String> pins = new TreeMap<>();
    private byte[] sessionKey;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final BluetoothGattCharacteristic write = characteristic("0000ffe9", BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic notify = characteristic("0000ffe4", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattService[] services = {service("0000ffe5", write), service("0000ffe0", notify),
            service("0000fff0"), service("0000180a", info("2a23", systemId), info("2a24", "DB2-SI"),
            info("2a26", "1.2.3"), info("2a27", "1.0"), info("2a28", "2.0.1"))};
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;

    public SmartLock() {
        this("LOCK000000001", "C0:FF:EE:00:10:01");
    }

    public SmartLock(String deviceId, String address) {
        this.deviceId = deviceId;
        this.address = address;
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("00002902"), BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    // ---- public API ----------------------------------------------------------------------------

    /** Switches Bluetooth on (with its permissions), accepts GATT connections and advertises. */
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(address)).setName("Alfred");
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(this::connected);
        handler.post(advertiser);
    }

    public void stop() {
        handler.removeCallbacks(advertiser);
        if (gatt != null) shadowOf(gatt).notifyDisconnection(address);
    }

    /** Every 100 ms the advertisement reaches the running scans (the app scans with no filter). */
    private final Runnable advertiser = new Runnable() {
        @Override public void run() {
            ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement()), -50, 0L);
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            handler.postDelayed(this, 100);
        }
    };

    /** The lock as the cloud knows it before pairing: base info with password1, no owner. */
    public CloudStandIn.Device knownTo(CloudStandIn cloud) {
        CloudStandIn.Device d = cloud.bindLock("factory", deviceId, address, CommonUtils.bytesToHex(password1),
                "", CommonUtils.bytesToHex(systemId));
        d.owner = null;
        d.model = MODEL;
        d.ext.remove("password2");
        return d;
    }

    /** The lock as bound to the account, as pairing leaves it. */
    public CloudStandIn.Device boundTo(CloudStandIn cloud, String account) {
        CloudStandIn.Device d = cloud.bindLock(account, deviceId, address, CommonUtils.bytesToHex(password1),
                CommonUtils.bytesToHex(password2), CommonUtils.bytesToHex(systemId));
        d.model = MODEL;
        d.ext.addProperty("maxpinkey", CAPACITY);
        masterPin = pairingCode;
        return d;
    }

    public synchronized boolean isLocked() { return locked; }

    public synchronized Map<Integer, String> pins() { return new TreeMap<>(pins); }

    public synchronized String masterPin() { return masterPin; }

    public synchronized int voice() { return voice; }

    public synchronized String language() { return language; }

    public synchronized void setLocked(boolean locked) { this.locked = locked; }

    public synchronized void addPin(int index, String pin) { pins.put(index, pin); }

    public boolean isConnected() {
        return gatt != null;
    }

    // ---- advertising and GATT -----------------------------------------------------------------

    /** Flags, then manufacturer data: company F3 06, sequence, platform (TI), model, 13-byte id. */
    private byte[] advertisement() {
        byte[] record = new byte[23];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 19;
        record[4] = (byte) 0xFF;
        record[5] = (byte) 0xF3;
        record[6] = 0x06;
        record[7] = 0x01;
        record[8] = 0x20;
        record[9] = 0x02;
        byte[] id = deviceId.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, record, 10, Math.min(13, id.length));
        return record;
    }

    private void connected(BluetoothGatt g) {
        gatt = g;
        phone = shadowOf(g).getGattCallback();
        for (BluetoothGattService s : services) shadowOf(g).addDiscoverableService(s);
        shadowOf(g).allowCharacteristicNotification(notify);
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == 0) SmartLock.this.gatt = null;
                phone.onConnectionStateChange(gatt, status, newState);
            }
            @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                phone.onServicesDiscovered(gatt, status);
            }
            @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                phone.onCharacteristicRead(gatt, c, status);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                phone.onCharacteristicWrite(gatt, c, status);
                byte[] frame = c.getValue().clone();
                handler.post(() -> received(frame));
            }
            @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                phone.onDescriptorWrite(gatt, d, status);
            }
        });
        handler.post(() -> shadowOf(g).notifyConnection(address));
    }

    private void send(byte[] frame) {
        if (gatt == null) return;
        notify.setValue(frame);
        phone.onCharacteristicChanged(gatt, notify);
    }

    // ---- frames --------------------------------------------------------------------------------

    /** The key the app encrypts a command with: the same rule as its SessionKeys. */
    private byte[] keyOf(int command) {
        byte[] key = Arrays.copyOf(password1, 16);
        if (command == 0x01) System.arraycopy(password2, 0, key, 12, 4);
        else if (command != 0x13 && sessionKey != null) System.arraycopy(sessionKey, 0, key, 12, 4);
        return key;
    }

    private synchronized void received(byte[] frame) {
        int command = frame[3] & 0xFF;
        if (silent || frame.length != 20 || command == 0) return;    // command 0: the app's ACK
        byte[] p = Arrays.copyOfRange(frame, 4, 20);
        if (frame[0] == 1) p = JNIUtils.decryptPayload(p, keyOf(command));
        byte sum = 0;
        for (byte b : p) sum += b;
        if (sum != frame[2]) {
            status(frame, 0x80);
            return;
        }
        switch (command) {
            case 0x13: pair(frame, p); break;
            case 0x01: authenticate(frame, p); break;
            case 0x12: data(frame, 0x12, baseInfo()); break;
            case 0x17: data(frame, 0x17, new byte[]{(byte) 0x83, (byte) (insideLock ? 1 : 0)}); break;
            case 0x11: data(frame, 0x11, keyBitmap()); break;
            case 0x0C: status(frame, 0x8B); break;                    // no schedules
            case 0x02: control(frame, p); break;
            case 0x03: codes(frame, p); break;
            case 0x06: settings(frame, p); break;
            default: status(frame, 0); break;                         // 0xAA heartbeat, 0x09, ...
        }
    }

    private void status(byte[] request, int status) {
        byte[] reply = new byte[20];
        reply[1] = request[1];
        reply[4] = (byte) status;
        send(reply);
    }

    /** Status 0, then the data frame [3] = command, encrypted with that command's key. */
    private void data(byte[] request, int command, byte[] values) {
        status(request, 0);
        byte[] payload = Arrays.copyOf(values, 16);
        byte[] reply = new byte[20];
        reply[0] = 1;
        reply[1] = (byte) random.nextInt(256);
        reply[3] = (byte) command;
        System.arraycopy(JNIUtils.encryptPayload(payload, keyOf(command)), 0, reply, 4, 16);
        send(reply);
    }

    /** The 0x08 key report: [4..19] encrypt a block that carries the 4-byte key at 1..4. */
    private void keyReport(byte[] carried, byte[] key) {
        byte[] block = new byte[16];
        block[0] = 1;
        System.arraycopy(carried, 0, block, 1, 4);
        byte[] report = new byte[20];
        report[0] = 1;
        report[3] = 0x08;
        System.arraycopy(JNIUtils.encryptPayload(block, key), 0, report, 4, 16);
        send(report);
    }

    private void pair(byte[] frame, byte[] p) {
        String code = new String(p, 1, p[0], StandardCharsets.US_ASCII);
        if (!code.equals(pairingCode)) {
            status(frame, 0x7E);
            return;
        }
        status(frame, 0);
        masterPin = pairingCode;
        keyReport(password2, Arrays.copyOf(password1, 16));
        sessionKey = password2.clone();          // the app takes the reported key as session key
    }

    private void authenticate(byte[] frame, byte[] p) {
        if (!Arrays.equals(Arrays.copyOf(p, systemId.length), systemId)) {
            status(frame, 0x7E);
            return;
        }
        status(frame, 0);
        byte[] key = keyOf(0x01);
        sessionKey = new byte[4];
        random.nextBytes(sessionKey);
        keyReport(sessionKey, key);
    }

    /** Layout of KdsLock.setBaseInfo: functions, states, battery, voice, language, time. */
    private byte[] baseInfo() {
        int states = (locked ? 0 : 0x0002) | (insideLock ? 0 : 0x0004) | (masterPin == null ? 0 : 0x0040)
                | (manualLock ? 0 : 0x0080) | (awayMode ? 0x0100 : 0) | (powerSave ? 0 : 0x0200);
        byte[] v = new byte[16];
        for (int i = 0; i < 4; i++) {
            v[i] = (byte) (FUNCTIONS >> (8 * i));
            v[4 + i] = (byte) (states >> (8 * i));
        }
        v[8] = 90;
        v[9] = (byte) voice;
        System.arraycopy(language.getBytes(StandardCharsets.US_ASCII), 0, v, 10, 2);
        System.arraycopy(LockFrameUtils.toTimestampBytes(LockFrameUtils.currentTimeSeconds()), 0, v, 12, 4);
        return v;
    }

    /** Key check reply: [6] capacity, [7..19] occupied PIN slots, most significant bit first. */
    private byte[] keyBitmap() {
        byte[] v = new byte[16];
        v[2] = CAPACITY;
        for (int index : pins.keySet()) v[3 + index / 8] |= (byte) (0x80 >> (index % 8));
        return v;
    }

    /** Command 2: [0] 0 unlock / 1 lock, [1] 4 by app, 1 with a PIN, 2 check the master PIN. */
    private void control(byte[] frame, byte[] p) {
        String code = new String(p, 4, p[3], StandardCharsets.US_ASCII);
        int by = p[1];
        if (by == 2) {
            status(frame, code.equals(masterPin) ? 0 : 0x7E);
            return;
        }
        if (by == 1 && !pins.containsValue(code) && !code.equals(masterPin)) {
            status(frame, 0x7E);
            return;
        }
        locked = p[0] == 1;
        status(frame, 0);
        byte[] report = new byte[20];
        report[1] = (byte) random.nextInt(256);
        report[3] = 0x05;
        report[4] = 1;
        report[5] = (byte) (by == 4 ? 0x08 : 0x01);
        report[6] = (byte) (locked ? 1 : 2);
        System.arraycopy(LockFrameUtils.toTimestampBytes(LockFrameUtils.currentTimeSeconds()), 0, report, 8, 4);
        send(report);
    }

    /** Command 3: [0] 1 add / 3 delete, [1] code type, [2] index (255: master PIN), [3] length, code. */
    private void codes(byte[] frame, byte[] p) {
        int index = p[2] & 0xFF;
        String code = new String(p, 4, p[3], StandardCharsets.US_ASCII);
        if (p[0] == 1 && index == 255) {
            masterPin = code;
        } else if (p[0] == 1) {
            if (pins.containsKey(index) || pins.containsValue(code)) {
                status(frame, 0x8A);
                return;
            }
            pins.put(index, code);
        } else if (pins.remove(index) == null) {
            status(frame, 0x8B);
            return;
        }
        status(frame, 0);
    }

    /** Command 6: [0] setting, [1] length, value. */
    private void settings(byte[] frame, byte[] p) {
        switch (p[0]) {
            case 1: language = new String(p, 2, p[1], StandardCharsets.US_ASCII); break;
            case 2: voice = p[2]; break;
            case 4: manualLock = p[2] == 1; break;
            case 5: insideLock = p[2] == 1; break;
            case 6: awayMode = p[2] == 0; break;
            case 7: powerSave = p[2] == 1; break;
            default: break;
        }
        status(frame, 0);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static UUID uuid(String prefix) {
        return UUID.fromString(prefix + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic characteristic(String prefix, int property) {
        return new BluetoothGattCharacteristic(uuid(prefix), property | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattCharacteristic info(String id, Object value) {
        BluetoothGattCharacteristic c = characteristic("0000" + id, 0);
        c.setValue(value instanceof String ? ((String) value).getBytes(StandardCharsets.US_ASCII) : (byte[]) value);
        return c;
    }

    private static BluetoothGattService service(String prefix, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid(prefix), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) s.addCharacteristic(c);
        return s;
    }

    private static byte[] bytes(int n, int first) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (first + i);
        return b;
    }
}
