package com.example.flutterapp.alfred

import com.elrifen.library.AlfredDeviceBinder
import com.example.flutterapp.alfred.model.AlfredErrorDetails

class InitSdkBridgeCallback(
    private val callback: (AlfredErrorDetails?) -> Unit,
    private val manager: AlfredManager
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(error: AlfredErrorDetails?) {
        if (error != null) {
            callback(error)
        } else {
            // The bridge binder is built only after init succeeded, and before the caller is told.
            manager.alfredBridgeBinder =
                AlfredDeviceBinder.buildBridge(manager.context, BridgeListener(manager))
            callback(null)
        }
    }
}
