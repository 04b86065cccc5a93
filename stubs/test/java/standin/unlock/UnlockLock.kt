package standin.unlock

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for a BLE lock of the unlock stack (no device here), driven through Robolectric's
 * Bluetooth shadows. It advertises a proximity packet to running scans, exposes one GATT service
 * (B6E60002 lock to phone: read and indicate; B6E60003 phone to lock: write), answers the read of
 * its protocol info (stack "0100", installation and unit ids), then runs the secure protocol from
 * its own key kN: it authenticates the phone, writes its audit and operation result into the
 * phone's key, closes and disconnects. A phone whose key has another kN gets the protocol's error
 * packet.
 */
class UnlockLock(
    val address: String = "C0:FF:EE:00:00:01",
    val keyN: ByteArray = ByteArray(16) { (0x20 + it).toByte() },
    val installationId: ByteArray = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8),
    val unitId: ByteArray = byteArrayOf(0, 0, 0, 9),
    /** Operation result written after a session: 0x01 opened, 0x02 refused. */
    var opResult: Byte = 0x01,
    var rssi: Int = -45
) {
    /** Sessions that ended with the lock opened. */
    var unlocks = 0
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val random = SecureRandom()
    private val lockToPhone = BluetoothGattCharacteristic(LOCK_TO_PHONE,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ)
    private val phoneToLock = BluetoothGattCharacteristic(PHONE_TO_LOCK,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private var adapter: BluetoothAdapter? = null
    private var gatt: BluetoothGatt? = null
    private var phone: BluetoothGattCallback? = null
    private var advertising = false

    private var step = 0
    private var sessionKey = keyN
    private var iv = ByteArray(16)
    private var rndA = ByteArray(16)
    private var rndB = ByteArray(16)

    private val advertiser = object : Runnable {
        override fun run() {
            if (!advertising) return
            val scanner = adapter?.bluetoothLeScanner
            if (scanner != null) {
                val result = ScanResult(adapter!!.getRemoteDevice(address), ScanRecord.parseFromBytes(scanRecord()), rssi, 0L)
                shadowOf(scanner).activeScans.mapNotNull { it.scanCallback() }
                    .forEach { it.onScanResult(ScanSettingsAllMatches, result) }
            }
            handler.postDelayed(this, 100)
        }
    }

    init {
        lockToPhone.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(lockToPhone)
        service.addCharacteristic(phoneToLock)
    }

    /** Switches Bluetooth on with its permissions, makes the BLE service bindable and advertises. */
    fun start(context: Context = RuntimeEnvironment.getApplication()) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
        adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val intent = Intent(app, JustinBleService::class.java)
        val bleService = Robolectric.setupService(JustinBleService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, JustinBleService::class.java), bleService.onBind(intent))
        shadowOf(adapter!!.getRemoteDevice(address)).setGattConnectionInterceptor { connected(it) }
        advertising = true
        handler.postDelayed(advertiser, 100)
    }

    fun stop() {
        advertising = false
        handler.removeCallbacksAndMessages(null)
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
        gatt = null
    }

    /** A digital key (hex) holding the given kN; with the lock's own kN it opens this lock. */
    fun digitalKey(kN: ByteArray = keyN): String {
        val tags = listOf(
            tag(1, 0x04, ByteArray(16) { (0xA0 + it).toByte() }), // open tag: the key id, readable
            tag(2, 0x04, byteArrayOf(1)),                         // close tag
            tag(3, 0x80, kN),                                     // kN, secured
            tag(4, 0x0C, byteArrayOf(0)))                         // audit tag, read and write
        return tags.joinToString("") { hex(it) }
    }

    private fun connected(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        phone = shadow.gattCallback
        gatt = g
        step = 0
        lockToPhone.value = byteArrayOf(0x01, 0x00, 0x01) + tlv(0xC0, installationId) + tlv(0xC1, unitId)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(lockToPhone)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                phone!!.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = phone!!.onServicesDiscovered(gatt, status)
            @Deprecated("API 33") override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
                phone!!.onCharacteristicRead(gatt, c, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                phone!!.onCharacteristicWrite(gatt, c, status)
                val value = c.value.copyOf()
                handler.post { received(value) }
            }
            override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                phone!!.onDescriptorWrite(gatt, d, status)
                handler.post { subscribed() }
            }
        })
        handler.post { shadow.notifyConnection(address) }
    }

    /** Indications are on: the session starts with the plaintext OpenSession step 1. */
    private fun subscribed() {
        step = 1
        sessionKey = keyN
        iv = ByteArray(16)
        indicate(byteArrayOf(0x01, 0x01))
    }

    private fun received(frame: ByteArray) {
        if (step == 0) return // the app-protocol write of the version step
        val plain = if (frame[0].toInt() and 0x02 != 0) decrypt(frame) else null
        if (plain == null) return fail()
        when (step) {
            1 -> {
                if (plain[0] != 0x01.toByte() || plain.size != 17) return fail()
                rndB = plain.copyOfRange(1, 17)
                random.nextBytes(rndA)
                step = 2
                indicate(encrypt(0x03, byteArrayOf(0x02) + rndA + rotateRight(rndB)))
            }
            2 -> {
                if (plain[0] != 0x02.toByte() || !plain.copyOfRange(1, 17).contentEquals(rotateRight(rndA))) return fail()
                sessionKey = rndA.copyOfRange(0, 4) + rndB.copyOfRange(0, 4) + rndA.copyOfRange(12, 16) + rndB.copyOfRange(12, 16)
                step = 3
                val audit = byteArrayOf(opResult) + tlv(0xC1, ByteArray(16) { it.toByte() }) + tlv(0xC2, ByteArray(13) { (0x40 + it).toByte() })
                indicate(encrypt(0x02, byteArrayOf(0x03, AUDIT_TAG) + audit)) // WRITE TAG audit
            }
            3 -> {
                if (plain[0] != 0x00.toByte()) return fail()
                step = 4
                indicate(encrypt(0x02, byteArrayOf(0x01, opResult))) // CLOSE with the operation result
            }
            4 -> {
                if (plain[0] == 0x00.toByte() && opResult == 0x01.toByte()) unlocks++
                step = 0
                disconnect()
            }
        }
    }

    /** The phone's key is not this lock's: send the protocol's error packet and drop the link. */
    private fun fail() {
        step = 0
        indicate(byteArrayOf(0x01, 0x00))
        handler.post { disconnect() }
    }

    private fun disconnect() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    private fun indicate(frame: ByteArray) {
        val g = gatt ?: return
        lockToPhone.value = frame
        @Suppress("DEPRECATION")
        phone?.onCharacteristicChanged(g, lockToPhone)
    }

    /** header | AES-CBC(payload | CRC | 80 00..), chaining the IV from the last block. */
    private fun encrypt(header: Byte, payload: ByteArray): ByteArray {
        var data = payload + crc(payload)
        data += byteArrayOf(0x80.toByte()) + ByteArray((16 - (data.size + 1) % 16) % 16)
        val out = cipher(Cipher.ENCRYPT_MODE).doFinal(data)
        iv = out.copyOfRange(out.size - 16, out.size)
        return byteArrayOf(header) + out
    }

    /** The payload of an encrypted frame, or null when it does not decrypt to a valid CRC. */
    private fun decrypt(frame: ByteArray): ByteArray? {
        val body = frame.copyOfRange(1, frame.size)
        if (body.isEmpty() || body.size % 16 != 0) return null
        val data = cipher(Cipher.DECRYPT_MODE).doFinal(body)
        iv = body.copyOfRange(body.size - 16, body.size)
        var end = data.size
        while (end > 0 && data[end - 1] == 0.toByte()) end--
        if (end == 0 || data[end - 1] != 0x80.toByte() || end < 3) return null
        val payload = data.copyOfRange(0, end - 3)
        return if (crc(payload).contentEquals(data.copyOfRange(end - 3, end - 1))) payload else null
    }

    private fun cipher(mode: Int) = Cipher.getInstance("AES/CBC/NoPadding").apply {
        init(mode, SecretKeySpec(sessionKey, "AES"), IvParameterSpec(this@UnlockLock.iv))
    }

    private fun scanRecord(): ByteArray =
        byteArrayOf(2, 0x01, 0x06, 2, 0x0A, -8, 5, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0x4A, 0x09)

    companion object {
        val SERVICE: UUID = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17")
        val LOCK_TO_PHONE: UUID = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
        val PHONE_TO_LOCK: UUID = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val AUDIT_TAG: Byte = 0x04
        private const val ScanSettingsAllMatches = 1

        private fun tlv(tag: Int, value: ByteArray) = byteArrayOf(tag.toByte(), value.size.toByte()) + value

        /** One key tag: Private-class TLV whose value is [properties][data]. */
        private fun tag(id: Int, props: Int, data: ByteArray) = tlv(0xC0 or id, byteArrayOf(props.toByte()) + data)

        private fun rotateRight(a: ByteArray) = byteArrayOf(a.last()) + a.copyOfRange(0, a.size - 1)

        /** CRC-16 with initial value 0x6363, reflected polynomial 0x8408, low byte first. */
        fun crc(data: ByteArray): ByteArray {
            var crc = 0x6363
            for (b in data) {
                crc = crc xor (b.toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8408 else crc ushr 1 }
            }
            return byteArrayOf((crc and 0xFF).toByte(), (crc shr 8 and 0xFF).toByte())
        }

        private fun hex(data: ByteArray) = data.joinToString("") { String.format("%02X", it.toInt() and 0xFF) }
    }
}
