package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.FirebaseSyncManager
import com.example.ui.RezkaViewModel
import com.example.ui.components.AuthDialog
import com.example.ui.components.AvatarPickerDialog
import com.example.ui.components.UserAvatar
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaTextGray
import com.example.ui.theme.CinemaTextWhite

/**
 * The Settings screen: the account first. (File name: SettingsScreen.kt would make the Compose
 * compiler generate the class that ComposableSingletonsSettingsScreenKt.kt declares.)
 */
@Composable
fun SettingsScreen(viewModel: RezkaViewModel, modifier: Modifier = Modifier) {
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { AccountRow(viewModel) }
    }
}

/** The signed-in account with its avatar (tap to change it), or a sign-in button. */
@Composable
private fun AccountRow(viewModel: RezkaViewModel) {
    val user by FirebaseSyncManager.user.collectAsState()
    var showAuth by remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(user?.avatar.orEmpty(), 48.dp, Modifier.clickable(enabled = user != null) { showPicker = true })
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(user?.name ?: "Аккаунт", color = CinemaTextWhite, fontWeight = FontWeight.Bold)
            Text(message ?: if (user != null) "Синхронизация включена" else "Избранное, история и настройки на всех устройствах", color = CinemaTextGray)
        }
        if (user == null) Button(onClick = { showAuth = true }) { Text("Войти") }
        else TextButton(onClick = { showPicker = true }) { Text("Сменить аватар", color = CinemaPrimary) }
    }
    if (showAuth) AuthDialog(viewModel) { showAuth = false }
    if (showPicker) {
        AvatarPickerDialog(user?.avatar.orEmpty(), { viewModel.updateAvatar(it) { _, msg -> message = msg } }, { showPicker = false })
    }
}
