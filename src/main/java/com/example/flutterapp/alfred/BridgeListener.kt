package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.business.wifidev.IAPDeviceBinder
import com.elrifen.library.model.AlfredBinderDevice
import com.elrifen.library.model.AlfredError
import com.elrifen.library.model.AlfredWifiList
import com.elrifen.library.model.RequestCommand
import com.google.firebase.crashlytics.FirebaseCrashlytics

class BridgeListener(private val manager: AlfredManager) : IAPDeviceBinder.IListener {
    override fun onConnectSuccess(ssid: String?) {
        Log.d(TAG, "onConnectSuccess $ssid")
        FirebaseCrashlytics.getInstance().log("onConnectSuccess $ssid")
        // Answers the Flutter call waiting on connect, then drops it so a later event cannot
        // answer the same Result again.
        manager.connectResult?.success(null)
        manager.connectResult = null
    }

    override fun onConnectError(ssid: String?, error: AlfredError?) {
        Log.d(TAG, "onConnectError $ssid - $error")
        manager.sendCrashlyticsRecord(crashlyticsType = "CONNECT_BRIDGE_FAILED", error = error, log = ssid)
        // The error name becomes the message and the ssid the details; a null error gives a null
        // message.
        manager.connectResult?.error("CONNECT_BRIDGE_FAILED", error?.name, ssid)
        manager.connectResult = null
    }

    override fun onDisconnected(ssid: String) {
        Log.d(TAG, "onDisconnected $ssid")
        FirebaseCrashlytics.getInstance().log("onDisconnected $ssid")
        // Reconnects to the same ssid on every disconnect; nothing happens if the binder is null.
        manager.alfredBridgeBinder?.connect(ssid)
    }

    override fun onResponseWifiConfig(device: AlfredBinderDevice?) {
        Log.d(TAG, "onResponseWifiConfig $device")
        FirebaseCrashlytics.getInstance().log("onResponseWifiConfig $device")
        manager.addWifiConfigResult?.success(null)
        manager.cleanCallbacks()
    }

    override fun onResponseError(command: RequestCommand?, error: AlfredError?) {
        Log.d(TAG, "onResponseError $command - $error")
        manager.sendCrashlyticsRecord(error = error, log = command)
        // Only these three commands are matched; an error for any other command is logged and
        // recorded but answers no pending result.
        if (command == RequestCommand.REQUEST_ACCESS_TOKEN) {
            manager.accessTokenCallback?.let {
                it(false)
            }
        } else if (command == RequestCommand.WIFI_LIST) {
            manager.alfredHotspots = null
            manager.requestWifiListResult?.error("REQUEST_WIFI_LIST_FAILED", error?.name, error?.toDescription())
            manager.requestWifiListResult = null
        } else if (command == RequestCommand.WIFI_CONFIG) {
            manager.addWifiConfigResult?.error("ADD_WIFI_TO_BRIDGE_FAILED", error?.name, error?.toDescription())
            manager.addWifiConfigResult = null
        }
    }

    override fun onResponseAccessToken(token: String?) {
        Log.d(TAG, "onResponseAccessToken")
        FirebaseCrashlytics.getInstance().log("onResponseAccessToken")
        manager.accessTokenCallback?.let {
            it(true)
        }
    }

    override fun onResponseWifiList(wifiList: AlfredWifiList?) {
        Log.d(TAG, "onResponseWifiList $wifiList")
        FirebaseCrashlytics.getInstance().log("onResponseWifiList $wifiList")
        // This logs the hotspots from before the update, because alfredHotspots is replaced on the
        // next line.
        Log.d(TAG, manager.gson.toJson(manager.alfredHotspots))
        manager.alfredHotspots = wifiList?.hotspots
        // A null wifiList leaves alfredHotspots null, and Gson then serialises it as the JSON text
        // null.
        manager.requestWifiListResult?.success(manager.gson.toJson(manager.alfredHotspots))
        manager.requestWifiListResult = null
    }
}
