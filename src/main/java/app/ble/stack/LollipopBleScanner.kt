/*
 * Supplies BleScanner2's platform scan hooks using the Android LE scanner. One ScanCallback built
 * in init turns single and batched results into onDeviceFound calls, and turns scan failures into
 * onScanFailure. Start and stop both use getScanCallback, so the scanner can match the two calls.
 */
package app.ble.stack

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import justin.logging.Logger
import justin.logging.LoggerFactory
import app.ble.stack.TechnologyVersion

@SuppressLint("MissingPermission")
open class LollipopBleScanner(context: Context, technologyVersion: TechnologyVersion, bluetoothManager: BluetoothManager, blePermissionUtils: PermissionChecker) :
    BleScanner2(context, technologyVersion, bluetoothManager, blePermissionUtils) {
    private val scanCallback: ScanCallback

    private val logger2 : Logger  = LoggerFactory.getLogger(LollipopBleScanner::class.java)

    init {
        this.scanCallback = object : ScanCallback() {

            // Results that lack a scan record or raw bytes are dropped without notice.
            private fun handleResult(result: ScanResult) {
                val rssiWhileScan = result.rssi
                val device = result.device
                val scanRecord = result.scanRecord

                if (scanRecord != null && scanRecord.bytes != null) {
                    val rawBytes = scanRecord.bytes
                    onDeviceFound(rssiWhileScan, device, rawBytes!!)
                }
            }
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                for(result in results) {
                    handleResult(result)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                logger2.error("Scan failed with error code: $errorCode")
                onScanFailure()
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                super.onScanResult(callbackType, result)
                handleResult(result)
            }
        }
    }

    override fun startPlatformScan() {
        // With no adapter or LE scanner, nothing starts, yet BleScanner2's ticker still runs and
        // ends the scan at its timeout with onSuccess(null).
        val le = getAdapter()?.getBluetoothLeScanner()
        val settings = ScanSettings.Builder().setScanMode(2).build()
        // An empty filter list lets every advertisement through, so all filtering happens in
        // onDeviceFound.
        val filters = ArrayList<ScanFilter>()
        logger2.debug("Starting post Lollipop scanning...")
        le?.startScan(filters, settings, getScanCallback())
    }

    override fun stopPlatformScan() {
        logger2.debug("====== STOPPING Bluetooth Low Energy SCANNING ======")
        getAdapter()?.getBluetoothLeScanner()?.stopScan(getScanCallback())
    }

    /**
     * An override must return the same object on every call, or stopScan cannot stop the scan that
     * was started.
     */
    open fun getScanCallback(): ScanCallback {
        return scanCallback
    }
}
