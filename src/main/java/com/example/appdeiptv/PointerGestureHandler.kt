/*
 * Turns touch gestures on the player into channel actions. For each gesture it follows the first
 * pointer that went down and adds up that pointer's movement until it is lifted. Every change is
 * consumed along the way, so other pointer handlers do not also react to it. When the finger
 * lifts, the totals are classified. Movement under 30 px on both axes counts as a tap and shows
 * the info. A mainly vertical move beyond 80 px is a swipe: up calls previousChannel and down
 * calls nextChannel. Anything else is ignored.
 */
package com.example.appdeiptv

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

class PointerGestureHandler(
    private val showChannelInfo: MutableState<Boolean>,
    private val channels: List<Channel>,
    private val currentIndex: Int,
    private val onChannelChange: (Channel) -> Unit,
    private val lastChannelChangeTime: LongArray,
    private val selectedBarOption: MutableIntState,
    private val isChangingChannel: MutableState<Boolean>,
    private val channelFailed: MutableState<Boolean>,
    private val videoReady: MutableState<Boolean>,
    private val retryCount: MutableIntState
) : PointerInputEventHandler {
    
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets the gesture start even if another handler has already
            // consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            var totalDy = 0f
            var totalDx = 0f

            do {
                val event = awaitPointerEvent()
                // Si el puntero desaparece, el gesto se descarta sin acción
                val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture

                // Lifting the finger ends the sum; the action is decided only from the final
                // totals.
                if (!change.pressed) break

                totalDx += change.positionChange().x
                totalDy += change.positionChange().y

                change.consume()

            } while (true)

            val threshold = 30f
            val swipeThreshold = 80f   // un swipe real debe ser claramente vertical

            // Worked cases: dx 10, dy -120 goes to previousChannel. dx 100, dy -90 does nothing,
            // because horizontal movement dominates. dy 50 is neither a tap nor a swipe, so it
            // also does nothing.
            when {
                abs(totalDx) < threshold && abs(totalDy) < threshold -> {
                    // Tap simple
                    showInfoTemporarily(showChannelInfo)
                }

                totalDy < -swipeThreshold && abs(totalDy) > abs(totalDx) -> {
                    // ⬆️ swipe hacia arriba
                    previousChannel(channels, currentIndex, onChannelChange, lastChannelChangeTime, showChannelInfo, selectedBarOption, isChangingChannel, channelFailed, videoReady, retryCount)
                }

                totalDy > swipeThreshold && abs(totalDy) > abs(totalDx) -> {
                    // ⬇️ swipe hacia abajo
                    nextChannel(channels, currentIndex, onChannelChange, lastChannelChangeTime, showChannelInfo, selectedBarOption, isChangingChannel, channelFailed, videoReady, retryCount)
                }
            }
        }
    }
}
