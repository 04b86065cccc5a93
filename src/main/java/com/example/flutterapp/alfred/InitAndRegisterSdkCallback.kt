package com.example.flutterapp.alfred

import com.example.flutterapp.alfred.model.AlfredErrorDetails

class InitAndRegisterSdkCallback(
    private val callback: (AlfredErrorDetails?) -> Unit,
    private val manager: AlfredManager
) : (AlfredErrorDetails?) -> Unit {

    /**
     * Registration is attempted only after init succeeded; an init error ends the chain here.
     */
    override fun invoke(error: AlfredErrorDetails?) {
        if (error != null) {
            callback(error)
            return
        }

        manager.registerSdk(RegisterSdkCallback(callback, manager))
    }
}
