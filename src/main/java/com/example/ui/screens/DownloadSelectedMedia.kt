/*
 * Fetches stream addresses for a chosen movie or episode and translation, picks the stream that
 * best matches the requested quality, and passes its network address to DownloadHelper, either as
 * an offline library entry or as a plain download. Empty results and errors are shown as toasts.
 * The shared executing flag is cleared in the finally block, so the caller can start another
 * download.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.DownloadHelper
import com.example.data.RezkaDetail
import com.example.data.RezkaItem
import com.example.data.RezkaService
import com.example.data.Translator
import com.example.ui.RezkaViewModel

internal suspend fun downloadSelectedMedia(
    currentDetail: RezkaDetail, viewModel: RezkaViewModel, trans: Translator, seasonId: Int, epId: String, quality: String,
    context: Context, isOfflineLibrary: Boolean, item: RezkaItem, isDownloadExecuting: MutableState<Boolean>
) {
    try {
        // A positive seasonId marks a series. Otherwise season 0 and an empty episode are sent.
        // The item id is used when numericPostId is empty.
        val gottenStreams = viewModel.getStreamUrls(currentDetail.numericPostId.ifEmpty { item.id }, trans.id, seasonId > 0, if (seasonId > 0) seasonId else 0, if (seasonId > 0) epId else "", true)
        // Only network streams can be downloaded; skip already-local files
        val streams = gottenStreams.filter { !it.url.startsWith("file://") && !it.directMp4Url.startsWith("file://") }
        if (streams.isNotEmpty()) {
            // If the index is out of range, the first stream is used. directMp4Url is preferred
            // and url is the fallback.
            val index = RezkaService.findBestQualityIndex(streams, quality); val selected = streams.getOrNull(index) ?: streams.first(); var streamUrl = selected.directMp4Url.ifEmpty { selected.url }
            if (streamUrl.startsWith("file://") || streamUrl.startsWith("content://")) { Toast.makeText(context, "Ошибка: не удалось получить сетевой адрес потока", Toast.LENGTH_SHORT).show(); return }
            if (isOfflineLibrary) {
                DownloadHelper.downloadToOfflineLibrary(context, currentDetail, if (seasonId > 0) seasonId else 0, if (seasonId > 0) epId else "", trans, selected.quality, streamUrl, viewModel.repository)
            } else {
                // Movies get an empty parameter string.
                val serialParams = if (seasonId > 0) "Сезон $seasonId, Серия $epId" else ""
                DownloadHelper.downloadStream(context, currentDetail.title, serialParams, selected.quality, trans.name, streamUrl)
            }
        } else { Toast.makeText(context, "Не удалось получить ссылку на файл", Toast.LENGTH_SHORT).show() }
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка при получении видеопотока", Toast.LENGTH_SHORT).show()
    } finally {
        isDownloadExecuting.value = false
    }
}
