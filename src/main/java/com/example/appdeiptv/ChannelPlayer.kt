/*
 * Plays one channel from a list full screen through a single IjkMediaPlayer, and lets the user
 * step through the list, mark favourites and close the player. ChannelPlayer keeps its state in
 * remembered Compose state objects. It hands those same objects to the key handler, the pointer
 * handler, the retry check and the info-bar buttons, so every input path reads and writes one
 * shared copy. Every switch goes from previousChannel or nextChannel into changeChannel, which
 * throttles, wraps the index, resets the shared flags and calls onChannelChange. When the caller
 * passes the new channel back in, the playback effect restarts. Favourites are stored per channel
 * name in the "favorite_channels" preferences.
 */
package com.example.appdeiptv

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.danmaku.ijk.media.player.IjkMediaPlayer

// Channel changes closer together than this are ignored
private const val CHANNEL_CHANGE_INTERVAL_MS = 400L
/**
 * How long the info bar stays visible after it appears or after its highlighted option last
 * changed.
 */
private const val INFO_BAR_MS = 5000L

/**
 * channel is expected to be in channels; if it is not, currentIndex falls back to 0, so the bar
 * reads "1." and previous or next move from the first entry. isTelevision only decides whether the
 * screen takes key focus when it first appears. onClose runs for both the close button and back.
 */
@Composable
fun ChannelPlayer(
    channel: Channel,
    channels: List<Channel>,
    isTelevision: Boolean,
    onChannelChange: (Channel) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the preferences are looked up once, not on every recomposition.
    val favoritePrefs = remember { context.getSharedPreferences("favorite_channels", Context.MODE_PRIVATE) }
    val showChannelInfo = remember { mutableStateOf(false) }
    val selectedBarOption = remember { mutableIntStateOf(0) }
    // A plain one-slot array rather than Compose state, so writing the last change time causes no
    // recomposition, and every handler given it shares the same array. It starts at 0, so the
    // first switch is measured against device boot.
    val lastChannelChangeTime = remember { LongArray(1) }
    // Starts true so the loading indicator shows before the first prepare finishes.
    val isChangingChannel = remember { mutableStateOf(true) }
    val channelFailed = remember { mutableStateOf(false) }
    val videoReady = remember { mutableStateOf(false) }
    val retryCount = remember { mutableIntStateOf(0) }
    val retryTrigger = remember { mutableIntStateOf(0) }
    // Keyed on channel, so the flag is read again from the preferences each time a different
    // channel is passed in.
    val isFavorite = remember(channel) { mutableStateOf(favoritePrefs.getBoolean(channel.name, false)) }
    val surfaceHolder = remember { mutableStateOf<SurfaceHolder?>(null) }
    // One player serves the whole time this screen is shown; it is reset for each channel and
    // released only when the screen leaves composition.
    val ijkPlayer = remember { IjkMediaPlayer() }
    val retryCheck = remember { ChannelRetryCheck(retryCount, channelFailed, isChangingChannel, retryTrigger) }
    val focusRequester = remember { FocusRequester() }
    // indexOf gives -1 for a channel not in the list, which is raised to 0; a channel at position
    // 3 gives 3, shown as "4." in the bar.
    val currentIndex = channels.indexOf(channel).coerceAtLeast(0)

    DisposableEffect(Unit) {
        onDispose { ijkPlayer.release() }
    }

    // A new channel, or a new retryTrigger from ChannelRetryCheck, plays the channel again
    LaunchedEffect(channel, retryTrigger.intValue) {
        videoReady.value = false
        isChangingChannel.value = true
        // reset returns the shared player to its idle state, which it must be in before a new data
        // source can be set.
        ijkPlayer.reset()
        // surfaceHolder starts as null, so the first run can attach no display here; the holder
        // state and the player are also handed to SurfaceHolderCallback.
        ijkPlayer.setDisplay(surfaceHolder.value)
        // Listeners are set again on every run, after reset; the prepared one starts playback and
        // clears the loading state.
        ijkPlayer.setOnPreparedListener { player ->
            player.start()
            videoReady.value = true
            isChangingChannel.value = false
        }
        // Returning true reports the error as handled; the retry check itself runs in the
        // composition's coroutine scope, not inside the listener.
        ijkPlayer.setOnErrorListener { _, _, _ ->
            scope.launch { retryCheck() }
            true
        }
        ijkPlayer.setDataSource(XtreamConfig.resolveChannelUrl(channel.url))
        ijkPlayer.prepareAsync()
    }

    // The info bar hides itself a few seconds after it shows or its highlight moves
    LaunchedEffect(showChannelInfo.value, selectedBarOption.intValue) {
        // When the bar is hidden this run does nothing; while it is shown, any change of the
        // highlight cancels the pending delay and starts a full new one.
        if (showChannelInfo.value) {
            delay(INFO_BAR_MS)
            showChannelInfo.value = false
        }
    }

    if (isTelevision) {
        // Focus is requested once, so key presses reach the key handler on the outer Box without
        // the user selecting it first.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
    }

    // Back closes the player rather than being passed on to the screen below.
    BackHandler(onBack = onClose)

    // focusRequester and onKeyEvent come before focusable, so they attach to the focus target it
    // creates.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .onKeyEvent(
                ChannelKeyHandler(
                    showChannelInfo, selectedBarOption, channels, currentIndex, onChannelChange, lastChannelChangeTime,
                    isChangingChannel, channelFailed, videoReady, retryCount, favoritePrefs, channel, isFavorite
                )
            )
            .focusable()
    ) {
        // The video is drawn into an Android SurfaceView; the callback on its holder gets both the
        // player and the holder state.
        AndroidView(
            factory = { viewContext ->
                SurfaceView(viewContext).apply {
                    holder.addCallback(SurfaceHolderCallback(ijkPlayer, surfaceHolder))
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        // This transparent layer covers the video so pointer input reaches the gesture handler;
        // keyed on channels and currentIndex, it is rebuilt with fresh values when either changes.
        Box(
            modifier = Modifier
                .matchParentSize()
                .pointerInput(
                    channels,
                    currentIndex,
                    PointerGestureHandler(
                        showChannelInfo, channels, currentIndex, onChannelChange, lastChannelChangeTime,
                        selectedBarOption, isChangingChannel, channelFailed, videoReady, retryCount
                    )
                )
        )
        // Later children of the Box draw on top, so these overlays sit above the video and the
        // pointer layer.
        if (isChangingChannel.value) {
            Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = iptvGreen)
                Text("Cargando canal...", color = iptvTextPrimary)
            }
        }
        if (channelFailed.value) {
            Text(
                "No se pudo reproducir el canal",
                color = iptvRed,
                fontSize = 20.sp,
                modifier = Modifier.align(Alignment.Center)
            )
        }
        // Declared after the pointer layer, so it sits above it and takes taps on its own area.
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
            Image(painterResource(R.drawable.cerrar), contentDescription = "Cerrar")
        }
        if (showChannelInfo.value) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color(0xCC000000))
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Positions are shown from 1, so index 0 appears as "1.".
                Text(
                    "${currentIndex + 1}. ${channel.name}",
                    color = iptvTextPrimary,
                    fontSize = 20.sp,
                    modifier = Modifier.weight(1f)
                )
                // The options are numbered as the handlers number them: 0 favourite, 1 previous, 2 next
                val options = listOf(if (isFavorite.value) "★ FAVORITO" else "☆ FAVORITO", "ANTERIOR", "SIGUIENTE")
                // A click first moves the highlight, which also restarts the hide timer, and then
                // runs the option.
                options.forEachIndexed { option, label ->
                    TextButton(onClick = {
                        selectedBarOption.intValue = option
                        when (option) {
                            0 -> toggleFavorite(favoritePrefs, channel, isFavorite)
                            1 -> previousChannel(channels, currentIndex, onChannelChange, lastChannelChangeTime, showChannelInfo, selectedBarOption, isChangingChannel, channelFailed, videoReady, retryCount)
                            2 -> nextChannel(channels, currentIndex, onChannelChange, lastChannelChangeTime, showChannelInfo, selectedBarOption, isChangingChannel, channelFailed, videoReady, retryCount)
                        }
                    }) {
                        Text(label, color = if (option == selectedBarOption.intValue) iptvGreen else iptvTextPrimary)
                    }
                }
            }
        }
    }
}

/**
 * Setting it again while the bar is already up leaves the effect key unchanged, so the hide timer
 * is not restarted.
 */
fun showInfoTemporarily(showChannelInfo: MutableState<Boolean>) {
    // ChannelPlayer hides the bar again after INFO_BAR_MS
    showChannelInfo.value = true
}

/**
 * Asks for the entry before currentIndex; from index 0 of 5 channels it asks for -1, which
 * changeChannel wraps to 4.
 */
fun previousChannel(
    channels: List<Channel>,
    currentIndex: Int,
    onChannelChange: (Channel) -> Unit,
    lastChannelChangeTime: LongArray,
    showChannelInfo: MutableState<Boolean>,
    selectedBarOption: MutableIntState,
    isChangingChannel: MutableState<Boolean>,
    channelFailed: MutableState<Boolean>,
    videoReady: MutableState<Boolean>,
    retryCount: MutableIntState
) {
    changeChannel(channels, currentIndex - 1, onChannelChange, lastChannelChangeTime, showChannelInfo, selectedBarOption, isChangingChannel, channelFailed, videoReady, retryCount)
}

/**
 * Asks for the entry after currentIndex; from the last index 4 of 5 it asks for 5, which
 * changeChannel wraps to 0.
 */
fun nextChannel(
    channels: List<Channel>,
    currentIndex: Int,
    onChannelChange: (Channel) -> Unit,
    lastChannelChangeTime: LongArray,
    showChannelInfo: MutableState<Boolean>,
    selectedBarOption: MutableIntState,
    isChangingChannel: MutableState<Boolean>,
    channelFailed: MutableState<Boolean>,
    videoReady: MutableState<Boolean>,
    retryCount: MutableIntState
) {
    changeChannel(channels, currentIndex + 1, onChannelChange, lastChannelChangeTime, showChannelInfo, selectedBarOption, isChangingChannel, channelFailed, videoReady, retryCount)
}

// Goes to the channel at newIndex, wrapping at both ends, with the player's state set for it
private fun changeChannel(
    channels: List<Channel>,
    newIndex: Int,
    onChannelChange: (Channel) -> Unit,
    lastChannelChangeTime: LongArray,
    showChannelInfo: MutableState<Boolean>,
    selectedBarOption: MutableIntState,
    isChangingChannel: MutableState<Boolean>,
    channelFailed: MutableState<Boolean>,
    videoReady: MutableState<Boolean>,
    retryCount: MutableIntState
) {
    // uptimeMillis does not follow changes to the wall clock, so such changes cannot upset the
    // throttle.
    val now = SystemClock.uptimeMillis()
    // An empty list returns before the modulo below could run on a size of zero. Example: last
    // switch at 10,000 ms and a request at 10,300 ms give 300 < 400, so the request is ignored; at
    // 10,450 ms it goes through.
    if (channels.isEmpty() || now - lastChannelChangeTime[0] < CHANNEL_CHANGE_INTERVAL_MS) return
    // The time is recorded before onChannelChange, so even a switch the caller turns into a PIN
    // request counts toward the interval.
    lastChannelChangeTime[0] = now
    showChannelInfo.value = false
    // The bar closes and its highlight returns to the favourite option, so it reopens with option
    // 0 selected.
    selectedBarOption.value = 0
    isChangingChannel.value = true
    channelFailed.value = false
    videoReady.value = false
    // Resetting to 0 keeps the next channel from inheriting this channel's failed attempts.
    retryCount.value = 0
    // Adding size before the modulo keeps the result non-negative for newIndex down to -size; with
    // 5 channels, -1 gives 4 and 5 gives 0.
    onChannelChange(channels[(newIndex + channels.size) % channels.size])
}

/**
 * The state is flipped first and its new value stored, so screen and preferences agree; apply
 * writes asynchronously. The key is channel.name, so channels with the same name share one flag.
 */
fun toggleFavorite(favoritePrefs: SharedPreferences, channel: Channel, isFavorite: MutableState<Boolean>) {
    isFavorite.value = !isFavorite.value
    favoritePrefs.edit().putBoolean(channel.name, isFavorite.value).apply()
}
