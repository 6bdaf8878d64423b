/*
 * Keeps one text log, check_log.txt in the app's private files directory, where every entry is
 * prefixed with its time. Entries can be appended, read back whole, deleted, or copied into the
 * public Downloads folder. log and clearLog are synchronized on the object, so an append and a
 * delete never interleave, but readLogContent takes no lock.
 */
package com.example.data

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The check log: a text file in the app's storage with the playback errors, newest last. */
object SeriesUpdateLogger {
    private const val FILE = "check_log.txt"

    private fun file(context: Context) = File(context.filesDir, FILE)

    @Synchronized
    fun log(context: Context, text: String) {
        val time = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(Date())
        // appendText creates the file when it is missing. A multi-line text, such as
        // logPlaybackError's, stays one entry with indented continuation lines.
        file(context).appendText("[$time] $text\n")
    }

    fun logPlaybackError(
        context: Context, title: String, subtitle: String, streamUrl: String,
        errorCodeName: String, errorCode: Int, details: String, action: String
    ) = log(context, "Ошибка воспроизведения: $title $subtitle\n  Поток: $streamUrl\n  Код: $errorCodeName ($errorCode)\n  $details\n  Действие: $action")

    /**
     * A missing file reads as an empty string.
     */
    fun readLogContent(context: Context): String = file(context).takeIf { it.exists() }?.readText().orEmpty()

    @Synchronized
    fun clearLog(context: Context) {
        file(context).delete()
    }

    /** Copies the log into the public Downloads folder; returns where it went. */
    fun exportToPublicDownloads(context: Context): String {
        // The millisecond time gives every export its own name.
        val name = "rezka_check_log_${System.currentTimeMillis()}.txt"
        // A missing log still exports, as an empty file.
        val content = readLogContent(context).toByteArray()
        // From Android 10 the file goes through MediaStore, and older versions write it directly
        // to the folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw Exception("Не удалось создать файл в Загрузках")
            context.contentResolver.openOutputStream(uri)?.use { it.write(content) }
            // This is a folder-relative description, not an absolute path.
            return "${Environment.DIRECTORY_DOWNLOADS}/$name"
        }
        @Suppress("DEPRECATION")
        val target = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)
        target.parentFile?.mkdirs()
        // writeBytes replaces any existing file with that name.
        target.writeBytes(content)
        return target.absolutePath
    }
}
