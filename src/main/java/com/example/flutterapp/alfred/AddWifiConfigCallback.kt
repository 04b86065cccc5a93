/*
 * After access succeeds, hands the hotspot index, SSID and password to the manager together with
 * the Flutter result, so the reply comes from connectToTheHotspot; an earlier error is replied
 * here.
 */
package com.example.flutterapp.alfred

import com.example.flutterapp.alfred.model.AlfredErrorDetails
import io.flutter.plugin.common.MethodChannel

internal class AddWifiConfigCallback(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager,
    private val index: Int,
    private val ssid: String,
    private val password: String
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(error: AlfredErrorDetails?) {
        if (error != null) {
            result.error(error.code, error.message, error.details)
            return
        }

        manager.connectToTheHotspot(index, ssid, result, password)
    }
}
