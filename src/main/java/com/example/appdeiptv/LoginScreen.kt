/*
 * Collects a username and password in a Compose form and, on button press, runs a login flow in a
 * coroutine. The flow authenticates with XtreamApi, loads live categories and then the channels
 * for them, and passes the trimmed credentials and channel list to the caller's callback.
 * LoginScreen creates the loading, error, username and password state holders and passes them to
 * the suspend helper. The helper changes those holders, which makes the form recompose. The
 * loading screen and the no-connection screen are stateless and are also wrapped in IptvScreen.
 */
package com.example.appdeiptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Credentials are trimmed on every read, so "  user " becomes "user" both for the API calls and
 * for the callback.
 */
private suspend fun loginAndLoadChannels(
    onLoginSuccess: (String, String, List<Channel>) -> Unit,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
) {
    // Setting loading to true disables the button on the next recomposition and switches its
    // label. Clearing the error hides the message left by the previous attempt.
    loading.value = true
    errorMessage.value = ""

    // This call sits outside the try block below, so only its returned success flag and message
    // are handled here.
    val auth = XtreamApi.login(username.value.trim(), password.value.trim())

    // This path must reset loading itself because it returns before the reset at the end of the
    // function.
    if (!auth.success) {
        errorMessage.value = auth.message
        loading.value = false
        return
    }

    try {
        // Categories are fetched first because getLiveChannels takes them as an argument.
        val categories = XtreamApi.getLiveCategories(username.value.trim(), password.value.trim())
        val channels = XtreamApi.getLiveChannels(username.value.trim(), password.value.trim(), categories)

        // An empty channel list is reported as an error, so onLoginSuccess is called only with a
        // non-empty list.
        if (channels.isEmpty()) {
            errorMessage.value = "No se encontraron canales"
        } else {
            onLoginSuccess(username.value.trim(), password.value.trim(), channels)
        }
    } catch (e: Exception) {
        // Falls back to a fixed text when the exception carries no message.
        errorMessage.value = e.message ?: "Error cargando canales"
    }

    // Reached after the empty-list, success and caught-exception paths, and on success only after
    // onLoginSuccess has returned.
    loading.value = false
}

@Composable
fun LoginScreen(onLoginSuccess: (String, String, List<Channel>) -> Unit) {
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    IptvScreen {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text("MI TV", fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(24.dp))
            OutlinedTextField(
                value = username.value,
                onValueChange = { username.value = it },
                label = { Text("Usuario") },
                singleLine = true
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("Contraseña") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
            Spacer(modifier = Modifier.height(16.dp))
            Button(
                onClick = {
                    scope.launch {
                        loginAndLoadChannels(onLoginSuccess, loading, errorMessage, username, password)
                    }
                },
                enabled = !loading.value
            ) {
                Text(if (loading.value) "INGRESANDO..." else "INGRESAR")
            }
            // The error line and its spacer appear only for non-blank text, and each new attempt
            // clears that text.
            if (errorMessage.value.isNotBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(errorMessage.value, color = iptvRed)
            }
        }
    }
}

/**
 * Shows a static title and spinner with no state or callbacks.
 */
@Composable
fun LoadingLoginScreen() {
    IptvScreen {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text("MI TV", fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(24.dp))
            CircularProgressIndicator(color = iptvGreen)
            Spacer(modifier = Modifier.height(12.dp))
            Text("Cargando...", color = iptvTextSecondary)
        }
    }
}

/**
 * Holds no state and leaves the retry action entirely to the caller.
 */
@Composable
fun NoConnectionScreen(onRetry: () -> Unit) {
    IptvScreen {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text("Sin conexión con el servidor", fontSize = 20.sp)
            Spacer(modifier = Modifier.height(16.dp))
            Button(onClick = onRetry) {
                Text("REINTENTAR")
            }
        }
    }
}
