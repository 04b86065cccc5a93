package app.ble.stack

import android.bluetooth.BluetoothManager
import android.content.Context
import justin.exception.JustinException
import app.ble.stack.TechnologyVersion

open class BluetoothSessionManager(open val context: Context) {

    private var currentSession: BleScanner2? = null

    /**
     * Creates the permission checker handed to the device scanner
     *
     * @return a new [PermissionChecker]
     */
    open fun createDeviceScanner(): PermissionChecker {
        return PermissionChecker(context)
    }

    /**
     * Stops the current Bluetooth Low Energy scanning (if needed)
     */
    fun cancel() {
        // Does nothing if start() was never called. It only stops the most recently started
        // scanner.
        currentSession?.stopScan()
    }

    /**
     * Initiates the Bluetooth scanning
     *
     * @param technologyVersion technology version being used
     * @param mathSeed          value passed to the scanner when it starts
     * @param callback          the callback informed of found devices and errors
     */
    fun start(
        technologyVersion: TechnologyVersion,
        mathSeed: Int,
        callback: SessionCallback
    ) {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // currentSession is assigned only after startScan returns. If startScan throws, cancel()
        // still targets the previous scanner.
        currentSession?.stopScan()
        val child: BleScanner2 = JustinBleScanner(context, technologyVersion, manager, createDeviceScanner())
        child.startScan(mathSeed, callback)
        currentSession = child
    }

    /**
     * This interface is used to inform on the scanning progress
     */
    interface SessionCallback {
        /**
         * Called when any JustIN Bluetooth device is found.
         *
         * @param justinBluetoothDevice the found device
         */
        fun onSuccess(justinBluetoothDevice: DeviceInfo?)

        /**
         * Called when an error is found
         *
         * @param error the error which caused the scan to stop
         */
        fun onError(error: JustinException)
    }
}
