/*
 * Shared test helpers: a JUnit rule that runs an Xtream stub server for one test, and
 * `ComposeTestRule` extensions that launch `MainActivity`, wait on the screen and fill the login
 * form. Each `XtreamStub` serves its own temp copy of the sample data, so a test can append
 * channels without touching the original.
 */
package com.example.appdeiptv

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URI
import org.junit.rules.ExternalResource
import xtream.XtreamStubServer

// The Xtream stand-in of stubs/ on the port that a server setting names, serving a copy of the sample data
class XtreamStub(private val urlProperty: String = "xtream.external.url") : ExternalResource() {
    val data: File = File.createTempFile("xtream", ".txt").apply { deleteOnExit() }
    var server: XtreamStubServer? = null

    /**
     * The data path comes from a system property. Copying it afresh in every `before` keeps lines
     * appended by one test out of the next.
     */
    public override fun before() {
        File(System.getProperty("stub.data")).copyTo(data, overwrite = true)
        start()
    }

    fun start() {
        // Only the port of the configured URL is used. A later `start` reuses the same data file.
        server = XtreamStubServer(URI(System.getProperty(urlProperty)).port, data.toPath())
    }

    /**
     * Public so a test can stop a server early. When the rule calls it again, `server` is already
     * null and nothing more happens.
     */
    public override fun after() {
        server?.stop()
        server = null
    }

    /**
     * Locks the server's request list while filtering, since the server thread may add to it. It
     * throws when the server has been stopped.
     */
    fun requests(prefix: String) = synchronized(server!!.requests) { server!!.requests.filter { it.startsWith(prefix) } }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

// Lets the app run (main looper and clock) until the condition holds
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) {
    waitForIdle()
    condition()
}

fun ComposeTestRule.waitForText(text: String) = waitFor { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

// Starts MainActivity the way the launcher does, and waits past the loading screen for the given text
fun ComposeTestRule.startApp(expectedText: String): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    waitForText(expectedText)
    return scenario
}

fun ComposeTestRule.startLoggedIn(): ActivityScenario<MainActivity> {
    SecureLoginStorage.save(appContext, "demo", "demo123")
    return startApp("TODOS")
}

fun ComposeTestRule.login(user: String, pass: String) {
    onNodeWithText("Usuario").performTextInput(user)
    onNodeWithText("Contraseña").performTextInput(pass)
    onNodeWithText("INGRESAR").performClick()
}
