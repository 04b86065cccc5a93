/*
 * Sits between the volume and language steps: a volume error is replied as CHANGE_VOLUME_FAILED
 * with the error's name and description. Success hands the language, which may be null, to
 * changeLanguage with LanguageChangedCallback to finish.
 */
package com.example.flutterapp.alfred

import com.elrifen.library.model.AlfredError
import io.flutter.plugin.common.MethodChannel

internal class VolumeChangedCallback(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager,
    private val language: String?
) : (AlfredError?) -> Unit {

    override fun invoke(error: AlfredError?) {
        if (error != null) {
            result.error(
                "CHANGE_VOLUME_FAILED",
                error.name,
                error.toDescription()
            )
            return
        }

        manager.changeLanguage(
            language,
            LanguageChangedCallback(result, manager)
        )
    }
}
