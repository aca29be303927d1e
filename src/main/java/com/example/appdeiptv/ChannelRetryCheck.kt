/*
 * Runs server selection again and then decides whether to retry the current channel or mark it as
 * failed. The server URL is compared before and after selectBestServer. If it changed, the retry
 * counter is reset and playback is retried. If it did not, only one retry is allowed. A retry is
 * signalled by incrementing retryTrigger, which observers of that state react to.
 */
package com.example.appdeiptv

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class ChannelRetryCheck(
    private val retryCount: MutableIntState,
    private val channelFailed: MutableState<Boolean>,
    private val isChangingChannel: MutableState<Boolean>,
    private val retryTrigger: MutableIntState
) {
    suspend operator fun invoke() {
        // The URL must be read before selectBestServer runs, otherwise the change could not be
        // detected.
        val anteriorServidor = XtreamConfig.SERVER_URL
        ServerSelector.selectBestServer()
        val servidorActual = XtreamConfig.SERVER_URL
        
        Log.d("XTREAM_SERVER", "ANTES: $anteriorServidor")
        Log.d("XTREAM_SERVER", "AHORA: $servidorActual")
        
        if (anteriorServidor != servidorActual) {
            Log.w("XTREAM_SERVER", "CAMBIO AUTOMÁTICO DE RED")
            retryCount.value = 0
            channelFailed.value = false
            isChangingChannel.value = true
            retryTrigger.value++
        } else if (retryCount.value < 1) {
            retryCount.value++
            channelFailed.value = false
            isChangingChannel.value = true
            retryTrigger.value++
        } else {
            isChangingChannel.value = false
            channelFailed.value = true
        }
    }
}
