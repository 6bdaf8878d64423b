package com.example.data

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Request

/** Downloads: into the app's offline library (with the title's page for offline use), or to the system's Downloads. */
object DownloadHelper {
    const val STATUS_RUNNING = 1
    const val STATUS_DONE = 3
    const val STATUS_FAILED = 4

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The library's folder in the app's storage. */
    fun libraryDir(context: Context) = File(context.filesDir, "offline").apply { mkdirs() }

    /**
     * Records the film (season 0) or episode in offline_media as running, then fetches [streamUrl]
     * into the library in the background; the row ends finished with its size, or failed.
     */
    suspend fun downloadToOfflineLibrary(
        context: Context, detail: RezkaDetail, season: Int, episode: String, translator: Translator,
        quality: String, streamUrl: String, repository: RezkaRepository
    ) {
        val id = "${detail.numericPostId}_${season}_$episode"
        val file = File(libraryDir(context), "$id.mp4")
        val dao = repository.database.offlineMediaDao()
        val info = detail.info
        val detailJson = Gson().toJson(detail)
        dao.insertOfflineMedia(
            OfflineMediaEntity(
                id, detail.numericPostId, detail.title, if (season > 0) "Сезон $season, Серия $episode" else "Фильм", detail.imageUrl, "",
                file.path, detail.type.name, info["Жанр"].orEmpty(), info["Год"].orEmpty(), info["Страна"].orEmpty(), season, episode,
                translator.id, translator.name, quality, 0, 0, 0, STATUS_RUNNING, System.currentTimeMillis(), detail.description,
                detailJson
            )
        )
        dao.updateDetailJsonByItemId(detail.numericPostId, detailJson)
        Toast.makeText(context, "Загрузка в офлайн-библиотеку: ${detail.title}", Toast.LENGTH_SHORT).show()
        scope.launch {
            try {
                fetchToFile(streamUrl, file)
                dao.updateDownloadStatus(id, STATUS_DONE, file.length())
            } catch (e: Exception) {
                file.delete()
                dao.updateDownloadStatus(id, STATUS_FAILED, 0)
            }
        }
    }

    /** Fetches [url] into [file]; throws when the server refuses it. */
    fun fetchToFile(url: String, file: File) {
        RezkaService.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
            file.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
        }
    }

    /** Hands [streamUrl] to the system's DownloadManager, into the public Downloads folder. */
    fun downloadStream(context: Context, title: String, serialParams: String, quality: String, translatorName: String, streamUrl: String) {
        val name = listOf(title, serialParams, translatorName, quality).filter { it.isNotBlank() }.joinToString(" ")
        val request = DownloadManager.Request(Uri.parse(streamUrl))
            .setTitle(name)
            .setDescription("Загрузка видео")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_") + ".mp4")
        context.getSystemService(DownloadManager::class.java)?.enqueue(request) ?: return
        Toast.makeText(context, "Загрузка начата: $name", Toast.LENGTH_SHORT).show()
    }
}
