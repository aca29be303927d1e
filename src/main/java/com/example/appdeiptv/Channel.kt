/*
 * Holds one channel's name, stream URL, group and logo as plain immutable values.
 */
package com.example.appdeiptv

data class Channel(
    val name: String,
    val url: String,
    val group: String,
    val logo: String
)
