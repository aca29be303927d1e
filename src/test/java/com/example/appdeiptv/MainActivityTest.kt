package com.example.appdeiptv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val stub = XtreamStub()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsLoadingThenLoginFormAndLogsIn() {
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("Cargando...").assertExists()
        compose.mainClock.advanceTimeBy(4000)
        compose.onNodeWithText("Cargando...").assertExists()
        compose.mainClock.advanceTimeBy(1100)
        compose.onNodeWithText("INGRESAR").assertExists()
        compose.mainClock.autoAdvance = true
        compose.login("demo", "demo123")
        compose.waitForText("Noticias 24")
        assertEquals(StoredCredentials("demo", "demo123"), SecureLoginStorage.load(appContext))
    }
}
