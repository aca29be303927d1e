/*
 * One category's id and display name, both plain strings.
 */
package com.example.appdeiptv

data class XtreamCategory(
    val id: String,
    val name: String
)
