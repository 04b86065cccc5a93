/*
 * A serializable lock record in which only systemId can be reassigned after construction.
 */
package com.example.flutterapp.alfred.model

import java.io.Serializable

data class AlfredLockData (
        val deviceId: String,
        val password1: String,
        val password2: String,
        var systemId: String,
        val isLocked: Boolean
) : Serializable
