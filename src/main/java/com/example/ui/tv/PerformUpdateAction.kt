package com.example.ui.tv

import android.content.Context

import androidx.compose.runtime.State

import com.example.data.UpdateManager
import com.example.data.UpdateState

/**
 * Action of the update card: starts the download, installs the downloaded APK or
 * dismisses a failed update, depending on the current [UpdateState].
 */
suspend fun performUpdateAction(
    context: Context,
    updateState: State<UpdateState>
) {
    // The state is read once, and the branch acts on that single value.
    when (val s = updateState.value) {
        is UpdateState.UpdateAvailable -> {
            UpdateManager.startDownload(context, s.downloadUrl)
        }
        is UpdateState.ReadyToInstall -> {
            UpdateManager.installApk(context, s.apkFile)
        }
        is UpdateState.Error -> {
            UpdateManager.dismissUpdate()
        }
        else -> {}
    }
}
