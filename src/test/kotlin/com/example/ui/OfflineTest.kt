/*
 * Robolectric UI tests for offline downloads, driven through the activity's view model and screen
 * and checked against the offline table read back through the DAO. The open and download helpers
 * move from search to a title's page and through its download dialog. Each test then waits for the
 * app's background work to finish before it asserts. The tests cover downloads to the library or
 * to the system DownloadManager, the library list in settings, and playback of stored downloads
 * once the shadow ConnectivityManager and NetworkMonitor report no network.
 */
package com.example.ui

import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import androidx.media3.exoplayer.ExoPlayer
import com.example.MainActivity
import com.example.SiteUiTest
import com.example.clickText
import com.example.closeMainActivity
import com.example.data.DownloadHelper
import com.example.data.NetworkMonitor
import com.example.data.OfflineMediaEntity
import com.example.data.OfflineProgressManager
import com.example.data.RezkaService
import com.example.screenTexts
import com.example.startMainActivity
import com.example.waitOnScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h3000dp")
class OfflineTest : SiteUiTest() {
    @Before
    fun start() {
        // The test decoder joins Robolectric's codec list before startClean runs, since the
        // offline test plays a downloaded file through ExoPlayer.
        registerVideoDecoder()
        startClean()
    }

    /**
     * Reads every offline row from the test thread; runBlocking waits for the suspending DAO call.
     */
    private fun library() = runBlocking { db.offlineMediaDao().getAllOfflineMediaList() }

    private fun open(query: String, title: String) {
        // A page left open by an earlier call is closed first, so the click reaches the search
        // results with the new title.
        if (viewModel.detailState.value is DetailState.Success) activity.onBackPressedDispatcher.onBackPressed()
        viewModel.commitSearchQuery(query)
        click(title)
        // Checking the title as well as Success stops the previous title's page from ending the
        // wait early.
        waitFor("its page", { viewModel.detailState.value }) { it is DetailState.Success && it.detail.title == title }
    }

    /** "Скачать" on the open page: 360p, to the library or the system's Downloads. */
    private fun download(target: String) {
        click("Скачать")
        // The latest dialog counts only once its views show 360p, so an older dialog, or one still
        // loading, is passed over. The !! holds because the wait returns only a non-null view.
        val dialog = waitFor("download dialog", { ShadowDialog.getLatestDialog()?.window?.decorView?.takeIf { "360p" in screenTexts(it) } }) { it != null }!!
        // With &&, a missing 360p option skips the target click and fails the assertion.
        assertTrue(clickText(dialog, "360p") && clickText(dialog, target))
    }

    @Test
    fun anEpisodeAndAFilmDownloadToTheLibraryOrTheSystemAndAFileIsNotDownloadedAgain() {
        open("Участок", "Участок у реки")
        click("Сезон 2")
        download("В офлайн-библиотеку")
        // singleOrNull keeps the wait going while the table is empty or holds more than one row.
        val episode = waitFor("episode done", { library().singleOrNull() }) { it?.downloadStatus == DownloadHelper.STATUS_DONE }!!
        // Season 2 was clicked and its first episode taken, so the row holds item 41, season 2,
        // episode 1, at 360p.
        assertEquals(listOf("41", "2", "1", "360p"), listOf(episode.itemId, "${episode.season}", episode.episode, episode.quality))
        // The stored size must equal the file's length on disk and exceed 1000 bytes, so an empty
        // or cut-off file fails.
        assertEquals(File(episode.videoPath).length(), episode.fileSizeBytes)
        assertTrue(episode.fileSizeBytes > 1000)
        open("Тихая", "Тихая гавань")
        download("В Загрузки")
        // A download to the system's Downloads goes through DownloadManager, and the shadow counts
        // the request that was enqueued.
        val request = waitFor("system download", { shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount }) { it == 1 }
        assertEquals(1, request)
        // Request ids 0 to 5 are tried, and the first one the shadow knows is taken;
        // firstNotNullOf throws if there is none. Its URI must end with this title's 360p direct
        // file.
        assertTrue(shadowOf(activity.getSystemService(DownloadManager::class.java)).let { m -> (0L..5L).firstNotNullOf { m.getRequest(it) } }.let { shadowOf(it).uri }.toString().endsWith("/1-2-0-0/360p-direct.mp4"))
        // The downloaded episode again: its stream is the local file, which is not downloaded again.
        open("Участок", "Участок у реки")
        click("Сезон 2")
        download("В офлайн-библиотеку")
        waitFor("refused", { ShadowToast.getTextOfLatestToast() }) { it == "Не удалось получить ссылку на файл" }
        // The refusal leaves the table with only the first episode.
        assertEquals(1, library().size)
        // A cartoon's episode: by the season chosen, as a series' is.
        open("Кошки", "Кошки & мышки")
        click("Сезон 2")
        download("В офлайн-библиотеку")
        // The cartoon's row is picked by item id 47, because the library also holds the earlier
        // episode.
        val cartoon = waitFor("cartoon episode done", { library().firstOrNull { it.itemId == "47" } }) { it?.downloadStatus == DownloadHelper.STATUS_DONE }!!
        assertEquals(listOf("2", "1"), listOf("${cartoon.season}", cartoon.episode))
    }

    @Test
    fun theLibraryShowsItsSizeAndCountDeletesOneAndClearsAll() {
        val dir = DownloadHelper.libraryDir(activity)
        // Writes a file of the given number of zero bytes into the library directory and builds a
        // row for it. Only done rows record that size; others store 0.
        fun media(id: String, status: Int, bytes: Int): OfflineMediaEntity {
            val file = File(dir, "$id.mp4").apply { writeBytes(ByteArray(bytes)) }
            return OfflineMediaEntity(id, id, "Фильм $id", "Фильм", "", "", file.path, "MOVIE", "", "", "", 0, "", "4", "Голос Плюс", "360p",
                if (status == DownloadHelper.STATUS_DONE) bytes.toLong() else 0, 0, 0, status, id.toLong(), "", "{}")
        }
        val first = media("7", DownloadHelper.STATUS_DONE, 2048)
        runBlocking {
            db.offlineMediaDao().insertOfflineMedia(first)
            db.offlineMediaDao().insertOfflineMedia(media("8", DownloadHelper.STATUS_DONE, 1024))
            db.offlineMediaDao().insertOfflineMedia(media("9", DownloadHelper.STATUS_RUNNING, 10))
        }
        click("Настройки")
        // The count includes the running row. The size is the two done files, 2048 + 1024 = 3072
        // bytes, shown as 3.1 kB.
        waitFor("library", { screenTexts(view) }) { "Файлов: 3 • 3.1 kB" in it && "Фильм 9 • Фильм • загружается" in it }
        // Newest first: film 9 (running), then 8, then 7.
        val deleteButtons = 3
        assertEquals(deleteButtons, screenTexts(view).count { it.startsWith("Фильм ") && " • Фильм • " in it })
        // The first delete button belongs to the top row, film 9, so only ids 8 and 7 may remain,
        // in that order.
        click("Удалить файл")
        waitFor("one deleted", { library().map { it.id } }) { it == listOf("8", "7") }
        click("Очистить всё")
        // Clearing first asks for confirmation in a dialog; only "Удалить всё" there removes the
        // rows.
        val dialog = waitFor("confirm", { ShadowDialog.getLatestDialog()?.window?.decorView?.takeIf { "Удалить всё" in screenTexts(it) } }) { it != null }!!
        assertTrue(clickText(dialog, "Удалить всё"))
        waitFor("cleared", { screenTexts(view) }) { "Файлов: 0 • 0 B" in it }
        // The cleared rows' files are removed from the library directory as well.
        assertTrue(!File(first.videoPath).exists())
    }

    @Test
    fun withoutNetworkTheCatalogueListsTheDownloadsWhichOpenAndPlayFromTheirFile() {
        open("Ночной", "Ночной экспресс")
        download("В офлайн-библиотеку")
        waitFor("film done", { library().singleOrNull()?.downloadStatus }) { it == DownloadHelper.STATUS_DONE }
        // A second, unfinished row for item 5 is added; the offline catalogue below must still
        // list only the finished film.
        runBlocking { db.offlineMediaDao().insertOfflineMedia(library().single().copy(id = "5_0_", itemId = "5", title = "Город теней", downloadStatus = DownloadHelper.STATUS_RUNNING)) }
        activity.onBackPressedDispatcher.onBackPressed()
        // The network goes.
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // The shadow reports no default or active network, then tells each registered callback
        // that the first network is lost. When no network is listed, the callbacks are skipped.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity!!.allNetworks.firstOrNull() ?: return@forEach) }
        // NetworkMonitor is also handed a failure, and after that it must report offline.
        NetworkMonitor.handleNetworkException(Exception("offline"))
        assertTrue(!NetworkMonitor.isOnline.value)
        RezkaService.setMirror("http://127.0.0.1:9") // nor can the site be reached
        // An empty query reloads the catalogue, which must now come from the downloads.
        viewModel.commitSearchQuery("")
        val titles = waitFor("offline catalogue", { (viewModel.catalogState.value as? CatalogState.Success)?.items?.map { it.title } }) { it == listOf("Ночной экспресс") }
        assertEquals(listOf("Ночной экспресс"), titles)
        // A type change without network keeps the downloads, not the last online list.
        click("Аниме")
        waitFor("downloads", { (viewModel.catalogState.value as? CatalogState.Success)?.items?.map { it.title to it.rating } }) { it == listOf("Ночной экспресс" to "Офлайн") }
        click("Ночной экспресс")
        // The page is built from the stored row, with the rating "Офлайн" and the saved
        // description.
        val page = waitFor("stored page", { viewModel.detailState.value }) { it is DetailState.Success } as DetailState.Success
        assertEquals("Офлайн" to "Запутанное расследование.", page.detail.rating to page.detail.description)
        click("Смотреть")
        val player = waitFor("player", { findPlayer() }) { it?.currentMediaItem != null }!!
        // The player's item points at the downloaded file, not at a site URL.
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith("file://"))
        waitFor("playing", { player.currentPosition }) { it > 2500 }
        click("Назад")
        // Offline playback keeps its progress through OfflineProgressManager, looked up here by
        // item 3 and season 0, and adds nothing to the watch history.
        val progress = waitFor("own progress", { OfflineProgressManager.getOfflineEpisodeProgress(activity, "3", 0, "", "") }) { it > 2000 }
        assertTrue(progress > 2000 && runBlocking { db.watchHistoryDao().getAllHistoryList() }.isEmpty())
    }

    /**
     * Finds the ExoPlayer behind the first PlayerView in the view tree, or returns null while
     * there is none.
     */
    private fun findPlayer(): ExoPlayer? = findPlayerView(view)?.player as? ExoPlayer
}
