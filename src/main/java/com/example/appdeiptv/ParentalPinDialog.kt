/*
 * Shows a Compose alert dialog that either unlocks with an existing parental PIN or creates a new
 * one. The mode depends on whether ParentalControlStorage reports a stored PIN. Typed values and
 * the current error message live in remembered state. The confirm button first checks the length,
 * then either verifies the PIN against storage or checks that the confirmation matches before
 * saving it. Success calls onUnlocked, and both cancel paths call onDismiss; the dialog has no
 * visibility state of its own.
 */
package com.example.appdeiptv

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun ParentalPinDialog(
    context: Context,
    onUnlocked: () -> Unit,
    onDismiss: () -> Unit
) {
    // Read on every recomposition rather than remembered, and it picks the title, the fields and
    // the button action between unlock mode and create mode.
    val hasPin = ParentalControlStorage.hasPin(context)
    // These survive recomposition through remember, and an empty error string means no message is
    // shown.
    var pin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(if (hasPin) "Control parental" else "Crear PIN parental")
        },
        text = {
            Column(modifier = Modifier.padding(top = 8.dp)) {
                Text(if (hasPin) "Ingresa tu PIN de 4 dígitos." else "Crea un PIN de 4 dígitos para proteger los canales para adultos.")
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = pin,
                    onValueChange = { value ->
                        if (value.length <= 4 && value.all { it.isDigit() }) {
                            // Clearing the error on any accepted edit hides a stale message as
                            // soon as the user corrects the PIN.
                            pin = value
                            error = ""
                        }
                    },
                    singleLine = true,
                    label = { Text("PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
                // The confirmation field exists only in create mode, so confirmPin stays empty
                // when a PIN is already stored.
                if (!hasPin) {
                    Spacer(modifier = Modifier.height(10.dp))
                    OutlinedTextField(
                        value = confirmPin,
                        onValueChange = { value ->
                            if (value.length <= 4 && value.all { it.isDigit() }) {
                                confirmPin = value
                                error = ""
                            }
                        },
                        singleLine = true,
                        label = { Text("Confirmar PIN") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                }
                // The message gets space only when there is one, which keeps the layout compact
                // otherwise.
                if (error.isNotBlank()) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(error, color = iptvRed)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (pin.length != 4) {
                        // The length is checked before anything else, so a PIN like "123" never
                        // reaches verifyPin or savePin.
                        error = "El PIN debe tener 4 dígitos."
                        return@TextButton
                    }

                    if (hasPin) {
                        // A wrong PIN keeps the dialog open with a message, and the typed PIN is
                        // not cleared.
                        if (ParentalControlStorage.verifyPin(context, pin)) {
                            onUnlocked()
                        } else {
                            error = "PIN incorrecto."
                        }
                    } else {
                        // This runs before the equality check, so "1234" with a confirmation of
                        // "12" reports "Confirma el PIN." rather than a mismatch.
                        if (confirmPin.length != 4) {
                            error = "Confirma el PIN."
                            return@TextButton
                        }

                        if (pin != confirmPin) {
                            error = "Los PIN no coinciden."
                            return@TextButton
                        }

                        // The PIN is saved before onUnlocked runs, so storage already holds it
                        // when the callback fires.
                        ParentalControlStorage.savePin(context, pin)
                        onUnlocked()
                    }
                }
            ) {
                Text(if (hasPin) "DESBLOQUEAR" else "GUARDAR PIN")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel shares onDismiss with onDismissRequest, so it behaves the same as
                // dismissing the dialog from outside.
                Text("CANCELAR")
            }
        }
    )
}
