/*
 * Keeps the scanned devices behind a list adapter, replacing an entry that has the same address in
 * place or appending a new one. It picks a nearest device by comparing RSSI values; getView
 * renders no view.
 */
package app.ble.stack

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

open class DeviceListAdapter : BaseAdapter() {
    private val devices = ArrayList<DeviceInfo>()

    open fun clear() {
        devices.clear()
    }

    open fun addOrUpdateDevice(device: DeviceInfo) {
        // Search from the end for a device with the same address
        var index = -1
        val iterator = devices.listIterator(devices.size)
        while (iterator.hasPrevious()) {
            if (iterator.previous().getAddress() == device.getAddress()) {
                index = iterator.nextIndex()
                break
            }
        }
        if (index >= 0) {
            devices[index] = device
        } else {
            devices.add(device)
        }
    }

    override fun getCount(): Int {
        return devices.size
    }

    override fun getItem(position: Int): Any {
        return devices[position]
    }

    /**
     * The id comes from the device's RSSI, not from its position in the list.
     */
    override fun getItemId(position: Int): Long {
        return devices[position].getRssi().toLong()
    }

    override fun getView(position: Int, view: View, viewGroup: ViewGroup): View? {
        return null
    }

    /**
     * Returns null on an empty list; otherwise it keeps the device whose RSSI is strictly lower
     * than every earlier one, so RSSIs -40, -70, -70 pick the second device, and ties keep the
     * earlier device.
     */
    open fun getNearestDevice(): DeviceInfo? {
        val iterator = devices.iterator()
        var nearest: DeviceInfo? = null
        if (iterator.hasNext()) {
            nearest = iterator.next()
            if (iterator.hasNext()) {
                var rssi: Int = nearest.getRssi()
                do {
                    val next = iterator.next()
                    val nextRssi: Int = next.getRssi()
                    if (rssi > nextRssi) {
                        nearest = next
                        rssi = nextRssi
                    }
                } while (iterator.hasNext())
            }
        }
        return nearest
    }
}
