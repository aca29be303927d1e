/*
 * A single JUnit case run as a launcher: it starts the external stub, launches `MainActivity`,
 * waits for the login form, then dumps the compose semantics tree to standard output.
 */
package com.example.appdeiptv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The README's start command (not one of the tests): the Xtream stand-in on 127.0.0.1 with the sample
// data, and MainActivity under Robolectric pointed at it by the server settings (pom.xml); prints what
// the screen shows once the loading screen is over.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0)
    val stub = XtreamStub()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Expects the login form, since a fresh Robolectric run has no saved account. Otherwise
        // `waitFor` would fail after 10 s.
        compose.startApp("INGRESAR")
        println(compose.onRoot().printToString())
    }
}
