package com.example.appdeiptv

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import xtream.XtreamStubServer
import java.net.URI
import org.junit.rules.ExternalResource

// The Xtream stand-in of stubs/ on the port that the server setting names, serving a copy of the sample data
class XtreamStub(private val urlProperty: String = "xtream.external.url") : ExternalResource() {
    lateinit var data: File
    var server: XtreamStubServer? = null

    public override fun before() {
        data = File.createTempFile("xtream", ".txt")
        File(System.getProperty("stub.data")).copyTo(data, overwrite = true)
        start()
    }

    fun start() {
        server = XtreamStubServer(URI(System.getProperty(urlProperty)).port, data.toPath())
    }

    public override fun after() {
        server?.stop()
        server = null
    }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

// Starts MainActivity and waits past the loading screen
fun ComposeTestRule.startApp(expectedText: String): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    waitForText(expectedText)
    return scenario
}

fun ComposeTestRule.login(user: String, pass: String) {
    onNodeWithText("Usuario").performTextInput(user)
    onNodeWithText("Contraseña").performTextInput(pass)
    onNodeWithText("INGRESAR").performClick()
}
