/*
 * Abstract base that publishes its most recently constructed instance through the companion
 * object, so static callers can reach that instance's callbacks. The init block stores each new
 * instance, replacing the previous one. The instance's resultListener relays results, errors and
 * digital-key updates to its resultCallbacks, and drops them while none are set. retrieveListener
 * forwards key requests to digitalKeyRetriever.
 */
package hce.session

import app.ble.stack.DigitalKeyTags
import app.ble.stack.EventCallback
import app.ble.stack.KeyRetriever
import app.ble.stack.ResultListener
import justin.exception.JustinException
import justin.logging.LoggerFactory
import justin.request.KeyRequest
import justin.result.HexDataException
import justin.result.JustinResult

typealias DigitalKeyRetriever = KeyRetriever

abstract class JustinHceManager {

    companion object {
        @Volatile
        protected var instance: JustinHceManager? = null
            private set
        /**
         * These getters read private fields of the current instance and give null when no instance
         * has been constructed.
         */
        val retrieveCallback: KeyRetriever?
            get() = instance?.retrieveCallback
        val eventCallback: EventCallback?
            get() = instance?.eventCallback

        private var initialized = false
        fun isInitialized(): Boolean {
            return initialized
        }

        /**
         * enabled starts true, while initialized and secureMode start false. In this file they are
         * only read through their getters.
         */
        private var enabled = true
        fun isEnabled(): Boolean {
            return enabled
        }

        private val log = LoggerFactory.getLogger(JustinHceManager::class.java)

        private var secureMode = false
        fun isSecureMode(): Boolean {
            return secureMode
        }

        /** The listener of the current instance, which relays to its result callbacks. */
        fun getCallback(): ResultListener? = instance?.resultListener
    }

    private val retrieveListener = object : KeyRetriever {
        override fun retrieve(digitalKeyRetrieveParams: KeyRequest): HexDataException? {
            // digitalKeyRetriever must be set before any retrieve call; otherwise the !! throws
            // NullPointerException.
            return digitalKeyRetriever!!.retrieve(digitalKeyRetrieveParams)
        }
    }
    private var digitalKeyRetriever: DigitalKeyRetriever? = null

    private var retrieveCallback: KeyRetriever? = null

    private var eventCallback: EventCallback? = null

    private val resultListener: ResultListener = object :
        ResultListener {
        override fun onResult(justinResult: JustinResult) {
            resultCallbacks?.onResult(justinResult)
        }

        override fun onError(ex: JustinException) {
            resultCallbacks?.onError(ex)
        }

        override fun onDigitalKeyUpdated(
            newDigitalKey: HexDataException, digitalKeyRetrieveParams: KeyRequest
        ) {

            // Key updates reach resultCallbacks only when it is a
            // ResultCallbacksWithDigitalKeyUpdated, and removeKnownTags runs on the new key before
            // it is handed on.
            resultCallbacks?.let {
                if (it is ResultCallbacksWithDigitalKeyUpdated<*>) {
                    DigitalKeyTags.instance.removeKnownTags(newDigitalKey)
                    it.onDigitalKeyUpdated(newDigitalKey, digitalKeyRetrieveParams)
                }
            }
        }
    }
    private var resultCallbacks: ResultCallbacks<*>? = null

    init {
        instance = this
    }
}
