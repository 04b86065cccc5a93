/*
 * Serves Flutter's alfred method-channel calls from one shared manager built by getInstance. Most
 * entry points first pass through initAndRegisterSdk, which inits the SDK and signs in with
 * ALLY_NAME and the ally token unless isInitialized is already set, then hand on to a callback
 * object that does the work. Lock work goes through alfredLockManager and bridge work through
 * alfredBridgeBinder. Requests whose answer comes back later park their Flutter result in a field
 * until then, and cleanCallbacks drops those. Failures along the way are often both recorded with
 * sendCrashlyticsRecord and answered as an error code, message and details.
 */
package com.example.flutterapp.alfred

import android.content.Context
import com.elrifen.library.AlfredDeviceBinder
import com.elrifen.library.AlfredLibrary
import com.elrifen.library.AlfredNetManager
import com.elrifen.library.IBridgeBinder
import com.elrifen.library.ILockManager
import com.elrifen.library.INetCallback
import com.elrifen.library.base.AlfredCallback
import com.elrifen.library.model.AlfredBleDevice
import com.elrifen.library.model.AlfredDevices
import com.elrifen.library.model.AlfredError
import com.elrifen.library.model.AlfredHotspot
import com.elrifen.library.model.AlfredLock
import com.elrifen.library.model.AlfredLockCode
import com.elrifen.library.model.AlfredLockInfo
import com.elrifen.library.model.DeviceType
import com.example.flutterapp.alfred.model.AlfredErrorCode
import com.example.flutterapp.alfred.model.AlfredErrorDetails
import com.example.flutterapp.alfred.model.AlfredLockData
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import io.flutter.plugin.common.MethodChannel

/**
 * One manager for the alfred channel. Each public method starts a chain of the callbacks in this
 * package, and the last link of the chain answers the given result once.
 */
class AlfredManager internal constructor(context: Context) : IAlfredManager {

    // AlfredLibrary.init accepts only the Application, and a singleton must not hold an Activity.
    val context: Context = context.applicationContext
    val gson = Gson()

    /**
     * While null, the lock commands below are skipped and the callbacks passed to them are not
     * called.
     */
    var alfredLockManager: ILockManager? = null
    var alfredLockConnectedData: AlfredLockData? = null
    /**
     * Dropped by unbindDevice before it unbinds.
     */
    var onDisconnectCallback: (() -> Unit)? = null
    /**
     * Set back to false by setAllyToken when the token changes; while true, initAndRegisterSdk
     * calls its callback with null at once.
     */
    var isInitialized = false

    var alfredBridgeBinder: IBridgeBinder? = null
    /**
     * Flutter results and a token handler waiting for a later bridge reply; cleanCallbacks clears
     * all four.
     */
    var connectResult: MethodChannel.Result? = null
    var addWifiConfigResult: MethodChannel.Result? = null
    var requestWifiListResult: MethodChannel.Result? = null
    /**
     * Searched by connectToTheHotspot by index and ssid; null matches nothing.
     */
    var alfredHotspots: List<AlfredHotspot>? = null
    var accessTokenCallback: ((Boolean) -> Unit)? = null

    private var allyToken = ""

    companion object {
        /** Account name this app signs in with; the ally token from Flutter is its secret. */
        const val ALLY_NAME = "flutterapp"

        @Volatile
        private var instance: AlfredManager? = null

        @JvmStatic
        fun getInstance(context: Context): AlfredManager =
            instance ?: synchronized(this) {
                // Checked again under the lock so two threads can't build two managers; the first
                // caller's context is the only one used.
                instance ?: AlfredManagerCreator(context).also { instance = it }
            }
    }

    fun setAllyToken(token: String) {
        // A new token needs a new sign-in.
        if (token != allyToken) isInitialized = false
        allyToken = token
    }

    fun startScan(result: MethodChannel.Result) {
        // initAndRegisterSdk calls the handler with null at once when already signed in, otherwise
        // after init through InitAndRegisterSdkCallback.
        initAndRegisterSdk(StartScanHandler(result, this))
    }

    override fun connectBridge(bridgeName: String, result: MethodChannel.Result) {
        // Setup failures are answered here with their own code, message and details; on success
        // the access token is fetched before anything else.
        initAndRegisterSdk(InitSdkBridgeCallback({ details ->
            if (details != null) {
                result.error(details.code, details.message, details.details)
            } else {
                // The bridge is given the cloud's access token with its Wi-Fi config, so it is
                // fetched now, while the phone is still on the internet and not on the bridge AP.
                accessTokenCallback = { ok ->
                    accessTokenCallback = null
                    if (ok) ConnectBridgeCallback(this, result, bridgeName)(true)
                    else result.error(AlfredErrorCode.CONNECT_BRIDGE_FAILED, "REQUEST_ACCESS_TOKEN", null)
                }
                // The handler set above clears itself on its first call, so a second call finds it
                // null; true hands on to ConnectBridgeCallback with bridgeName, false answers
                // CONNECT_BRIDGE_FAILED.
                alfredBridgeBinder?.requestAccessToken()
            }
        }, this))
    }

    override fun registerLock(
        device: String, rootPin: String, suitePin: String, language: String?,
        masterPinIndex: Int, volume: Int?, result: MethodChannel.Result
    ) {
        initAndRegisterSdk(
            AlfredManagerRegisterLockDeviceCallback(
                result, this, device, rootPin, suitePin, language, masterPinIndex, volume
            )
        )
    }

    override fun pairLockToBridge(bridgeId: String, lockId: String, result: MethodChannel.Result) {
        initAndRegisterSdk(AlfredManagerPairLockBridgeCallback(result, bridgeId, lockId, this))
    }

    override fun unpairLockFromBridge(bridgeId: String, lockId: String, result: MethodChannel.Result) {
        initAndRegisterSdk(UnpairLockHandler(result, bridgeId, lockId, this))
    }

    override fun listAvailableNetworks(result: MethodChannel.Result) {
        // Works only on an existing bridge link, without SDK init; the local keeps the null check
        // and the request on the same binder.
        val binder = alfredBridgeBinder
        if (binder == null) {
            result.error(
                AlfredErrorCode.REQUEST_WIFI_LIST_FAILED,
                AlfredError.CONNECTION_NOT_CREATED.name,
                AlfredError.CONNECTION_NOT_CREATED.toDescription()
            )
            return
        }
        // Stored before the request, so a reply that comes back at once already finds it.
        requestWifiListResult = result
        binder.requestWifiList()
    }

    override fun addWifiConfig(index: Int, ssid: String, password: String, result: MethodChannel.Result) {
        initAndRegisterSdk(AddWifiConfigCallback(result, this, index, ssid, password))
    }

    override fun setNewInSuiteDoorMasterPin(
        lockId: String, newPin: String, masterPinIndex: Int, result: MethodChannel.Result
    ) {
        accessLock(lockId, SetNewInSuiteDoorMasterPinHandler(result, this, masterPinIndex, newPin))
    }

    override fun operateLock(lockId: String, result: MethodChannel.Result) {
        initAndRegisterSdk(AlfredManagerOperateLockCallback(result, this, lockId))
    }

    override fun deleteLock(lockId: String, result: MethodChannel.Result) {
        initAndRegisterSdk(DeleteLockCallback(result, this, lockId))
    }

    override fun addPinCode(pinCode: String, deviceId: String, result: MethodChannel.Result) {
        accessLock(deviceId, AddPinCodeDetailsCallback(result, this, pinCode, deviceId))
    }

    fun disconnect() {
        // The binder goes first: BridgeListener reconnects after a drop while one is set.
        val binder = alfredBridgeBinder
        alfredBridgeBinder = null
        binder?.disconnect()
        alfredLockManager?.disconnect()
    }

    /**
     * Drops only the pending results and the token handler; the lock manager, bridge binder and
     * hotspot list stay.
     */
    fun cleanCallbacks() {
        connectResult = null
        addWifiConfigResult = null
        requestWifiListResult = null
        accessTokenCallback = null
    }

    private fun initSDK(callback: (AlfredErrorDetails?) -> Unit) {
        AlfredLibrary.init(context, AlfredManagerInitSdkCallback(callback, this))
    }

    private fun initAndRegisterSdk(callback: (AlfredErrorDetails?) -> Unit) {
        if (isInitialized) callback(null) else initSDK(InitAndRegisterSdkCallback(callback, this))
    }

    fun registerSdk(callback: (AlfredErrorDetails?) -> Unit) {
        // Uses the token currently stored; a changed token has already reset isInitialized, so the
        // next entry point goes through init again.
        AlfredLibrary.signIn(ALLY_NAME, allyToken, AlfredManagerRegisterSdkCallback(callback, this))
    }

    fun accessLock(deviceId: String, callback: (AlfredErrorDetails?) -> Unit) {
        // One wrapper serves the init-error path and the success path; a failed device query skips
        // it and answers callback directly, so error code 7 with text "timeout" gives
        // AlfredErrorDetails("QUERY_DEVICES_FAILED", "7", "timeout").
        val accessLockCallback = AccessLockCallback(callback, this, deviceId)
        initAndRegisterSdk { error ->
            if (error != null) {
                accessLockCallback(error)
                return@initAndRegisterSdk
            }
            // buildLock looks the lock up in the SDK's device list, which is held in memory only.
            AlfredNetManager.post().queryDevices(object : INetCallback<AlfredDevices?> {
                override fun onError(i: Int, s: String?) {
                    sendCrashlyticsRecord(AlfredErrorCode.ACCESS_LOCK_FAILED, extra = "errorCode: $i - errorString: $s")
                    callback(AlfredErrorDetails("QUERY_DEVICES_FAILED", i.toString(), s))
                }

                override fun onSuccess(devices: AlfredDevices?) {
                    try {
                        // Anything thrown inside the wrapper is answered as ACCESS_LOCK_FAILED
                        // with the exception's message, and the exception goes to Crashlytics as
                        // details, so its own stack trace is recorded.
                        accessLockCallback(null)
                    } catch (e: Exception) {
                        // An id the SDK doesn't know is thrown by buildLock, not reported.
                        sendCrashlyticsRecord(AlfredErrorCode.ACCESS_LOCK_FAILED, lock = "deviceId: $deviceId", details = e)
                        callback(AlfredErrorDetails(AlfredErrorCode.ACCESS_LOCK_FAILED, e.message, null))
                    }
                }
            })
        }
    }

    fun accessAndConfigureLock(
        device: AlfredBleDevice, rootPin: String, managerPin: String, skipRootPin: Boolean,
        language: String?, masterPinIndex: Int, volume: Int?, result: MethodChannel.Result
    ) {
        accessLock(
            device.deviceID,
            AccessAndConfigureLockCallback(
                result, skipRootPin, this, rootPin, masterPinIndex, managerPin, volume, language
            )
        )
    }

    fun buildAndRegisterLock(
        context: Context, device: AlfredBleDevice, pin: String, callback: (AlfredErrorDetails?) -> Unit
    ) {
        // register(pin) is called on the built lock at once; the listener holds callback and
        // device for its outcome.
        AlfredDeviceBinder.buildLock(context, device, AlfredDeviceBinderListener(callback, this, device))
            .register(pin)
    }

    /**
     * Does nothing without a lock manager; otherwise the new root PIN goes out as the
     * MASTER_PIN_CODE config.
     */
    fun changeRootPin(rootPin: String, callback: (AlfredError?) -> Unit) {
        // A lock registered by this app has the registration PIN as its root PIN.
        alfredLockManager?.setConfig(
            ChangeRootPinCallback(callback, rootPin, this),
            AlfredLock.RequestConfig.MASTER_PIN_CODE, "12345678", rootPin
        )
    }

    fun changeVolume(volume: Int?, callback: (AlfredError?) -> Unit) {
        // A null volume sends nothing and calls back with no error at once, so a chain goes on
        // unchanged; changeLanguage treats a null language the same way.
        if (volume == null) {
            callback(null)
            return
        }
        // The int is mapped to a Voice level by Voice.valueFrom before it goes out.
        alfredLockManager?.setConfig(
            ChangeVolumeCallback(callback, this),
            AlfredLock.RequestConfig.VOICE, AlfredLockInfo.Voice.valueFrom(volume)
        )
    }

    fun changeLanguage(language: String?, callback: (AlfredError?) -> Unit) {
        if (language == null) {
            callback(null)
            return
        }
        alfredLockManager?.setConfig(
            ChangeLanguageCallback(callback, this, language),
            AlfredLock.RequestConfig.LANGUAGE, AlfredLockInfo.Language.valueFrom(language)
        )
    }

    /**
     * Deletes every keypad PIN but the one at masterPinIndex, then that one if there is one, then
     * sets pin there.
     */
    fun deleteCustomPinsAndSetMaster(masterPinIndex: Int, pin: String, callback: (AlfredErrorDetails?) -> Unit) {
        alfredLockManager?.getLockCodes(object : AlfredCallback<AlfredLock, AlfredError> {
            override fun onSucc(lock: AlfredLock?) {
                // Only keypad codes count, in ascending index order, split into the one at
                // masterPinIndex and the rest: indexes 3, 1 and 0 with masterPinIndex 1 give
                // masters [1] and codes [0, 3]. A null lock gives two empty lists.
                val (masters, codes) = lock?.keys.orEmpty()
                    .filter { it.codeType == AlfredLock.CodeType.KEYPAD }
                    .sortedBy { it.codeIndex }
                    .partition { it.codeIndex == masterPinIndex }
                // In that example, deleting 0 and 3 goes on to delete index 1 and then add pin
                // there; with no code at masterPinIndex the last delete is skipped and pin is
                // added straight after.
                val addSuitePin = AddSuitePinAction(this@AlfredManager, masterPinIndex, pin, callback)
                // The lock refuses to delete a PIN it doesn't hold.
                deleteCustomPins(
                    codes, 0,
                    if (masters.isEmpty()) addSuitePin
                    else DeleteSuitePinAction(this@AlfredManager, masterPinIndex, callback, addSuitePin)
                )
            }

            override fun onFail(error: AlfredError?) {
                sendCrashlyticsRecord(AlfredErrorCode.DELETE_SUITE_PIN_FAILED, error = error)
                callback(AlfredErrorDetails(AlfredErrorCode.DELETE_SUITE_PIN_FAILED, error?.name, error?.toDescription()))
            }
        }, AlfredLock.CodeType.KEYPAD)
    }

    /** Deletes the first of codes whose code index is index or above; the callback goes on. */
    fun deleteCustomPins(codes: List<AlfredLockCode>, index: Int, onFinish: () -> Unit) {
        // codes must be sorted by index, as the first match wins: with codes [0, 3], index 0 picks
        // 0, index 1 picks 3, and index 4 finds none and calls onFinish.
        val next = codes.firstOrNull { it.codeIndex >= index }
        if (next == null) onFinish() else deleteSuitePin(next.codeIndex, DeleteCustomPinsCallback(next, this, codes, onFinish))
    }

    fun deleteSuitePin(masterPinIndex: Int, callback: (AlfredError?) -> Unit) {
        alfredLockManager?.deleteLockCode(
            DeleteSuitePinCallback(callback, this), AlfredLock.CodeType.KEYPAD, masterPinIndex
        )
    }

    /**
     * Adds pin as a keypad code at masterPinIndex; like deleteSuitePin, nothing is sent without a
     * lock manager.
     */
    fun addSuitePin(masterPinIndex: Int, pin: String, callback: (AlfredError?) -> Unit) {
        alfredLockManager?.addLockCode(
            AddSuitePinCallback(callback, this), AlfredLock.CodeType.KEYPAD, masterPinIndex, pin
        )
    }

    fun connectToTheHotspot(index: Int, ssid: String, result: MethodChannel.Result, password: String) {
        // Flutter sends back the index and ssid of a network from listAvailableNetworks.
        val hotspot = alfredHotspots?.find { it.index == index && it.ssid == ssid }
        if (hotspot == null) {
            sendCrashlyticsRecord(AlfredErrorCode.FOUND_HOTSPOT_FAILED, extra = "index: $index - ssid: $ssid")
            result.error(AlfredErrorCode.FOUND_HOTSPOT_FAILED, ssid, "index $index")
            return
        }
        val binder = alfredBridgeBinder
        if (binder == null) {
            result.error(
                AlfredErrorCode.ADD_WIFI_TO_BRIDGE_FAILED,
                AlfredError.CONNECTION_NOT_CREATED.name,
                AlfredError.CONNECTION_NOT_CREATED.toDescription()
            )
            return
        }
        // Stored before the request, for the same reason as requestWifiListResult.
        addWifiConfigResult = result
        binder.requestWifiConfig(hotspot, password)
    }

    fun unbindDevice(deviceId: String, result: MethodChannel.Result) {
        // Cleared first, so that a later disconnect can't unbind and answer again.
        onDisconnectCallback = null
        // The type is always DOOR_LOCK; success answers Flutter with null and failure with the
        // error code as text and the error string.
        AlfredNetManager.post().unbindDevice(deviceId, DeviceType.DOOR_LOCK, object : INetCallback<Void> {
            override fun onSuccess(v: Void?) {
                result.success(null)
            }

            override fun onError(errorCode: Int, errorString: String?) {
                sendCrashlyticsRecord(
                    AlfredErrorCode.UNBIND_LOCK_FAILED,
                    extra = "errorCode: $errorCode - errorString: $errorString"
                )
                result.error(AlfredErrorCode.UNBIND_LOCK_FAILED, errorCode.toString(), errorString)
            }
        })
    }

    /**
     * Records a failure in Crashlytics: each given value as a custom key, then one exception named
     * by the failure's type.
     */
    fun sendCrashlyticsRecord(
        crashlyticsType: String? = null,
        message: String? = null,
        error: AlfredError? = null,
        errorDetails: AlfredErrorDetails? = null,
        lock: Any? = null,
        extra: String? = null,
        log: Any? = null,
        details: Any? = null,
        exceptionType: String? = null,
        alfredError: AlfredError? = null,
    ) {
        // Type is the first of crashlyticsType, exceptionType and message that is set: with only
        // message "x", type is "x".
        val type = crashlyticsType ?: exceptionType ?: message
        val crashlytics = FirebaseCrashlytics.getInstance()
        // Null values set no key; errorDetails goes in as JSON, every other value through
        // toString.
        mapOf(
            "type" to type, "message" to message, "error" to error, "alfredError" to alfredError,
            "errorDetails" to errorDetails?.let { gson.toJson(it) }, "lock" to lock,
            "extra" to extra, "log" to log, "details" to details
        ).forEach { (key, value) -> if (value != null) crashlytics.setCustomKey(key, value.toString()) }
        // A Throwable in details is recorded itself, keeping its stack trace; otherwise a new
        // Exception whose message is type stands for the failure.
        crashlytics.recordException(details as? Throwable ?: Exception(type))
    }
}
