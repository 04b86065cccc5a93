package com.example.flutterapp.alfred

import com.elrifen.library.model.AlfredError
import com.example.flutterapp.alfred.model.AlfredErrorDetails

class AddSuitePinResultCallback(private val callback: (AlfredErrorDetails?) -> Unit) :
    (AlfredError?) -> Unit {

    override fun invoke(error: AlfredError?) {
        if (error != null) {
            callback(
                AlfredErrorDetails(
                    "SUITE_PIN_FAILED",
                    error.name,
                    error.toDescription()
                )
            )
        } else {
            // A null error means success, so null is passed on.
            callback(null)
        }
    }
}
