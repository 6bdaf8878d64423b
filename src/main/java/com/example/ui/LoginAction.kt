/*
 * Logs in via FirebaseSyncManager using the view model's repository and reports the outcome and a
 * message to the callback.
 */
package com.example.ui

import com.example.data.FirebaseSyncManager

/**
 * Вход через FirebaseSyncManager и передача результата в колбэк UI.
 */
internal class LoginAction(
    private val loginName: String,
    private val loginPass: String,
    private val viewModel: RezkaViewModel,
    private val onResult: (Boolean, String) -> Unit,
) {
    suspend fun run() {
        val result = FirebaseSyncManager.login(loginName, loginPass, viewModel.repository)
        // Both branches fall back to fixed text, so the message passed is never null.
        if (result.isSuccess) {
            onResult(true, result.getOrNull() ?: "Вход выполнен")
        } else {
            onResult(false, result.exceptionOrNull()?.message ?: "Ошибка авторизации")
        }
    }
}
