package app.ble.stack

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice

/**
 * Device information class to store attributes from a given scan/device obtention
 *
 */
open class DeviceInfo(private val device: BluetoothDevice, open val rssi: Int, private val bondInfo: ProximityPacket?) {
    /**
     * Get the MAC address of the device.
     * @return A String with the MAC address.
     */
    open val address: String
        get() = device.address ?: ""

    /**
     * Get the an advertised name of the device.
     * @return A String with the advertised name.
     */
    @get:SuppressLint("MissingPermission")
    open val name: String
        get() = device.name ?: ""

    /**
     * Returns true if bond information is present and valid
     */
    open val isBonded: Boolean
        get() = bondInfo != null && bondInfo.isValid

    /**
     * Returns true if the device is not bonded, or if its bond status is 1 or 2 and the mode is secure
     */
    open val isConnectedSecurely: Boolean
        get() = !isBonded || (bondInfo!!.status == 1 || bondInfo.status == 2) && bondInfo.mode.isSecure


}
