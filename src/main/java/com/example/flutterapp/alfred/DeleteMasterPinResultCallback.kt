package com.example.flutterapp.alfred

import com.elrifen.library.model.AlfredError
import com.example.flutterapp.alfred.model.AlfredErrorDetails

class DeleteMasterPinResultCallback(
    private val callback: (AlfredErrorDetails?) -> Unit,
    private val addSuitePinCallback: () -> Unit
) : (AlfredError?) -> Unit {

    /**
     * A failed delete is reported and stops there; the add step runs only when the delete
     * succeeded.
     */
    override fun invoke(error: AlfredError?) {
        if (error != null) {
            callback(
                AlfredErrorDetails(
                    "DELETE_MASTER_PIN_FAILED",
                    error.name,
                    error.toDescription()
                )
            )
        } else {
            addSuitePinCallback()
        }
    }
}
