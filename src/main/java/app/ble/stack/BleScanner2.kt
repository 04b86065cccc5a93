/*
 * Runs a timed BLE scan that picks a nearby device by path loss and reports it to a
 * SessionCallback. The constructor checks the adapter, location and permissions, and throws
 * BleException when any check fails. startScan starts a 500 ms ticker on the main looper and then
 * the subclass platform scan. Subclasses feed advertisements into onDeviceFound, which filters
 * them into deviceList and may force an early tick. Every way of ending, whether finishing,
 * stopScan or onScanFailure, goes through cleanUp, and the scanning flag makes every later
 * callback return early.
 */
package app.ble.stack

import app.ble.stack.BleException
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import justin.logging.Logger
import justin.logging.LoggerFactory
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import app.ble.stack.TechnologyVersion

abstract class BleScanner2(context: Context, technologyVersion: TechnologyVersion, manager: BluetoothManager?, blePermissionUtils: PermissionChecker) {
    private var adapter: BluetoothAdapter? = null
    private var deviceList: DeviceListAdapter? = null
    /**
     * Scan length counted in ticks: durationMs / 500, so a 5000 ms scan allows 10 ticks.
     */
    private var globalTimeout = 0f

    private var tickCount = 0
    private var scanListener: SessionCallback? = null
    private var handler: Handler? = null

    private val defaultTxPower = -8
    private val logger : Logger = LoggerFactory.getLogger(BleScanner2::class.java)

    private val tickIntervalMs : Float = 500f
    /**
     * An accepted device with path loss below this triggers an immediate tick instead of waiting
     * for the timer.
     */
    private val strongPathLoss : Float = 45f
    private val pathLossThreshold : Float = if (technologyVersion == TechnologyVersion.V1) 50f else 60f
    /**
     * Compared with tickCount, not with a dB value: until the tenth tick, a nearest device whose
     * getRssi() is at or above pathLossThreshold keeps the scan running.
     */
    private val pathLossMargin : Float = 10f

    /**
     * Set by startScan and cleared first in cleanUp; ticks and device results return early while
     * it is false.
     */
    private val scanning = AtomicBoolean()

    private val tickRunnable : Runnable = object : Runnable {
        override fun run() {

            // Scanning has already been finished or stopped
            if (!scanning.get()) {
                return
            }
            logger.debug("Ticker: $tickCount")
            tickCount++

            val d = deviceList?.getNearestDevice()

            // Despite its name, false here means finish now. With V1 (threshold 50), a nearest
            // device whose getRssi() is 42 ends the scan at once. One at 55 keeps the scan waiting
            // until tickCount reaches 10. With no device at all, the scan waits for globalTimeout.
            val shouldFinishScan = d == null || (d.getRssi() >= pathLossThreshold && tickCount < pathLossMargin)

            if (!shouldFinishScan) {
                logger.debug("We found some devices so we\u2019re connecting to the one which has better path loss: ${d?.getRssi()}")
            } else if (tickCount < globalTimeout) {
                val h = handler
                if (h != null && h != null) {
                    h.postDelayed(this, tickIntervalMs.toLong())
                    return
                } else {
                    return
                }
            } else {
                logger.debug("Global timeout reached, no devices found below any path loss")
                // Clearing the list first makes the report below go out as onSuccess(null).
                deviceList!!.clear()
            }

            logger.debug("Finished Scanning and calling success")

            // d was read before cleanUp clears the list, so it is still passed on; without a
            // listener the scan is only cleaned up.
            scanListener?.let {
                val list2 = deviceList
                if ((list2 != null && list2.getCount() > 0)) {
                    cleanUp()
                    it.onSuccess(d)
                } else {
                    cleanUp()
                    it.onSuccess(null)
                }
                return
            } ?: run {
                cleanUp()
            }
        }
    }


    /**
     * The checks run in order and the first failure throws: missing adapter, disabled adapter,
     * location required but GPS off (the code depends on API level 29), then any exception
     * returned by checkPermissions.
     */
    init {
        adapter = manager?.adapter

        if (adapter == null) {
            throw BleException(403)
        }

        if (!adapter!!.isEnabled()) {
            throw BleException(405)
        }
        if (blePermissionUtils.isLocationRequired() && !LocationChecker.isGpsEnabled(context)) {
            throw if (Build.VERSION.SDK_INT >= 29) BleException(505) else BleException(
                502
            )
        }
        if (blePermissionUtils.isLocationReady()) {
            val m = blePermissionUtils.checkPermissions()
            if (m != null) {
                throw m
            }
        }
        val deviceList2 = deviceList
        if (deviceList2 == null) {
            deviceList = DeviceListAdapter()
        } else {
            deviceList2.clear()
        }
    }

    /**
     * Shared end path for finishing, stopScan and onScanFailure; clearing scanning first makes
     * late ticks and scan results return early.
     */
    private fun cleanUp() {
        this.scanning.set(false)
        stopPlatformScan()
        deviceList?.clear()
        handler?.removeCallbacks(tickRunnable)
    }

    protected fun getAdapter(): BluetoothAdapter? {
        return adapter
    }

    @SuppressLint("MissingPermission")
    fun onDeviceFound(rssi: Int, device: BluetoothDevice, scanRecord: ByteArray) {
        if (scanning.get()) {
            if (rssi < 0) {
                val s = String.format(Locale.US, "New Device: %s @ %d %s", device.getName(), rssi, device.getAddress())
                logger.debug(s)
                val parser = AdvertisementData
                val map = parser.parseScanRecord(scanRecord)


                // Without an entry under key 10, TX power falls back to -8. For example, rssi -60
                // gives a path loss of -8 - (-60) = 52.
                val txPower = if (map.get(10) == null) defaultTxPower else parser.getTxPower(map.get(10)!!)
                // Path loss is the advertised TX power minus the received signal strength
                val pathLoss = txPower - rssi

                if (map.isEmpty()) {
                    logger.debug("Scan Record Empty")
                } else {
                    logger.debug("Scan Record: MAC=" + device.getAddress() + " PathLoss=" + pathLoss + "dBm TxPower=" + (if (map.get(10) == null) "null" else parser.getTxPower(map.get(
                        10)!!) )+ "dBm Rssi=" + rssi + "dBm " + map)
                }

                var isLegacyDevice = false
                var isScanningFilter = false

                // A matching UUID under key 7 marks a legacy device, which is accepted regardless
                // of distance.
                if (map.containsKey(7)) {
                    if (Arrays.equals(LegacyServiceUuid.getBytes(), parser.getUuidBytes(map.get(7)!!))) {
                        logger.debug("Found legacy device")
                        isLegacyDevice = true
                        isScanningFilter = true
                    }
                }

                var isPlaceholder = false
                var proximityPacket : ProximityPacket? = null
                var deviceInfo : DeviceInfo? = null
                // A valid proximity packet under key 255 also makes the device a candidate; its
                // isNear flag marks the device as near-only.
                if (map.containsKey(255)) {
                    proximityPacket = parser.getProximityPacket(map.get(255)!!)
                    if (proximityPacket != null && proximityPacket.isValid()) {
                        isScanningFilter = true
                        deviceInfo = DeviceInfo(device, pathLoss, proximityPacket)
                        logger.debug("New device found: mac=" + device.getAddress() + ", name=" + device.getName() + ", rssi=" + rssi + ", path_loss=" + pathLoss + ", tx_power=" + txPower + ", isDigitalKeyReady: " + deviceInfo.isConnectedSecurely() + ", isNearOnly: " + proximityPacket.isNear())
                        isPlaceholder = proximityPacket.isNear()
                    }
                }

                // Near-only devices are ignored unless they are close enough
                if (!isLegacyDevice && isPlaceholder && pathLoss > pathLossThreshold) {
                    // With V1 (threshold 50), a near-only device at path loss 52 is dropped here;
                    // with threshold 60 it is kept.
                    logger.debug("Near only device detected, ignoring device with path loss $pathLoss dBm")
                } else {
                    // From here on, isLegacyDevice means accepted: it is true for legacy matches
                    // and for valid proximity packets.
                    isLegacyDevice = isScanningFilter
                }

                if (isLegacyDevice) {
                    if (scanning.get()) {
                        deviceInfo = DeviceInfo(device, pathLoss, proximityPacket)
                        // Only devices whose DeviceInfo reports isConnectedSecurely() enter the
                        // list.
                        if (scanning.get() && deviceInfo.isConnectedSecurely()) {
                            deviceList!!.addOrUpdateDevice(deviceInfo)
                            deviceList!!.notifyDataSetChanged()
                            if (pathLoss < strongPathLoss) {
                                logger.debug("\u04ff Found a device with a strong path loss ($pathLoss dBm), connect directly")
                                // Runs a tick at once on the calling thread, so a strong signal
                                // can end the scan before the next timer tick.
                                tickRunnable.run()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the list and the tick count, then schedules the first tick 500 ms out. scanning is
     * set before the platform scan starts, so the first results are not discarded.
     */
    fun startScan(durationMs: Int, callback: SessionCallback) {
        logger.debug("Starting a $durationMs ms scanning with a threshold of $pathLossThreshold dBm")
        scanListener = callback
        deviceList?.clear()
        tickCount = 0
        globalTimeout = durationMs / tickIntervalMs
        val h = Handler(Looper.getMainLooper())

        h.postDelayed(tickRunnable, tickIntervalMs.toLong())
        handler = h
        scanning.set(true)
        startPlatformScan()
    }

    fun stopScan() {
        cleanUp()
    }

    /**
     * Subclasses call this when the platform scan fails; the listener receives BleException(416)
     * after cleanup.
     */
    protected open fun onScanFailure() {
        cleanUp()
        logger.debug("Finished Scanning and calling failure")
        scanListener?.onError(BleException(416))
    }

    abstract fun startPlatformScan()

    abstract fun stopPlatformScan()
}
