/*
 * Last step of lock configuration: a language-change error is replied as CHANGE_LANGUAGE_FAILED,
 * and otherwise the stored lock connection data is sent to Flutter as JSON.
 */
package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.model.AlfredError
import io.flutter.plugin.common.MethodChannel

internal class LanguageChangedCallback(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager
) : (AlfredError?) -> Unit {

    override fun invoke(error: AlfredError?) {
        if (error != null) {
            result.error(
                "CHANGE_LANGUAGE_FAILED",
                error.name,
                error.toDescription()
            )
            return
        }

        Log.d("AlfredManager", manager.gson.toJson(manager.alfredLockConnectedData))
        // Serialised with the manager's Gson instance; if alfredLockConnectedData was never set,
        // Gson writes it as the text null.
        result.success(
            manager.gson.toJson(manager.alfredLockConnectedData)
        )
    }
}
