/*
 * Hosts the Flutter UI and connects four method channels to native code: one toggles the window's
 * secure flag, one checks the system write-settings permission, one forwards lock and bridge
 * operations to the AlfredManager singleton, and one runs unlocks through JustinSdk.
 * configureFlutterEngine is where every channel is created and given its handler. Each handler
 * matches the method name, reads named arguments, and replies with an error when a required one is
 * missing. Unknown methods get notImplemented. Calls that hand `result` to the manager or SDK
 * leave the reply to them, so it can arrive later.
 */
package com.example.flutterapp

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import com.example.flutterapp.alfred.AlfredManager
import com.google.gson.Gson
import unlock.JustinSdk
import unlock.UnlockCallback
import unlock.UnlockError
import unlock.UnlockResult
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.util.ArrayList

class MainActivity : FlutterActivity() {

    /**
     * These names must match the Dart side exactly. Each one gets its own MethodChannel and
     * handler in configureFlutterEngine.
     */
    private val ALFRED_CHANNEL = "com.onevalet.oneconnect/alfred"
    private val SALTO_CHANNEL = "com.onevalet.oneconnect/salto"
    private val PERMISSION_CHANNEL = "com.onevalet.oneconnect/permission"
    private val SECURITY_CHANNEL = "com.onevalet.oneconnect/security"

    /**
     * Reports the permission state at call time. When it is missing, this opens the settings
     * screen and returns false at once, so Dart learns of a later grant only by asking again.
     */
    private fun ensureWriteSettingsPermission(): Boolean {
        return if (!Settings.System.canWrite(this)) {
            openWriteSettings()
            false
        } else {
            true
        }
    }

    private fun setupSecurityChannel(flutterEngine: FlutterEngine) {
        val securityChannel =
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                SECURITY_CHANNEL
            )

        // Only "securityFlag" is handled. Any other method name gets notImplemented.
        securityChannel.setMethodCallHandler { call, result ->
            if (call.method == "securityFlag") {
                // A missing argument counts as false, so the secure flag is cleared.
                val securityFlagEnabled = call.argument<Boolean>("securityFlagEnabled")
                    ?: false

                if (securityFlagEnabled) {
                    // FLAG_SECURE keeps the window contents out of screenshots and off non-secure
                    // displays until it is cleared.
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
                result.success(null)
            } else {
                result.notImplemented()
            }

        }
    }

    private fun openWriteSettings() {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        // The "package:" URI opens the settings entry for this app itself rather than a general
        // list.
        intent.data = Uri.parse("package:" + this.packageName)
        startActivity(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Registers the plugins listed in the generated registrant on this engine, before the
        // custom channels below are set up.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        setupSecurityChannel(flutterEngine)
        val permissionChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PERMISSION_CHANNEL)
        permissionChannel.setMethodCallHandler { call, result ->
            if (call.method == "checkSystemWritePermission") {
                result.success(ensureWriteSettingsPermission())
                // The early return stops notImplemented from also being sent, because a second
                // reply on the same result is an error.
                return@setMethodCallHandler
            }
            result.notImplemented()
        }

        val alfredChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, ALFRED_CHANNEL)
        // Each branch fetches AlfredManager.getInstance(context). Branches that pass `result`
        // leave the reply to the manager; the others reply success here straight after the call.
        alfredChannel.setMethodCallHandler { call, result ->
            when(call.method) {
                "startScan" -> {
                    AlfredManager.getInstance(context).startScan(result)
                }
                "setAllyToken" -> {
                    val token = call.argument<String>("allyToken")
                    // A null token is stored as an empty string, and success is returned without
                    // checking it.
                    AlfredManager.getInstance(context).setAllyToken(token ?: "")
                    result.success(null)
                }
                "connectBridge" -> {
                    val bridgeId = call.argument<String>("bridgeId")
                    if(bridgeId != null) {
                        AlfredManager.getInstance(context).connectBridge(bridgeId, result)
                    } else {
                        // This text is sent as the error code, with a null message and null
                        // details. The other branches follow the same pattern.
                        result.error("bridgeId is null", null, null)
                    }
                }"registerLock" -> {
                val bleDevice = call.argument<String>("device")
                val rootPin = call.argument<String>("rootPin")
                val suitePin = call.argument<String>("suitePin")
                val language = call.argument<String>("language")
                val masterPinIndex = call.argument<Int>("masterPinIndex")
                val volume = call.argument<Int?>("volume")
                // language and volume may be null and are passed through as they are; the other
                // four arguments are required.
                if(bleDevice != null && rootPin != null && suitePin != null && masterPinIndex != null) {
                    AlfredManager.getInstance(context).registerLock(bleDevice, rootPin, suitePin, language, masterPinIndex, volume , result)
                } else {
                    result.error("bleDevice or rootPin or suitePin is null", null, null)
                }
            }
                "pairBridgeToLock" -> {
                    val bridgeId = call.argument<String>("bridgeId")
                    val lockId = call.argument<String>("lockId")
                    if(bridgeId != null && lockId != null) {
                        AlfredManager.getInstance(context).pairLockToBridge(bridgeId, lockId, result)
                    } else {
                        result.error("bridgeId or lockId is null", null, null)
                    }
                }
                "unpairLockFromBridge" -> {
                    val bridgeId = call.argument<String>("bridgeId")
                    val lockId = call.argument<String>("lockId")
                    if(bridgeId != null && lockId != null) {
                        AlfredManager.getInstance(context).unpairLockFromBridge(bridgeId, lockId, result)
                    } else {
                        result.error("bridgeId or lockId is null", null, null)
                    }
                }
                "listAvailableNetworks" -> {
                    AlfredManager.getInstance(context).listAvailableNetworks(result)
                }
                "addWifiConfig" -> {
                    // networkIndex arrives as a string and is parsed with toInt. When it is
                    // absent, index stays null and the call takes the error branch.
                    val index = call.argument<String>("networkIndex")?.toInt()
                    val ssid = call.argument<String>("ssid")
                    val password = call.argument<String>("password")
                    if(index != null && ssid != null && password != null) {
                        AlfredManager.getInstance(context).addWifiConfig(index, ssid, password, result)
                    } else {
                        result.error("index, ssid or password is null", null, null)
                    }
                }
                "setNewInSuiteDoorMasterPin" -> {
                    val lockId = call.argument<String>("lockId")
                    val newInSuiteDoorMasterPin = call.argument<String>("newInSuiteDoorMasterPin")
                    val masterPinIndex = call.argument<Int>("masterPinIndex")
                    if(lockId != null && newInSuiteDoorMasterPin != null && masterPinIndex != null) {
                        AlfredManager.getInstance(context).setNewInSuiteDoorMasterPin(lockId, newInSuiteDoorMasterPin, masterPinIndex, result)
                    } else {
                        result.error("lockId or new master pin is null", null, null)
                    }
                }
                "operateLock" -> {
                    // operateLock and deleteLock take a positional argument list rather than a
                    // map. The lock id is its first element.
                    val lockId = (call.arguments as ArrayList<String>).first()
                    AlfredManager.getInstance(context).operateLock(lockId, result)
                }
                "deleteLock" -> {
                    val lockId = (call.arguments as ArrayList<String>).first()
                    AlfredManager.getInstance(context).deleteLock(lockId, result)
                }
                "disconnect" -> {
                    AlfredManager.getInstance(context).disconnect()
                    result.success(null)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        val saltoChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SALTO_CHANNEL)
        // JustinSdk is used as a singleton. initSDK and stopSDK reply success as soon as the SDK
        // call returns, while unlock replies from its callback.
        saltoChannel.setMethodCallHandler { call, result ->
            when(call.method) {
                "initSDK" -> {
                    JustinSdk.getInstance().init(context)
                    result.success(null)
                }
                "unlock" -> {
                    val hashKey = call.argument<String>("hashKey")
                    if(hashKey != null) {
                        // init runs again before every unlock, so unlock does not depend on an
                        // earlier initSDK call.
                        JustinSdk.getInstance().init(context)
                        JustinSdk.getInstance().unlock(hashKey, object : UnlockCallback {
                            override fun onShowLoading() {
                                // The loading event is only logged; nothing is sent to Dart.
                                Log.d("MainActivity", "showLoading ")
                            }

                            override fun onSuccess(unlockResult: UnlockResult?) {
                                // Gson turns the result into a JSON string for Dart. A null result
                                // becomes the text "null".
                                result.success(Gson().toJson(unlockResult))
                            }

                            override fun onFailure(error: UnlockError) {
                                Log.d("MainActivity", "onFailure $error")
                                // The SDK's errorCode becomes the channel error code, with no
                                // message or details.
                                result.error(error.errorCode, null, null)
                            }
                        })
                    } else {
                        result.error("hashKey is null", null, null)
                    }
                }
                "stopSDK" -> {
                    JustinSdk.getInstance().stop()
                    result.success(null)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
    }
}
