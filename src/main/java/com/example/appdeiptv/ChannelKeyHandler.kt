/*
 * Turns remote or keyboard key presses into channel changes and info-bar actions, acting only on
 * key-down events. It returns true for the keys it handles, so they are not passed on, and false
 * for all others. While the info bar is shown, left and right move a selection over three options
 * (0, 1, 2) and Enter runs the selected one. While the bar is hidden, left and right change
 * channel through previousChannel and nextChannel, as up and down always do. All state is passed
 * in as Compose state holders and a LongArray, so the called functions can change values that
 * other code also reads.
 */
package com.example.appdeiptv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class ChannelKeyHandler(
    private val showChannelInfo: MutableState<Boolean>,
    private val selectedBarOption: MutableIntState,
    private val channels: List<Channel>,
    private val currentIndex: Int,
    private val onChannelChange: (Channel) -> Unit,
    private val lastChannelChangeTime: LongArray,
    private val isChangingChannel: MutableState<Boolean>,
    private val channelFailed: MutableState<Boolean>,
    private val videoReady: MutableState<Boolean>,
    private val retryCount: MutableIntState,
    private val favoritePrefs: android.content.SharedPreferences,
    private val channel: Channel,
    private val isFavorite: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events return false here, so each physical press acts once instead of twice (once
        // on down, once on up).
        if (event.type != KeyEventType.KeyDown) return false

        // Any key not listed returns false, so other handlers can still process it.
        return when (event.key) {

            Key.DirectionLeft -> {
                if (showChannelInfo.value) {
                    // The selection wraps at the ends: from 1 it moves to 0, and from 0 it jumps
                    // back to 2.
                    selectedBarOption.value =
                        if (selectedBarOption.value > 0)
                            selectedBarOption.value - 1
                        else 2
                } else {
                    previousChannel(channels, currentIndex, onChannelChange, lastChannelChangeTime, showChannelInfo, selectedBarOption, isChangingChannel, channelFailed, videoReady, retryCount)
                }
                true
            }

            Key.DirectionRight -> {
                if (showChannelInfo.value) {
                    // This mirrors left: from 1 it moves to 2, and from 2 it wraps back to 0.
                    selectedBarOption.value =
                        if (selectedBarOption.value < 2)
                            selectedBarOption.value + 1
                        else 0
                } else {
                    nextChannel(channels, currentIndex, onChannelChange, lastChannelChangeTime, showChannelInfo, selectedBarOption, isChangingChannel, channelFailed, videoReady, retryCount)
                }
                true
            }

            // Unlike left and right, up and down change channel even while the info bar is
            // visible.
            Key.DirectionUp -> {
                previousChannel(channels, currentIndex, onChannelChange, lastChannelChangeTime, showChannelInfo, selectedBarOption, isChangingChannel, channelFailed, videoReady, retryCount)
                true
            }

            Key.DirectionDown -> {
                nextChannel(channels, currentIndex, onChannelChange, lastChannelChangeTime, showChannelInfo, selectedBarOption, isChangingChannel, channelFailed, videoReady, retryCount)
                true
            }

            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                // The first confirm press only reveals the bar through showInfoTemporarily, so the
                // user can see the options before any action runs.
                if (!showChannelInfo.value) {
                    showInfoTemporarily(showChannelInfo)
                } else {
                    // Option 0 runs toggleFavorite, option 1 previousChannel and option 2
                    // nextChannel. Any other value does nothing, but the key is still reported as
                    // handled.
                    when (selectedBarOption.value) {
                        0 -> toggleFavorite(favoritePrefs, channel, isFavorite)
                        1 -> previousChannel(channels, currentIndex, onChannelChange, lastChannelChangeTime, showChannelInfo, selectedBarOption, isChangingChannel, channelFailed, videoReady, retryCount)
                        2 -> nextChannel(channels, currentIndex, onChannelChange, lastChannelChangeTime, showChannelInfo, selectedBarOption, isChangingChannel, channelFailed, videoReady, retryCount)
                    }
                }
                true
            }

            else -> false
        }
    }
}
