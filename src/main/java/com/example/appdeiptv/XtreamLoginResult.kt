/*
 * Login outcome, plus whether the saved session should be cleared.
 */
package com.example.appdeiptv

data class XtreamLoginResult(
    val success: Boolean,
    val message: String,
    val shouldClearSession: Boolean = false
)
