package com.example.flutterapp.alfred

import io.flutter.plugin.common.MethodChannel

class ConnectBridgeCallback(
    private val manager: AlfredManager,
    private val result: MethodChannel.Result,
    private val bridgeId: String
) : (Boolean) -> Unit {

    override fun invoke(isInitSdk: Boolean) {
        if (isInitSdk) {
            manager.connectResult = result
            // For example, bridgeId 42 gives the ssid Alfred_42.
            manager.alfredBridgeBinder?.connect("Alfred_$bridgeId")
        }
    }
}
