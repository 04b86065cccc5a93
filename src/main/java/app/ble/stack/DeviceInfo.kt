package app.ble.stack

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice

/**
 * Device information class to store attributes from a given scan/device obtention
 *
 */
open class DeviceInfo(private val device: BluetoothDevice, private val rssi: Int, private val bondInfo: ProximityPacket?) {
    open fun getRssi(): Int = rssi

    /**
     * Get the MAC address of the device.
     * @return A String with the MAC address.
     */
    open fun getAddress(): String
        = device.address ?: ""

    /**
     * Get the an advertised name of the device.
     * @return A String with the advertised name.
     */
    @SuppressLint("MissingPermission")
    open fun getName(): String
        = device.name ?: ""

    /**
     * Returns true if bond information is present and valid
     */
    open val isBonded: Boolean
        get() = bondInfo != null && bondInfo.isValid

    /**
     * Returns true if the device is not bonded, or if its bond status is 1 or 2 and the mode is secure
     */
    open fun isConnectedSecurely(): Boolean
        = !isBonded || (bondInfo!!.status == 1 || bondInfo.status == 2) && bondInfo.mode.isSecure


}
