package com.example.data

import android.app.PendingIntent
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

    /** Writes the APK into a package installer session and commits it; the system asks the user to confirm. */
    suspend fun installApk(context: Context, apkFile: File) = withContext(Dispatchers.IO) {
        try {
            val installer = context.packageManager.packageInstaller
            val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            installer.openSession(sessionId).use { session ->
                session.openWrite("update.apk", 0, apkFile.length()).use { out -> apkFile.inputStream().use { it.copyTo(out) } }
                val intent = PendingIntent.getBroadcast(context, sessionId, Intent("com.example.UPDATE_INSTALLED").setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE)
                session.commit(intent.intentSender)
            }
            _state.value = UpdateState.Idle
        } catch (e: Exception) {
            _state.value = UpdateState.Error("Не удалось установить обновление: ${e.message}")
        }
    }

    fun dismissUpdate() {
        _state.value = UpdateState.Idle
    }
}
