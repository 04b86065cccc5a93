/*
 * Keeps one process-wide start time; getElapsedSeconds reports the seconds since start() with two
 * decimals in the default locale, or zero before start() is called.
 */
package app.ble.stack

object ElapsedTimer {
    private var startTime : Long? = null

    fun getElapsedSeconds(): String {
        return java.lang.String.format("%.2f", (if (startTime == null) 0L else System.currentTimeMillis() - startTime!!) / 1000.0)
    }

    fun start() {
        startTime = System.currentTimeMillis()
    }

}
