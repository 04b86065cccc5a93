package app.ble.stack

import android.content.Context
import android.content.IntentFilter
import com.saltosystems.justinmobile.sdk.ble.JustinBleService

/**
 * Picks the key session for the version a lock reports: stacks "0100" and "0200" run the secure
 * protocol (BleKeySession), "0001" the legacy nonce exchange (JustinKeySession).
 */
object VersionHandlerFactory {
    private val stackVersions = setOf("0100", "0200")
    private const val legacyVersion = "0001"

    @JvmStatic
    val instance get() = this

    @JvmStatic
    fun createGattIntentFilter() = IntentFilter().apply {
        addAction(JustinBleService.ACTION_GATT_CONNECTED)
        addAction(JustinBleService.ACTION_GATT_DISCONNECTED)
        addAction(JustinBleService.ACTION_GATT_SERVICES_DISCOVERED)
        addAction(JustinBleService.ACTION_DATA_AVAILABLE)
        addAction(JustinBleService.ACTION_DATA_WRITE_FINISHED)
        addAction(JustinBleService.ACTION_GATT_WROTE_DESCRIPTOR)
    }

    @JvmStatic
    fun isSupportedVersion(checksum: String) = checksum in stackVersions || checksum == legacyVersion

    @JvmStatic
    fun createVersionHandler(
        checksum: String, context: Context, service: JustinBleService,
        callback: ProcessCallback, status: JustinProcessStatus
    ): AbstractProcess? = when (checksum) {
        in stackVersions -> BleKeySession(context, service, callback, status)
        legacyVersion -> JustinKeySession(context, service, callback, status)
        else -> null
    }
}

/**
 * One connection per lock address: locks advertising a proximity packet speak the protocol-info
 * flow (JustinBleSession), the others the 3-byte version flow (ProtocolVersionFlow).
 */
object BleDeviceFactory {
    private val devices = HashMap<String, MasterDeviceManager>()

    @JvmStatic
    fun getOrCreateBleDevice(context: Context, service: JustinBleService, device: DeviceInfo): DeviceManager {
        val cached = devices[device.getAddress()]
        if (cached != null && cached.bleService === service) {
            cached.setDevice(device)
            return cached
        }
        val created = if (device.isBonded) JustinBleSession(context, service, device)
            else ProtocolVersionFlow(context, service, device)
        devices[device.getAddress()] = created
        return created
    }
}
