/*
 * Decodes a picked image on the IO dispatcher and then clears the processing flag. On success it
 * passes the resulting string to the selection callback and dismisses; a null result only clears
 * the flag.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handlePickedPhoto(
    context: Context,
    uri: Uri,
    isProcessingPhoto: MutableState<Boolean>,
    onAvatarSelected: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val base64Str = withContext(Dispatchers.IO) {
        processPickedImage(context, uri)
    }
    isProcessingPhoto.value = false
    if (base64Str != null) {
        onAvatarSelected(base64Str)
        onDismiss()
    }
}
