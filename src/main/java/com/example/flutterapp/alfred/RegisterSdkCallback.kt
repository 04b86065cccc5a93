package com.example.flutterapp.alfred

import com.example.flutterapp.alfred.model.AlfredErrorDetails

class RegisterSdkCallback(
    private val callback: (AlfredErrorDetails?) -> Unit,
    private val manager: AlfredManager
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(error: AlfredErrorDetails?) {
        if (error != null) {
            callback(error)
        } else {
            // Set only after registration reported no error, before the caller is told.
            manager.isInitialized = true
            callback(null)
        }
    }
}
