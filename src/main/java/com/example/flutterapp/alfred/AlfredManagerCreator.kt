/*
 * Factory function object that builds a fresh AlfredManager for the given Context on every call.
 */
package com.example.flutterapp.alfred

import android.content.Context

internal object AlfredManagerCreator : (Context) -> AlfredManager {
    override fun invoke(context: Context): AlfredManager {
        return AlfredManager(context)
    }
}
