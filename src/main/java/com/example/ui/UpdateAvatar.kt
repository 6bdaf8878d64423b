/*
 * Sends the avatar to FirebaseSyncManager and reports either success with a fixed message or
 * failure with the exception's message or a fixed fallback.
 */
package com.example.ui

import com.example.data.FirebaseSyncManager

internal suspend fun updateAvatar(avatar: String, onResult: ((Boolean, String) -> Unit)?) {
    val result = FirebaseSyncManager.updateAvatar(avatar)
    if (result.isSuccess) onResult?.invoke(true, "Аватар обновлен")
    else onResult?.invoke(false, result.exceptionOrNull()?.message ?: "Ошибка обновления аватара")
}
