/*
 * Robolectric tests of start-up and login against two Xtream stubs, one on the external and one on
 * the internal server URL from the system properties. Most tests stop the internal stub first so
 * the server probe falls back to the external one. The last test leaves both running to see the
 * internal one chosen.
 */
package com.example.appdeiptv

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Start, log in, log in again at start, server choice
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val stub = XtreamStub()

    /**
     * Order 1 places it between the external stub and compose, so both servers are up before
     * launch.
     */
    @get:Rule(order = 1)
    val internalStub = XtreamStub("xtream.internal.url")

    @get:Rule(order = 2)
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsLoadingThenLoginFormAndLogsIn() {
        // Stops the internal server so start-up falls back to the external one.
        internalStub.after()
        // With `autoAdvance` off, the test moves the compose clock itself, 100 ms per loop, and
        // can measure how long loading stayed.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        val launchedAt = compose.mainClock.currentTime
        // Each loop checks that the loading text is still shown until the form appears. The real
        // sleep lets background work run, since it doesn't follow the compose clock.
        while (compose.onAllNodes(hasText("INGRESAR")).fetchSemanticsNodes().isEmpty()) {
            compose.onNodeWithText("Cargando...").assertExists()
            Thread.sleep(10)
            compose.mainClock.advanceTimeBy(100)
        }
        val loadingShownFor = compose.mainClock.currentTime - launchedAt
        // The loading screen must stay for at least 5000 ms of compose-clock time.
        assertTrue("loading screen shown for $loadingShownFor ms", loadingShownFor >= 5000)
        compose.mainClock.autoAdvance = true
        compose.login("demo", "demo123")
        compose.waitForText("Noticias 24")
        assertEquals(StoredCredentials("demo", "demo123"), SecureLoginStorage.load(appContext))
    }

    @Test
    fun rejectedLoginsShowTheirMessageUnderTheForm() {
        internalStub.after()
        compose.startApp("INGRESAR")
        for ((account, message) in listOf(
            "demo" to "Usuario o contraseña incorrectos",
            "vencido" to "La cuenta está vencida",
            "sincanales" to "No se encontraron canales"
        )) {
            // demo gets a wrong password. The other two accounts use demo123 and are still
            // refused, each with its own message.
            compose.login(account, if (account == "demo") "mala" else "demo123")
            compose.waitForText(message)
            // Both fields are cleared because `login` appends to whatever text is already there.
            compose.onNodeWithText("Usuario").performTextClearance()
            compose.onNodeWithText("Contraseña").performTextClearance()
        }
        compose.onNodeWithText("INGRESAR").assertExists()
        // No rejected login leaves a saved account behind.
        assertNull(SecureLoginStorage.load(appContext))
    }

    @Test
    fun oldPlainPreferencesLogInByThemselvesAndMoveToSecureStorage() {
        internalStub.after()
        val oldPrefs = appContext.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        // `commit` writes synchronously, so the old values are stored before the activity
        // launches.
        oldPrefs.edit().putString("username", "demo").putString("password", "demo123").commit()
        compose.startApp("Noticias 24")
        assertEquals(StoredCredentials("demo", "demo123"), SecureLoginStorage.load(appContext))
        // After the move, the old file holds no keys.
        assertTrue(oldPrefs.all.isEmpty())
    }

    @Test
    fun rejectedSavedAccountDropsToLoginForm() {
        internalStub.after()
        // The saved password is one the server refuses. The app drops the account and shows the
        // form.
        SecureLoginStorage.save(appContext, "demo", "cambiada")
        compose.startApp("INGRESAR")
        assertNull(SecureLoginStorage.load(appContext))
    }

    @Test
    fun unreachableServerShowsRetryScreenThatLogsInOnceBack() {
        internalStub.after()
        // With both stubs stopped, neither server can be reached at start.
        stub.after()
        SecureLoginStorage.save(appContext, "demo", "demo123")
        compose.startApp("Sin conexión con el servidor")
        // The external stub restarts on the same port with the same data file, so the retry
        // succeeds.
        stub.start()
        compose.onNodeWithText("REINTENTAR").performClick()
        compose.waitForText("Noticias 24")
    }

    @Test
    fun internalServerIsChosenWhenItAnswersAndChannelsFollowIt() {
        compose.startLoggedIn()
        // With the internal stub answering, the probe selects it.
        assertEquals(XtreamConfig.INTERNAL_URL, XtreamConfig.SERVER_URL)
        compose.onNodeWithText("Noticias 24").performClick()
        compose.waitFor { internalStub.requests("/live/").isNotEmpty() }
        assertEquals(listOf("/live/demo/demo123/101.ts"), internalStub.requests("/live/"))
        // The external stub received no stream request at all.
        assertTrue(stub.requests("/live/").isEmpty())
    }
}
