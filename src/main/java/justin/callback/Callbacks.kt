package justin.callback

import justin.exception.JustinException
import justin.request.KeyRequest
import justin.result.HexDataException
import justin.result.JustinResult

/** Supplies the digital key for the lock found. */
fun interface KeyCallback {
    fun getDigitalKey(params: KeyRequest): HexDataException?
}

/** Hears the failure of an unlock. */
interface UnlockCallbacks {
    fun onError(exception: JustinException)
}

/** Hears the result of an unlock, when the callbacks object also implements it. */
interface OpResultCallbacks {
    fun onSuccess(result: JustinResult)
}

/** Hears that a lock was found, when the callbacks object also implements it. */
interface DeviceFoundCallbacks {
    fun onDeviceFound()
}
