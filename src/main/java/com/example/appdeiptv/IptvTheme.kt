/*
 * Holds the app's colour palette and IptvScreen, which places a screen inside a full-size Surface
 * under a dark Material theme built from that palette.
 */
package com.example.appdeiptv

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Each value is ARGB, and the leading FF makes the colour fully opaque.
 */
val iptvBackground = Color(0xFF101820)
val iptvSurface = Color(0xFF1E2A36)
val iptvTextPrimary = Color(0xFFFFFFFF)
val iptvTextSecondary = Color(0xFFB0BEC5)
val iptvRed = Color(0xFFE53935)
val iptvGreen = Color(0xFF43A047)

// Dark, full-screen frame of the app's screens, so that text and fields stay readable on it
@Composable
fun IptvScreen(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = iptvGreen,
            background = iptvBackground,
            surface = iptvBackground,
            surfaceVariant = iptvSurface
        )
    ) {
        // Surface fills with the scheme's surface colour, set to iptvBackground above.
        Surface(modifier = Modifier.fillMaxSize(), content = content)
    }
}
