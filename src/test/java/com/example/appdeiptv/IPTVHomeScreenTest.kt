/*
 * Robolectric tests of the home screen against the Xtream stub. They cover group and search
 * filtering, refresh, logout, the exit dialog, and both parental PIN flows. Most tests start
 * through `startLoggedIn`, which saves the demo account so the app goes straight to the list.
 */
package com.example.appdeiptv

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.pressBackUnconditionally
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Browse, refresh, log out, leave the app, parental control
@RunWith(RobolectricTestRunner::class)
class IPTVHomeScreenTest {
    @get:Rule(order = 0)
    val stub = XtreamStub()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Checks all five sample channels every time. Names passed in must be on screen and every
     * other one must be absent, so calling it with no names asserts an empty list.
     */
    private fun assertShown(vararg names: String) {
        for (name in listOf("Noticias 24", "Canal Informativo", "Deportes HD", "Futbol Total", "Canal Adultos")) {
            compose.onNodeWithText(name).apply { if (name in names) assertExists() else assertDoesNotExist() }
        }
    }

    /**
     * Text is replaced rather than appended, so a failed attempt's digits don't carry over.
     * `confirm` is only filled for the create-PIN dialog, and `button` defaults to unlocking.
     */
    private fun enterPin(pin: String, confirm: String? = null, button: String = "DESBLOQUEAR") {
        compose.onNodeWithText("PIN").performTextReplacement(pin)
        confirm?.let { compose.onNodeWithText("Confirmar PIN").performTextReplacement(it) }
        compose.onNodeWithText(button).performClick()
    }

    @Test
    fun groupsAndSearchNarrowTheList() {
        compose.startLoggedIn()
        assertShown("Noticias 24", "Canal Informativo", "Deportes HD", "Futbol Total", "Canal Adultos")
        // `performScrollTo` comes first because the group row may not show DEPORTES without
        // scrolling.
        compose.onNodeWithText("DEPORTES").performScrollTo().performClick()
        assertShown("Deportes HD", "Futbol Total")
        // Search applies within the chosen group: under DEPORTES, "futbol" keeps only Futbol
        // Total, and "zzz" then matches nothing.
        compose.onNode(hasSetTextAction()).performTextInput("futbol")
        assertShown("Futbol Total")
        compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
        assertShown()
        compose.onNodeWithText("TODOS").performClick()
        // Search ignores case: lowercase "canal" matches both "Canal Informativo" and "Canal
        // Adultos".
        compose.onNode(hasSetTextAction()).performTextReplacement("canal")
        assertShown("Canal Informativo", "Canal Adultos")
    }

    @Test
    fun refreshPicksUpNewChannels() {
        compose.startLoggedIn()
        // Appends a sixth channel to the data file the stub serves, after the list has already
        // loaded.
        stub.data.appendText("stream|103|1|Canal Nuevo|ok\n")
        compose.onNode(hasSetTextAction()).performTextInput("nuevo")
        // The new channel is absent until the refresh button asks the server again.
        compose.onNodeWithText("Canal Nuevo").assertDoesNotExist()
        compose.onNodeWithContentDescription("Actualizar canales").performClick()
        compose.waitForText("Canal Nuevo")
    }

    @Test
    fun logoutReturnsToLoginFormAndForgetsTheAccount() {
        val scenario = compose.startLoggedIn()
        compose.onNodeWithText("CERRAR SESIÓN").performClick()
        compose.onNodeWithText("INGRESAR").assertExists()
        // Logout must also erase the saved account, so the relaunch below shows the login form.
        assertNull(SecureLoginStorage.load(appContext))
        scenario.close()
        compose.startApp("INGRESAR")
    }

    @Test
    fun backAsksBeforeLeaving() {
        val scenario = compose.startLoggedIn()
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        // `pressBackUnconditionally` is used because this back press may end the activity, and
        // plain `pressBack` would throw in that case.
        pressBackUnconditionally()
        compose.onNodeWithText("Salir de MI TV").assertExists()
        compose.onNodeWithText("CANCELAR").performClick()
        compose.onNodeWithText("Salir de MI TV").assertDoesNotExist()
        assertFalse(activity.isFinishing)
        pressBackUnconditionally()
        compose.onNodeWithText("SALIR").performClick()
        // SALIR finishes the activity, while CANCELAR only closed the dialog.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun enablingCreatesPinThatGuardsAdultGroupsAfterRestart() {
        val scenario = compose.startLoggedIn()
        // `onNode` requires exactly one match, so the parental switch is the only toggleable node.
        // Turning it on with no PIN saved opens the create-PIN dialog.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Crear PIN parental").assertExists()
        // Three tries: too short (2 digits), mismatched, then valid. Only the last one turns the
        // switch on.
        enterPin("12", "12", "GUARDAR PIN")
        compose.onNodeWithText("El PIN debe tener 4 dígitos.").assertExists()
        enterPin("1234", "4321", "GUARDAR PIN")
        compose.onNodeWithText("Los PIN no coinciden.").assertExists()
        enterPin("1234", "1234", "GUARDAR PIN")
        compose.onNode(isToggleable()).assertIsOn()

        // Relaunching shows that the switch and the PIN come from storage, not from screen state.
        scenario.close()
        compose.startLoggedIn()
        compose.onNode(isToggleable()).assertIsOn()
        // Opening the ADULTOS group asks for the PIN. 0000 is refused, and 1234 unlocks the group.
        compose.onNodeWithText("ADULTOS").performScrollTo().performClick()
        enterPin("0000")
        compose.onNodeWithText("PIN incorrecto.").assertExists()
        enterPin("1234")
        assertShown("Canal Adultos")
    }

    @Test
    fun savedControlGuardsAdultChannelsAndDisablingAsksForPin() {
        // Seeds storage directly, so the app starts with control on and PIN 4321.
        ParentalControlStorage.savePin(appContext, "4321")
        ParentalControlStorage.setEnabled(appContext, true)
        compose.startLoggedIn()
        compose.onNode(isToggleable()).assertIsOn()
        compose.onNodeWithText("Canal Adultos").performClick()
        compose.onNodeWithText("Ingresa tu PIN de 4 dígitos.").assertExists()
        enterPin("4321")
        compose.waitFor { stub.requests("/live/").isNotEmpty() }
        // A single request, for 301, shows the adult channel was opened once, after the PIN.
        assertEquals(listOf("/live/demo/demo123/301.ts"), stub.requests("/live/"))

        compose.onNodeWithContentDescription("Cerrar").performClick()
        // Turning control off needs the PIN too. Afterwards both the switch and the stored flag
        // are off.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Ingresa tu PIN de 4 dígitos.").assertExists()
        enterPin("4321")
        compose.onNode(isToggleable()).assertIsOff()
        assertFalse(ParentalControlStorage.isEnabled(appContext))
    }
}
