/*
 * Answers two questions about the environment: whether the app targets API 23 or higher, and
 * whether the GPS location provider is enabled.
 */
package app.ble.stack

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.os.Build

@SuppressLint("ObsoleteSdkInt")
object LocationChecker {
    @JvmStatic
    fun isTargetSdkAtLeast23(context: Context): Boolean {
        return context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M
    }

    @JvmStatic
    val isLocationSupported: Boolean
        get() = true

    /**
     * @return whether gps is enabled; a failing check counts as disabled
     */
    fun isGpsEnabled(context: Context): Boolean {
        if(!isLocationSupported) return true
        // Any Exception thrown by the provider query leaves enabled at false, so callers get false
        // and never see the exception.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var enabled = false
        try {
            enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch(ex: Exception) {
            // treated as disabled
        }
        return enabled
    }
}
