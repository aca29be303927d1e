package com.example.appdeiptv

import androidx.compose.runtime.MutableState

private suspend fun loginAndLoadChannels(
    onLoginSuccess: (String, String, List<Channel>) -> Unit,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
) {
    loading.value = true
    errorMessage.value = ""

    val auth = XtreamApi.login(username.value.trim(), password.value.trim())

    if (!auth.success) {
        errorMessage.value = auth.message
        // This reset is needed because the early return skips the final reset below.
        loading.value = false
        return
    }

    try {
        val categories = XtreamApi.getLiveCategories(username.value.trim(), password.value.trim())
        val channels = XtreamApi.getLiveChannels(username.value.trim(), password.value.trim(), categories)

        // An empty list counts as a failure, so the callback only ever receives a non-empty
        // channel list.
        if (channels.isEmpty()) {
            errorMessage.value = "No se encontraron canales"
        } else {
            onLoginSuccess(username.value.trim(), password.value.trim(), channels)
        }
    } catch (e: Exception) {
        // Exception messages can be null, hence the fallback text.
        errorMessage.value = e.message ?: "Error cargando canales"
    }

    loading.value = false
}
