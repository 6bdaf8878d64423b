/*
 * Shows a modal dialog that signs an account in or registers one, with two chips at the top to
 * switch between the forms. Both forms share the name and password fields. Registration adds an
 * avatar row that opens AvatarPickerDialog, and the picked string is passed to register. The
 * confirm button sends the trimmed name to the view model's login or register together with
 * onResult. onResult ends the busy state, shows the returned message and closes the dialog only on
 * success.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.ui.RezkaViewModel
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaTextGray

/** Sign-in and registration (with an avatar) of the account; a refusal's message shows in it. */
@Composable
fun AuthDialog(viewModel: RezkaViewModel, onDismiss: () -> Unit) {
    var isRegister by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var avatar by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // Set before the view-model call and cleared only by onResult, so the confirm button stays
    // disabled until a result arrives.
    var isBusy by remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }
    // Switching between sign-in and registration drops the other form's message.
    DisposableEffect(isRegister) {
        message = null
        AuthDialogDisposeEffect()
    }
    // On failure the dialog stays open with msg shown below the fields; on success the message is
    // stored and then onDismiss closes the dialog.
    val onResult = { ok: Boolean, msg: String ->
        isBusy = false
        message = msg
        if (ok) onDismiss()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !isRegister, onClick = { isRegister = false }, label = { Text("Вход") })
                FilterChip(selected = isRegister, onClick = { isRegister = true }, label = { Text("Регистрация") })
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An avatar picked in registration mode is kept when switching back to sign-in,
                // but login never receives it.
                if (isRegister) {
                    Row(Modifier.clickable { showPicker = true }, verticalAlignment = Alignment.CenterVertically) {
                        UserAvatar(avatar, 48.dp)
                        Text("Выбрать аватар", color = CinemaTextGray, modifier = Modifier.padding(start = 12.dp))
                    }
                }
                OutlinedTextField(name, { name = it }, label = { Text("Имя") }, singleLine = true)
                // Unlike the name, the password is sent untrimmed. The confirm button needs the
                // name to be non-blank and the password to be non-empty.
                OutlinedTextField(
                    pass, { pass = it }, label = { Text("Пароль") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
                message?.let { Text(it, color = CinemaPrimary) }
            }
        },
        confirmButton = {
            Button(
                enabled = !isBusy && name.isNotBlank() && pass.isNotEmpty(),
                onClick = {
                    isBusy = true
                    if (isRegister) viewModel.register(name.trim(), pass, avatar, onResult) else viewModel.login(name.trim(), pass, onResult)
                }
            ) { Text(if (isRegister) "Зарегистрироваться" else "Войти") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена", color = CinemaTextGray) } }
    )
    // The picker is drawn outside the AlertDialog. Its choice replaces avatar, and closing it only
    // clears showPicker, so the sign-in dialog stays open.
    if (showPicker) AvatarPickerDialog(avatar, { avatar = it }, { showPicker = false })
}
