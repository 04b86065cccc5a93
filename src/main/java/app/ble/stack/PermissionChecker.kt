/*
 * Finds the first Android runtime permission that BLE use still lacks. It returns a BleException
 * carrying a numeric code, or null when nothing is missing. checkPermissions checks location first
 * and then Bluetooth, and it stops at the first failure. Every check is skipped when
 * isLocationReady is false.
 */
package app.ble.stack

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.ble.stack.BleException

open class PermissionChecker(private val context: Context) {

    open fun isLocationRequired(): Boolean {
        // Location is required only when it is ready and the device runs below Android 12 (S).
        return if (isLocationReady()) Build.VERSION.SDK_INT < Build.VERSION_CODES.S else false
    }

    open fun isLocationReady(): Boolean {
        return LocationChecker.isTargetSdkAtLeast23(context) && LocationChecker.isLocationSupported
    }

    open fun checkPermissions(): BleException? {
        // For example, on API 30 with fine location granted but BLUETOOTH missing, the location
        // check returns null and the Bluetooth check gives 404.
        return if (isLocationReady()) {
            checkLocationPermission() ?: checkBluetoothPermission()
        } else {
            null
        }
    }

    private fun checkLocationPermission(): BleException? {
        return if (!isLocationRequired()) {
            null
        } else {
            // Below Q, coarse location is enough and its absence gives 501. From Q on, fine
            // location is needed and its absence gives 504.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
                ) {
                    BleException(501)
                } else {
                    null
                }
            } else if (context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
            ) {
                BleException(504)
            } else {
                null
            }
        }
    }

    open fun checkBluetoothPermission(): BleException? {
        // From S on, scan is checked before connect, giving 506 or 507. Older versions need both
        // BLUETOOTH and BLUETOOTH_ADMIN, and either one missing gives 404.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkCallingOrSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED
            ) {
                BleException(506)
            } else if (context.checkCallingOrSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED
            ) {
                BleException(507)
            } else {
                null
            }
        } else if (context.checkCallingOrSelfPermission("android.permission.BLUETOOTH") != PackageManager.PERMISSION_GRANTED
            || context.checkCallingOrSelfPermission("android.permission.BLUETOOTH_ADMIN") != PackageManager.PERMISSION_GRANTED
        ) {
            BleException(404)
        } else {
            null
        }
    }
}
