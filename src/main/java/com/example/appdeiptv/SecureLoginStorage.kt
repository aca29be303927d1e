/*
 * Holds one account in its own private preferences file. `save` writes both fields, `load` gives
 * them back as `StoredCredentials`, and `clear` empties the file.
 */
package com.example.appdeiptv

import android.content.Context

data class StoredCredentials(
    val username: String,
    val password: String
)

/**
 * Keeps the account in the app's private storage, apart from the old "login_prefs".
 */
object SecureLoginStorage {

    private const val PREFS_NAME = "secure_login"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(context: Context): StoredCredentials? {
        val username = prefs(context).getString("username", "") ?: ""
        val password = prefs(context).getString("password", "") ?: ""
        // Both fields must be non-blank, so after `clear`, or with a blank name or password saved,
        // `load` returns null.
        return if (username.isNotBlank() && password.isNotBlank()) StoredCredentials(username, password) else null
    }

    fun save(context: Context, username: String, password: String) {
        prefs(context).edit()
            .putString("username", username)
            .putString("password", password)
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
