package com.example.flutterapp.alfred

import com.example.flutterapp.alfred.model.AlfredErrorDetails

class DeleteSuitePinAction(
    private val manager: AlfredManager,
    private val masterPinIndex: Int,
    private val callback: (AlfredErrorDetails?) -> Unit,
    private val addSuitePinCallback: () -> Unit
) : () -> Unit {

    /**
     * Deletes first; the result callback decides whether addSuitePinCallback runs, so the add
     * never precedes the delete.
     */
    override fun invoke() {
        manager.deleteSuitePin(
            masterPinIndex,
            DeleteMasterPinResultCallback(callback, addSuitePinCallback)
        )
    }
}
