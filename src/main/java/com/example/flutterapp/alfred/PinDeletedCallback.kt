/*
 * After custom PINs are cleared and the master PIN is set, applies the requested volume and passes
 * language on to the next step. An earlier error is replied with its own code, message and
 * details.
 */
package com.example.flutterapp.alfred

import com.example.flutterapp.alfred.model.AlfredErrorDetails
import io.flutter.plugin.common.MethodChannel

internal class PinDeletedCallback(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager,
    private val volume: Int?,
    private val language: String?
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(error: AlfredErrorDetails?) {
        if (error != null) {
            result.error(
                error.code,
                error.message,
                error.details
            )
            return
        }

        // volume may be null; it is passed as is, and how null is treated is left to changeVolume.
        manager.changeVolume(
            volume,
            VolumeChangedCallback(result, manager, language)
        )
    }
}
