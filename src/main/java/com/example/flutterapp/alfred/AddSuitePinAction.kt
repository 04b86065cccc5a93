/*
 * Holds the arguments for adding a suite pin and, when invoked, hands them to the manager with a
 * callback that turns library errors into AlfredErrorDetails.
 */
package com.example.flutterapp.alfred

import com.example.flutterapp.alfred.model.AlfredErrorDetails

class AddSuitePinAction(
    private val manager: AlfredManager,
    private val masterPinIndex: Int,
    private val newInSuiteDoorMasterPin: String,
    private val callback: (AlfredErrorDetails?) -> Unit
) : () -> Unit {

    override fun invoke() {
        manager.addSuitePin(
            masterPinIndex,
            newInSuiteDoorMasterPin,
            AddSuitePinResultCallback(callback)
        )
    }
}
