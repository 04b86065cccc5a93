package com.example.flutterapp.alfred

import com.elrifen.library.AlfredDeviceBinder
import com.example.flutterapp.alfred.model.AlfredErrorDetails
import io.flutter.plugin.common.MethodChannel

/// A handler to scan for lock devices.
internal class StartScanHandler(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager
) : (AlfredErrorDetails?) -> Unit {

    /**
     * Null means the earlier step succeeded. Non-null details go straight to the caller, and no
     * scan starts.
     */
    override fun invoke(alfredErrorDetails: AlfredErrorDetails?) {
        val details = alfredErrorDetails

        if (details != null) {
            // received an error, pass it on to the caller
            val code = details.code
            val message = details.message
            val error = details.details

            result.error(code, message, error)
        } else {
            // The listener holds the same result, so the scan outcome answers this call.
            val scanner = AlfredDeviceBinder.buildScanner(
                    manager.context,
                    StartScanListener(result, manager)
            )

            // no error, proceed
            scanner.scan()
        }
    }
}
