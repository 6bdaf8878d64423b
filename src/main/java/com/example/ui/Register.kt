/*
 * Registers through FirebaseSyncManager and reports a success flag and a message to onResult.
 */
package com.example.ui

import com.example.data.FirebaseSyncManager

suspend fun register(
    loginName: String,
    loginPass: String,
    avatar: String,
    model: RezkaViewModel,
    onResult: (Boolean, String) -> Unit
) {
    val result = FirebaseSyncManager.register(loginName, loginPass, avatar, model.repository)
    if (result.isSuccess) {
        onResult(true, "Регистрация успешна")
    } else {
        // Uses a fixed text when the failure carries no exception message.
        val msg = result.exceptionOrNull()?.message ?: "Ошибка регистрации"
        onResult(false, msg)
    }
}
