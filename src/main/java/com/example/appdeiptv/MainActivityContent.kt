/*
 * Decides which screen the app shows and holds all app-level state: credentials, the channel list,
 * the selected group and channel, and the parental-control flags. On first composition it moves
 * old plain-preference credentials into SecureLoginStorage. A login effect keyed on retryCount
 * then logs in with the saved credentials and loads channels while the loading screen shows. Its
 * outcome selects the loading, no-connection, login, home or player screen, checked in that order.
 * When the control is on and not unlocked, moves to an adult group or channel wait as pending
 * requests, as do switch changes that need the PIN. ParentalPinDialog's confirm applies a pending
 * request, and either confirm or dismiss clears it. The exit-dialog and search-placeholder slots
 * for IPTVHomeScreen are kept here as composable values.
 */
package com.example.appdeiptv

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object MainActivityContent {
    /**
     * State below is held with remember, so it lasts while this composition does and starts again
     * if the activity is recreated.
     */
    internal val app: @Composable () -> Unit = {
        val context = LocalContext.current
        var refreshingChannels by remember {
            // Guards the refresh action so only one refresh runs at a time.
            mutableStateOf(false)
        }
        val scope = rememberCoroutineScope()
        val prefs = remember {
            context.getSharedPreferences(
                "login_prefs",
                Context.MODE_PRIVATE
            )
        }
        // Credentials still kept in plain preferences are moved into secure storage once
        val credentials = remember {
            // When secure storage is empty, the username and password still kept in plain
            // preferences are moved into it. This runs once, because `remember` keeps the result.
            // If either value is blank, nothing is moved and the result is null.
            SecureLoginStorage.load(context) ?: run {
                // getString may give null, which becomes an empty string here so the blank check
                // below rejects it.
                val legacyUser = prefs.getString("username", "") ?: ""
                val legacyPass = prefs.getString("password", "") ?: ""
                if (legacyUser.isNotBlank() && legacyPass.isNotBlank()) {
                    SecureLoginStorage.save(
                        context,
                        legacyUser,
                        legacyPass
                    )
                    // This clears every key in "login_prefs", not only the two it reads. It runs
                    // only after the credentials are saved to secure storage, so a failed move
                    // never loses them.
                    prefs.edit()
                        .clear()
                        .apply()
                    StoredCredentials(legacyUser, legacyPass)
                } else {
                    null
                }
            }
        }
        var loggedIn by remember {
            // Starts false; only the login effect, the login form, and the session-clear and
            // logout paths change it.
            mutableStateOf(false)
        }
        var savedUser by remember {
            // Seeded from the loaded credentials, or empty when none were found, in which case the
            // login effect makes no request.
            mutableStateOf(credentials?.username ?: "")
        }
        var savedPass by remember {
            mutableStateOf(credentials?.password ?: "")
        }
        var checkingLogin by remember {
            // Starts true so the first frame shows the loading screen while the login effect runs.
            mutableStateOf(true)
        }
        var connectionError by remember {
            mutableStateOf(false)
        }
        var retryCount by remember {
            // Changed only by the retry button, and each increment restarts the login effect.
            mutableIntStateOf(0)
        }
        var liveChannels by remember {
            mutableStateOf<List<Channel>>(
                emptyList()
            )
        }
        var selectedChannel by remember {
            // null means the home screen is shown; a channel means the player is open on it.
            mutableStateOf<Channel?>(
                null
            )
        }
        var selectedGroup by remember {
            mutableStateOf("TODOS")
        }
        var channelsForPlayer by remember {
            // The list the player steps through, normally the filtered list the channel was tapped
            // in.
            mutableStateOf<List<Channel>>(
                emptyList()
            )
        }
        var parentalControlUnlocked by remember {
            // Set only by a PIN unlock; while true, adult groups and channels open without asking.
            mutableStateOf(false)
        }
        var parentalControlEnabled by remember {
            // The stored enabled state is read once, on first composition. After that it changes
            // only through the toggle and the dialog.
            mutableStateOf(ParentalControlStorage.isEnabled(context))
        }
        var pendingParentalControlEnabled by remember {
            // true or false asks to switch the control to that value once the PIN is confirmed;
            // null marks the dialog as an unlock.
            mutableStateOf<Boolean?>(
                null
            )
        }
        var pendingParentalGroup by remember {
            // This and the next two fields remember where the user was heading when the PIN was
            // asked for.
            mutableStateOf<String?>(null)
        }
        var pendingParentalChannel by remember {
            mutableStateOf<Channel?>(
                null
            )
        }
        var pendingParentalList by remember {
            mutableStateOf<List<Channel>>(
                emptyList()
            )
        }
        var showParentalPinDialog by remember {
            mutableStateOf(false)
        }
        val configuration = LocalConfiguration.current
        // Only the device-type bits of `uiMode` are compared, so night-mode bits do not affect the
        // result.
        val isTelevision =
            (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        // This is keyed on `retryCount`, so each increment cancels and restarts the whole login
        // attempt with the latest saved credentials.
        LaunchedEffect(
            retryCount
        ) {
            // Any earlier error is cleared first, while the loading screen stays up until
            // checkingLogin is reset at the end.
            connectionError = false
            // The server is chosen again on every attempt, including retries. Its duration is not
            // counted toward the minimum loading time.
            ServerSelector.selectBestServer()
            val startTime = System.currentTimeMillis()
            // The credentials are copied once, so this attempt uses the values saved when it
            // started.
            val user = savedUser
            val pass = savedPass
            // With blank credentials no request is made. `loggedIn` stays false, so the login form
            // appears once the loading delay ends.
            if (user.isNotBlank() && pass.isNotBlank()) {
                val login = XtreamApi.login(
                    user,
                    pass
                )
                if (!login.success) {
                    Log.e(
                        "XTREAM",
                        "Login automático rechazado: ${login.message}"
                    )
                    // Only a rejection that asks for the session to be cleared wipes the stored
                    // credentials and drops back to the login form. Any other failure keeps them
                    // and shows the retry screen, so a transient outage never logs the user out.
                    if (login.shouldClearSession) {
                        SecureLoginStorage.clear(
                            context
                        )
                        prefs.edit()
                            .clear()
                            .apply()
                        // With both blanked, any later attempt finds no credentials and makes no
                        // request.
                        savedUser = ""
                        savedPass = ""
                        liveChannels = emptyList()
                        channelsForPlayer = emptyList()
                        selectedChannel = null
                        selectedGroup = "TODOS"
                        connectionError = false
                        loggedIn = false
                    } else {
                        connectionError = true
                        loggedIn = false
                    }
                } else {
                    try {
                        // Categories are fetched first and handed to the channel request.
                        val categories =
                            XtreamApi.getLiveCategories(
                                savedUser,
                                savedPass
                            )

                        val channels =
                            XtreamApi.getLiveChannels(
                                savedUser,
                                savedPass,
                                categories
                            )

                        // A valid login that returns no channels counts as a connection error, not
                        // as a logged-in state. This way the home screen never opens with an empty
                        // list.
                        if (channels.isNotEmpty()) {
                            liveChannels = channels
                            loggedIn = true
                            connectionError = false
                        } else {
                            Log.e(
                                "XTREAM",
                                "Cuenta válida pero sin canales"
                            )
                            loggedIn = false
                            connectionError = true
                        }
                    } catch (e: Exception) {
                        Log.e(
                            "XTREAM",
                            "Error cargando canales",
                            e
                        )
                        loggedIn = false
                        connectionError = true
                    }
                }
            }
            // The loading screen stays up for at least 5000 ms, counted from after server
            // selection. For example, if login and loading take 1200 ms, the delay is 3800 ms. If
            // they take 6000 ms, there is no delay. The wait also applies when there are no saved
            // credentials.
            val elapsed = System.currentTimeMillis() - startTime
            val minimumLoadingTime = 5000L
            if (elapsed < minimumLoadingTime) {
                delay(
                    minimumLoadingTime - elapsed
                )
            }
            // This must be the last step. The screens are chosen in order (loading, then error,
            // then login, then content), so clearing it earlier would show a half-finished result.
            checkingLogin = false
        }
        MaterialTheme {
            // Because of this order, the loading screen hides every other state and an error hides
            // the login form.
            if (checkingLogin) {
                LoadingLoginScreen()
            } else if (connectionError) {
                NoConnectionScreen {
                    // `checkingLogin` is set before `retryCount` changes, so the loading screen
                    // covers the restarted attempt instead of briefly showing the login form.
                    checkingLogin = true
                    connectionError = false
                    retryCount++
                }
            } else if (!loggedIn) {
                // The form hands back credentials and their channels; the app counts as logged in
                // at once, without rerunning the login effect, and the credentials are saved
                // securely for the next start.
                LoginScreen { user, pass, channels ->
                    savedUser = user
                    savedPass = pass
                    liveChannels = channels
                    loggedIn = true
                    SecureLoginStorage.save(
                        context,
                        user,
                        pass
                    )
                }
            } else {
                if (selectedChannel == null) {
                    // The home screen gets the full list; its group and search filters are applied
                    // inside IPTVHomeScreen.
                    IPTVHomeScreen(
                        channels = liveChannels,
                        selectedGroup = selectedGroup,
                        parentalControlEnabled = parentalControlEnabled,
                        onParentalControlToggle = {
                            if (parentalControlEnabled) {
                                // Turning the control off always needs the PIN. The change is held
                                // as pending until the dialog is confirmed.
                                pendingParentalControlEnabled = false
                                // The other pending fields are cleared, so a confirm only changes
                                // the switch and navigates nowhere.
                                pendingParentalGroup = null
                                pendingParentalChannel = null
                                pendingParentalList = emptyList()
                                showParentalPinDialog = true
                            } else if (ParentalControlStorage.hasPin(
                                    context
                                )
                            ) {
                                // When a PIN already exists, turning the control on needs no
                                // dialog. Any earlier unlock is dropped, so adult content is
                                // locked again.
                                ParentalControlStorage.setEnabled(
                                    context,
                                    true
                                )
                                parentalControlEnabled = true
                                parentalControlUnlocked = false
                            } else {
                                // With no PIN stored yet, enabling goes through the dialog, and
                                // the switch happens only on confirm.
                                pendingParentalControlEnabled = true
                                pendingParentalGroup = null
                                pendingParentalChannel = null
                                pendingParentalList = emptyList()
                                showParentalPinDialog = true
                            }
                        },
                        onGroupSelected = { group ->
                            if (parentalControlEnabled && ParentalRules.isAdultGroup(
                                    group
                                ) && !parentalControlUnlocked
                            ) {
                                // The group is selected only once the PIN is accepted; until then
                                // the current group stays.
                                pendingParentalGroup = group
                                pendingParentalChannel = null
                                pendingParentalList = emptyList()
                                // A null pending toggle marks this dialog as an unlock request,
                                // not a request to switch the control on or off.
                                pendingParentalControlEnabled = null
                                showParentalPinDialog = true
                            } else {
                                // Non-adult groups, or any group while the control is off or
                                // unlocked, are selected straight away.
                                selectedGroup = group
                            }
                        },
                        onChannelSelected = { channel, channelsInGroup ->
                            if (parentalControlEnabled && ParentalRules.isAdultChannel(
                                    channel
                                ) && !parentalControlUnlocked
                            ) {
                                // The channel and its group list are kept so the player can open
                                // with the same list once the PIN is accepted.
                                pendingParentalChannel = channel
                                pendingParentalList = channelsInGroup
                                pendingParentalGroup = null
                                showParentalPinDialog = true
                            } else {
                                // The filtered list is kept so the player moves only within the
                                // group and search the channel was tapped in.
                                channelsForPlayer = channelsInGroup
                                selectedChannel = channel
                            }
                        },
                        onRefreshChannels = {
                            if (!refreshingChannels) {
                                // This flag lets only one refresh run at a time. Taps while a
                                // refresh is running are ignored.
                                refreshingChannels = true
                                Log.d(
                                    "XTREAM",
                                    "===== ACTUALIZANDO CANALES ====="
                                )
                                // The requests run in a coroutine of this composition's scope, so
                                // the home screen stays usable while they load.
                                scope.launch {
                                    try {
                                        val categories =
                                            XtreamApi.getLiveCategories(
                                                savedUser,
                                                savedPass
                                            )

                                        Log.d(
                                            "XTREAM",
                                            "Categorías recibidas: ${categories.size}"
                                        )

                                        val newChannels =
                                            XtreamApi.getLiveChannels(
                                                savedUser,
                                                savedPass,
                                                categories
                                            )

                                        Log.d(
                                            "XTREAM",
                                            "Canales recibidos: ${newChannels.size}"
                                        )

                                        // An empty reply keeps the current list rather than
                                        // blanking the home screen.
                                        if (newChannels.isNotEmpty()) {
                                            // Only liveChannels is replaced; channelsForPlayer and
                                            // the selected group are left as they were.
                                            liveChannels = newChannels

                                            Log.d(
                                                "XTREAM",
                                                "===== ACTUALIZACIÓN COMPLETADA ====="
                                            )
                                        }
                                    } catch (e: Exception) {
                                        Log.e(
                                            "XTREAM",
                                            "ERROR ACTUALIZANDO CANALES",
                                            e
                                        )
                                    } finally {
                                        // The flag is released in `finally` so that a failed
                                        // refresh does not block later ones.
                                        refreshingChannels = false
                                    }
                                }
                            }
                        },
                        onLogoutClick = {
                            SecureLoginStorage.clear(
                                context
                            )
                            prefs.edit()
                                .clear()
                                .apply()
                            savedUser = ""
                            savedPass = ""
                            liveChannels = emptyList()
                            channelsForPlayer = emptyList()
                            selectedChannel = null
                            selectedGroup = "TODOS"
                            parentalControlUnlocked = false
                            loggedIn = false
                        }
                    )
                } else {
                    // `selectedChannel` is non-null here, because the null case is handled by the
                    // branch above.
                    val channel = selectedChannel!!
                    // If no group list was passed, the player falls back to the full channel list.
                    val channelList = if (channelsForPlayer.isNotEmpty()) channelsForPlayer else liveChannels
                    // isTelevision comes from the UI mode computed above, so the player takes key
                    // focus only on TV devices.
                    ChannelPlayer(
                        channel = channel,
                        channels = channelList,
                        isTelevision = isTelevision,
                        onChannelChange = { newChannel ->
                            if (parentalControlEnabled && ParentalRules.isAdultChannel(
                                    newChannel
                                ) && !parentalControlUnlocked
                            ) {
                                // selectedChannel is not changed here, so the current channel
                                // keeps playing behind the dialog and stays on if the dialog is
                                // dismissed.
                                pendingParentalChannel = newChannel
                                // The same fallback is used here, so the confirmed channel opens
                                // with a non-empty list whenever channels are loaded.
                                pendingParentalList = channelsForPlayer.ifEmpty {
                                    liveChannels
                                }
                                pendingParentalGroup = null
                                showParentalPinDialog = true
                            } else {
                                selectedChannel = newChannel
                            }
                        },
                        onClose = {
                            selectedChannel = null
                        }
                    )
                }
            }
            // The dialog is placed after the screen content, so it is drawn above whichever screen
            // is showing.
            if (showParentalPinDialog) {
                ParentalPinDialog(
                    context = context,
                    onUnlocked = {
                        showParentalPinDialog = false
                        val pendingEnabled = pendingParentalControlEnabled
                        if (pendingEnabled != null) {
                            // The stored and on-screen states change together, and any unlock is
                            // dropped, so turning the control off and on again requires the PIN
                            // again for adult content.
                            ParentalControlStorage.setEnabled(
                                context,
                                pendingEnabled
                            )
                            parentalControlEnabled = pendingEnabled
                            parentalControlUnlocked = false
                        } else {
                            // The unlock lasts until the control is switched on again, toggled
                            // through the dialog, or the user logs out. It covers all adult groups
                            // and channels from then on.
                            parentalControlUnlocked = true
                            // This finishes the navigation that was interrupted by the PIN
                            // request, if there was one.
                            pendingParentalGroup?.let { selectedGroup = it }
                            // The remembered list, or the full list when it is empty, becomes the
                            // player's list before the player opens on the channel.
                            pendingParentalChannel?.let { channel ->
                                channelsForPlayer = pendingParentalList.ifEmpty {
                                    liveChannels
                                }
                                selectedChannel = channel
                            }
                        }
                        pendingParentalControlEnabled = null
                        pendingParentalGroup = null
                        pendingParentalChannel = null
                        pendingParentalList = emptyList()
                    },
                    onDismiss = {
                        showParentalPinDialog = false
                        pendingParentalControlEnabled = null
                        pendingParentalGroup = null
                        pendingParentalChannel = null
                        pendingParentalList = emptyList()
                    }
                )
            }
        }
    }

    /**
     * These composable lambdas are kept as values so IPTVHomeScreen can pass them straight into
     * the AlertDialog slots.
     */
    internal val exitDialogTitle: @Composable () -> Unit = {
        Text(
            "Salir de MI TV"
        )
    }

    internal val exitDialogText: @Composable () -> Unit = {
        Text(
            "¿Deseas salir de la aplicación?"
        )
    }

    /**
     * The button texts take a RowScope receiver because TextButton's content slot is a row.
     */
    internal val exitConfirmText: @Composable RowScope.() -> Unit = {
        Text(
            "SALIR",
            color = iptvRed
        )
    }

    internal val exitCancelText: @Composable RowScope.() -> Unit = {
        Text(
            "CANCELAR",
            color = iptvGreen
        )
    }

    /**
     * Placeholder for the search field, drawn in the secondary text colour.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            "Buscar canal...",
            color = iptvTextSecondary
        )
    }
}
