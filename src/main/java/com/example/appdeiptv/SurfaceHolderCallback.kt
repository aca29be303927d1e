/*
 * Connects the Android surface lifecycle to the IjkMediaPlayer and to a Compose state that holds
 * the current SurfaceHolder. On creation it stores the holder and sets it as the player display.
 * On destruction it clears the state and detaches the display. Exceptions from setDisplay are
 * swallowed, so these callbacks never throw.
 */
package com.example.appdeiptv

import androidx.compose.runtime.MutableState
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class SurfaceHolderCallback(
    private val ijkPlayer: IjkMediaPlayer,
    private val surfaceHolder: MutableState<android.view.SurfaceHolder?>
) : android.view.SurfaceHolder.Callback {
    
    override fun surfaceCreated(holder: android.view.SurfaceHolder) {
        surfaceHolder.value = holder
        try {
            ijkPlayer.setDisplay(holder)
        } catch (e: Exception) { }
    }
    
    override fun surfaceChanged(holder: android.view.SurfaceHolder, format: Int, width: Int, height: Int) {}
    
    override fun surfaceDestroyed(holder: android.view.SurfaceHolder) {
        // The identity check keeps a late destroy of an old surface from clearing a newer holder
        // that is already stored.
        if (surfaceHolder.value === holder) {
            surfaceHolder.value = null
        }
        // Soltar el display del reproductor
        try {
            ijkPlayer.setDisplay(null)
        } catch (e: Exception) {}
    }
}
