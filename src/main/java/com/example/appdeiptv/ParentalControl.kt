/*
 * Stores the parental-control switch and the PIN in a private preferences file, and decides which
 * channels count as adult from their group name. The two objects share no state: the storage only
 * answers whether control is on and whether a PIN matches, and the rules look only at text.
 */
package com.example.appdeiptv

import android.content.Context

object ParentalControlStorage {

    private const val PREFS_NAME = "parental_control"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean("enabled", false)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("enabled", enabled).apply()
    }

    fun hasPin(context: Context): Boolean = prefs(context).contains("pin")

    /**
     * With no PIN saved the stored value is null, so every entered string fails.
     */
    fun verifyPin(context: Context, pin: String): Boolean = prefs(context).getString("pin", null) == pin

    fun savePin(context: Context, pin: String) {
        prefs(context).edit().putString("pin", pin).apply()
    }
}

object ParentalRules {

    // Adult groups are told by their names, in any case: "ADULTOS", "XXX", "+18"...
    private val adultMarks = listOf("ADULT", "XXX", "+18", "18+")

    fun isAdultGroup(group: String): Boolean {
        val name = group.uppercase()
        // This is a substring match, so "PELIS ADULTOS" matches through "ADULT".
        return adultMarks.any { name.contains(it) }
    }

    fun isAdultChannel(channel: Channel): Boolean = isAdultGroup(channel.group)
}
