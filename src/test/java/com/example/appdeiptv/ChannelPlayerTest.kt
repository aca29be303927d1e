/*
 * Robolectric tests of the player screen against the Xtream stub. Each test opens a channel from
 * the home list, then checks which /live/ stream the stub was asked for last. Channel changes move
 * through the full list in order (101, 102, 201, 202, 301) and wrap at both ends.
 */
package com.example.appdeiptv

import android.view.KeyEvent
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

// Play, change channel, favourite, playback failure
@RunWith(RobolectricTestRunner::class)
class ChannelPlayerTest {
    /**
     * Order 0 wraps the compose rule, so the stub server is already running when an activity
     * starts and stops only after it is torn down.
     */
    @get:Rule(order = 0)
    val stub = XtreamStub()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    // Opens the channel from the home screen's full list (TODOS: 101, 102, 201, 202, 301)
    private fun open(name: String, streamId: Int): ActivityScenario<MainActivity> {
        val scenario = compose.startLoggedIn()
        compose.onNodeWithText(name).performClick()
        waitForStream(streamId)
        return scenario
    }

    private fun waitForStream(streamId: Int) {
        // Only the last /live/ request is matched. After 101 then 102, waiting for 101 needs a
        // fresh request for it.
        compose.waitFor { stub.requests("/live/").lastOrNull() == "/live/demo/demo123/$streamId.ts" }
        // channel changes closer together than a short interval are ignored
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    }

    private fun swipe(up: Boolean) = compose.onRoot().performTouchInput { if (up) swipeUp() else swipeDown() }

    private fun showInfoBar() = compose.onRoot().performTouchInput { click() }

    @Test
    fun playsChannelAndChangesItBySwipesAndInfoBarWrappingAround() {
        open("Noticias 24", 101)
        compose.waitFor { compose.onAllNodes(hasText("Cargando canal...")).fetchSemanticsNodes().isEmpty() }
        // Swiping down moves to the next channel (101 to 102) and swiping up to the previous one.
        // From 101, up wraps to 301, the last of the five.
        swipe(up = false)
        waitForStream(102)
        swipe(up = true)
        waitForStream(101)
        swipe(up = true)
        waitForStream(301)
        showInfoBar()
        // The info bar numbers channels from 1, so 301 shows as the fifth.
        compose.onNodeWithText("5. Canal Adultos").assertExists()
        // SIGUIENTE from the last channel wraps to 101, and ANTERIOR from 101 wraps back to 301.
        compose.onNodeWithText("SIGUIENTE").performClick()
        waitForStream(101)
        showInfoBar()
        compose.onNodeWithText("ANTERIOR").performClick()
        waitForStream(301)
    }

    @Test
    @Config(qualifiers = "television")
    fun remoteKeysChangeChannelAndActOnTheInfoBar() {
        val scenario = open("Noticias 24", 101)
        // Each press sends a down and an up event straight to the activity, like one remote key
        // press.
        fun press(keyCode: Int) = scenario.onActivity {
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        waitForStream(102)
        press(KeyEvent.KEYCODE_DPAD_UP)
        waitForStream(101)
        press(KeyEvent.KEYCODE_DPAD_UP)
        waitForStream(301)
        // ENTER opens the info bar, as the tap does in the touch test.
        press(KeyEvent.KEYCODE_ENTER)
        compose.onNodeWithText("5. Canal Adultos").assertExists()
        // the highlight moves 0 -> 1 -> 2 -> 0 -> 2 (SIGUIENTE)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        press(KeyEvent.KEYCODE_ENTER)
        waitForStream(101)
    }

    @Test
    fun favouriteMarkIsKeptAndCloseReturnsHome() {
        open("Deportes HD", 201)
        showInfoBar()
        // The label flips from ☆ to ★. Finding ★ again after closing and reopening shows that the
        // mark outlives the player screen.
        compose.onNodeWithText("☆ FAVORITO").performClick()
        compose.onNodeWithText("★ FAVORITO").assertExists()
        // Closing returns to the home list, where the same channel is opened again.
        compose.onNodeWithContentDescription("Cerrar").performClick()
        compose.onNodeWithText("Deportes HD").performClick()
        showInfoBar()
        compose.onNodeWithText("★ FAVORITO").assertExists()
    }

    @Test
    fun failingStreamIsRetriedOnceThenShowsFailureAndBackReturnsHome() {
        open("Futbol Total", 202)
        compose.waitForText("No se pudo reproducir el canal")
        // Exactly two /live/ requests: the first attempt and a single retry before the failure
        // message.
        assertEquals(2, stub.requests("/live/").size)
        pressBack()
        compose.onNodeWithText("TODOS").assertExists()
    }
}
