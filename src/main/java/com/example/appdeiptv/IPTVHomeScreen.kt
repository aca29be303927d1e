/*
 * Shows the home screen: a header with the parental-control switch, refresh and logout, then a
 * search field, a scrolling row of group chips and the list of matching channels. It keeps only
 * the search text and the exit-dialog flag. The selected group, the switch state and every action
 * come from the caller, which decides what each tap actually does. The visible list is recomputed
 * on each recomposition from channels, selectedGroup and the search text. Back opens an exit
 * dialog instead of leaving straight away.
 */
package com.example.appdeiptv

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onChannelSelected gets the tapped channel together with the filtered list it was tapped in, so
 * the caller can let the player step through just that list.
 */
@Composable
fun IPTVHomeScreen(
    channels: List<Channel>,
    selectedGroup: String,
    parentalControlEnabled: Boolean,
    onParentalControlToggle: () -> Unit,
    onGroupSelected: (String) -> Unit,
    onChannelSelected: (Channel, List<Channel>) -> Unit,
    onRefreshChannels: () -> Unit,
    onLogoutClick: () -> Unit
) {
    val activity = LocalActivity.current
    var search by remember { mutableStateOf("") }
    var showExitDialog by remember { mutableStateOf(false) }
    val groups = listOf("TODOS") + channels.map { it.group }.distinct()
    val shownChannels = channels.filter {
        (selectedGroup == "TODOS" || it.group == selectedGroup) && it.name.contains(search.trim(), ignoreCase = true)
    }

    BackHandler { showExitDialog = true }

    IptvScreen {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("MI TV", fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("Control parental", color = iptvTextSecondary)
                // The switch ignores the value it is given and only asks the caller to toggle. It
                // therefore moves only when the caller changes parentalControlEnabled, for example
                // after a PIN is accepted.
                Switch(checked = parentalControlEnabled, onCheckedChange = { onParentalControlToggle() })
                IconButton(onClick = onRefreshChannels) {
                    Image(painterResource(R.drawable.boton_actualizar), contentDescription = "Actualizar canales")
                }
                TextButton(onClick = onLogoutClick) {
                    Text("CERRAR SESIÓN", color = iptvRed)
                }
            }
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                placeholder = MainActivityContent.searchPlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                groups.forEach { group ->
                    FilterChip(
                        selected = group == selectedGroup,
                        onClick = { onGroupSelected(group) },
                        label = { Text(group) },
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
            }
            LazyColumn {
                // Each row passes shownChannels, the list after group and search filtering.
                items(shownChannels) { channel ->
                    Text(
                        channel.name,
                        fontSize = 18.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onChannelSelected(channel, shownChannels) }
                            .padding(vertical = 12.dp)
                    )
                }
            }
        }

        if (showExitDialog) {
            // Confirming finishes the activity; when no activity is available the button does
            // nothing.
            AlertDialog(
                onDismissRequest = { showExitDialog = false },
                title = MainActivityContent.exitDialogTitle,
                text = MainActivityContent.exitDialogText,
                confirmButton = {
                    TextButton(onClick = { activity?.finish() }, content = MainActivityContent.exitConfirmText)
                },
                dismissButton = {
                    TextButton(onClick = { showExitDialog = false }, content = MainActivityContent.exitCancelText)
                }
            )
        }
    }
}
