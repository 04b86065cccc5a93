/*
 * Carries a Flutter error's code, optional message and optional details.
 */
package com.example.flutterapp.alfred.model

class AlfredErrorDetails(
    val code: String,
    val message: String?,
    val details: String?,
)
