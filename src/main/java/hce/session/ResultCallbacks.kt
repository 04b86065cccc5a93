package hce.session

import justin.exception.JustinException
import justin.request.KeyRequest
import justin.result.HexDataException
import justin.result.JustinResult

/** The app's callbacks for the outcome of an HCE session. */
interface ResultCallbacks<T> {
    fun onResult(justinResult: JustinResult)
    fun onError(ex: JustinException)
}

/** ResultCallbacks that also hear of a key the session updated. */
interface ResultCallbacksWithDigitalKeyUpdated<T> : ResultCallbacks<T> {
    fun onDigitalKeyUpdated(newDigitalKey: HexDataException, digitalKeyRetrieveParams: KeyRequest)
}
