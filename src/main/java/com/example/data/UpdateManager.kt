package com.example.data

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Where the app's own update stands. */
sealed class UpdateState {
    object Idle : UpdateState()
    data class UpdateAvailable(val versionName: String, val downloadUrl: String) : UpdateState()
    data class Downloading(val versionName: String) : UpdateState()
    data class ReadyToInstall(val apkFile: File) : UpdateState()
    data class Error(val message: String) : UpdateState()
}

/**
 * The app's updates: a version record at the "update_server" setting ({"versionCode",
 * "versionName", "url"}), a newer one downloaded, then handed to the system's package installer.
 */
object UpdateManager {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state

    /** Asks the update server for its version; a newer one than the app's becomes UpdateAvailable. */
    suspend fun checkForUpdate(context: Context) = withContext(Dispatchers.IO) {
        val server = RezkaService.getSetting("update_server", "").trimEnd('/')
        if (server.isEmpty() || _state.value !is UpdateState.Idle) return@withContext
        runCatching {
            val json = RezkaService.client.newCall(Request.Builder().url("$server/version.json").build()).execute().use {
                if (!it.isSuccessful) throw Exception("HTTP ${it.code}")
                JSONObject(it.body?.string().orEmpty())
            }
            @Suppress("DEPRECATION")
            val current = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            if (json.getInt("versionCode") > current) {
                _state.value = UpdateState.UpdateAvailable(json.optString("versionName"), json.getString("url"))
            }
        }
    }

    suspend fun startDownload(context: Context, downloadUrl: String) = withContext(Dispatchers.IO) {
        val available = _state.value as? UpdateState.UpdateAvailable
        _state.value = UpdateState.Downloading(available?.versionName.orEmpty())
        val file = File(context.cacheDir, "update.apk")
        _state.value = try {
            DownloadHelper.fetchToFile(downloadUrl, file)
            UpdateState.ReadyToInstall(file)
        } catch (e: Exception) {
            UpdateState.Error("Не удалось загрузить обновление: ${e.message}")
        }
    }

    /**
     * Writes the APK into a package installer session and commits it; the session's status comes to
     * [InstallResultReceiver], which starts the system's confirmation screen.
     */
    suspend fun installApk(context: Context, apkFile: File) = withContext(Dispatchers.IO) {
        try {
            val installer = context.packageManager.packageInstaller
            val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            installer.openSession(sessionId).use { session ->
                session.openWrite("update.apk", 0, apkFile.length()).use { out -> apkFile.inputStream().use { it.copyTo(out) } }
                // Mutable: the system adds the status, and the confirmation screen's intent, to it.
                val intent = PendingIntent.getBroadcast(context, sessionId, Intent("com.example.UPDATE_INSTALLED").setPackage(context.packageName), PendingIntent.FLAG_MUTABLE)
                session.commit(intent.intentSender)
            }
        } catch (e: Exception) {
            _state.value = UpdateState.Error("Не удалось установить обновление: ${e.message}")
        }
    }

    fun dismissUpdate() {
        _state.value = UpdateState.Idle
    }

    /** An installer session's status: the confirmation screen it asks for is started; a failure shows on the card. */
    class InstallResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                    context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                PackageInstaller.STATUS_SUCCESS -> _state.value = UpdateState.Idle
                else -> _state.value = UpdateState.Error("Не удалось установить обновление: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
            }
        }
    }
}
