/*
 * Drives the app's TV face under Robolectric with key events, on a landscape television
 * configuration, against the stub site of SiteUiTest. Before each test, start() resets the site,
 * drops any update offer, stores the TV mode setting, starts the activity and loads the catalogue.
 * Keys go in through two helpers: press sends bare events, while remote first registers a D-pad
 * device and leaves touch mode, then tags its events with that device. Each step then polls
 * waitFor with a label, a supplier and a condition, reading focused texts, screen texts or view
 * model state until the condition holds.
 */
package com.example.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.hardware.input.InputManager
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.MainActivity
import com.example.SiteStub
import com.example.SiteUiTest
import com.example.clickText
import com.example.closeMainActivity
import com.example.data.RezkaService
import com.example.data.RezkaType
import com.example.data.UpdateManager
import com.example.layOut
import com.example.screenTexts
import com.example.startMainActivity
import com.example.waitOnScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The TV face, driven by key events as a remote sends them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class TvTest : SiteUiTest() {

    @Before
    fun start() {
        // Every test begins from a reset stub site, with no update offer showing and the TV face
        // forced on before the activity starts.
        site.control("reset")
        UpdateManager.dismissUpdate()
        // commit writes synchronously, so the setting is stored before startOnSite runs on the
        // next line.
        ApplicationProvider.getApplicationContext<android.content.Context>().getSharedPreferences("rezka_settings", 0).edit().putString("tv_mode", "on").commit()
        startOnSite()
        // Tests then wait for the 32 titles of this first catalogue page.
        viewModel.loadCatalog()
    }


    /** Presses each key once, as a remote does (down, then up). */
    private fun press(vararg keyCodes: Int) = keyCodes.forEach { code ->
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // These events carry no device, source or time, and the up follows the down with no time
        // between them, unlike the events sent by remote.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        // Each key lets the main looper run 100 ms of posted work and timers before the next
        // layout pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        layOut(view)
    }

    /**
     * Texts of the focused element; tests check them for membership, or compare the whole list as
     * with listOf("1").
     */
    private fun focused() = com.example.focusedTexts(view)

    /** Presses each key on a TV remote: a D-pad device of its own, out of touch mode. */
    private fun remote(vararg keyCodes: Int) {
        // The device id is created only on the first call; later calls find it through getDevice
        // and skip the setup.
        val id = 7
        if (InputDevice.getDevice(id) == null) {
            shadowOf(activity.getSystemService(InputManager::class.java))
                .addInputDevice(InputDevice.Builder().setId(id).setName("remote").setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).build())
            // Out of touch mode, focus is held and shown for D-pad keys as on a real set.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        }
        keyCodes.forEach { code ->
            val now = SystemClock.uptimeMillis()
            // A key's up comes some tens of milliseconds after its down.
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                // Arguments in order: down time, event time, action, key, repeat 0, meta state 0,
                // this device, scan code 0, flags 0, D-pad source; down and up share one
                // timestamp.
                activity.dispatchKeyEvent(KeyEvent(now, now, action, code, 0, 0, id, 0, 0, InputDevice.SOURCE_DPAD))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
            }
            // One remote key thus advances the looper 60 + 60 + 100 = 220 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            layOut(view)
        }
    }

    @Test
    fun withARemoteBackFocusesTheCardThatOpenedTheTitleAndACollectionsListFocusesItsFirstCard() {
        // Rows hold six cards: DOWN from titles[0] lands on titles[6], and two RIGHTs reach
        // titles[8].
        val titles = waitFor("catalogue", { titles() }) { it.size == 32 }
        waitFor("first card focused", { focused() }) { titles[0] in it }
        remote(KeyEvent.KEYCODE_DPAD_DOWN)
        waitFor("second row", { focused() }) { titles[6] in it }
        remote(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)
        waitFor("the 9th card", { focused() }) { titles[8] in it }
        remote(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("play focused", { focused() }) { "Смотреть" in it }
        // BACK from the title page must restore focus to the card that opened it, titles[8].
        remote(KeyEvent.KEYCODE_BACK)
        waitFor("its card focused again", { focused() }) { titles[8] in it }
        remote(KeyEvent.KEYCODE_DPAD_UP)
        // UP from titles[8] in the second row lands in the same column, titles[2].
        waitFor("first row", { focused() }) { titles[2] in it }
        remote(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        // UP reaches the category dropdown and OK opens it; its menu opens in a window of its own,
        // so the item is looked for in every window.
        clickInAnyWindow("Подборки")
        val collections = waitFor("collections", { (viewModel.collectionsState.value as? com.example.data.CollectionsState.Success)?.items }) { it?.size == 12 }!!
        waitFor("focus back on the dropdown", { focused() }) { it.any { t -> t.startsWith("Категория") } }
        remote(KeyEvent.KEYCODE_DPAD_DOWN)
        waitFor("first collection", { focused() }) { collections[0].title in it }
        remote(KeyEvent.KEYCODE_DPAD_RIGHT)
        waitFor("second collection", { focused() }) { collections[1].title in it }
        remote(KeyEvent.KEYCODE_DPAD_CENTER)
        // The second collection's first page is fetched straight from the service, apart from the
        // UI, to learn which title its list should show first.
        val first = kotlinx.coroutines.runBlocking { RezkaService.getCustomCatalog(collections[1].url, 1) }.first().title
        waitFor("its list", { screenTexts(view) }) { first in it }
        waitFor("its first card focused", { focused() }) { first in it }
    }

    /**
     * Empty while the catalogue state is anything but Success, so a size check just keeps waiting.
     */
    private fun titles() = (viewModel.catalogState.value as? CatalogState.Success)?.items.orEmpty().map { it.title }

    @Test
    fun aFilmStartedByOkOnItsTitlePageTakesTheRemotesKeys() {
        registerVideoDecoder()
        val titles = waitFor("catalogue", { titles() }) { it.size == 32 }
        waitFor("first card focused", { focused() }) { titles[0] in it }
        remote(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("play focused", { focused() }) { "Смотреть" in it }
        remote(KeyEvent.KEYCODE_DPAD_CENTER)
        // Waits until the player under the activity's view reports that it is playing.
        val player = waitFor("playing", { findPlayerView(view)?.player as? androidx.media3.exoplayer.ExoPlayer }) { it?.isPlaying == true }!!
        val before = player.currentPosition
        remote(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        // The position must move by at least 9000 ms, far more than the 220 ms of looper time one
        // remote key lets pass, so the gain comes from the fast-forward key and not from playback.
        assertTrue("from $before to ${player.currentPosition}", player.currentPosition >= before + 9_000)
    }

    @Test
    fun theSidebarMovesBetweenTheDestinations() {
        val first = waitFor("catalogue", { titles() }) { it.size == 32 }.first()
        waitFor("first card focused", { focused() }) { first in it }
        // LEFT from the first card, which has no card to its left, moves focus into the sidebar.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        waitFor("sidebar", { focused() }) { "Каталог" in it }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(focused().toString(), "Избранное" in focused())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("favourites", { screenTexts(view) }) { "ИЗБРАННОЕ" in it }
        // Each DOWN then OK opens the next sidebar entry.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("history", { screenTexts(view) }) { "ИСТОРИЯ" in it }
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("settings", { screenTexts(view) }) { "Аккаунт" in it }
    }

    /** Every window's root view, popups and dialogs with the activity's. */
    private fun roots(): List<View> {
        // Reads the list of root views from the hidden WindowManagerGlobal by reflection; toList
        // copies it, so later window changes leave the returned list as it is.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
    }

    /**
     * The list is searched from its end, and any stops at the first window where the click
     * succeeds; waitFor retries until one does.
     */
    private fun clickInAnyWindow(text: String) = waitFor(text, { roots().reversed().any { clickText(it, text) } }) { it }

    @Test
    fun theCatalogueMovesByDpadWithoutWrappingAndItsEdgesLeadToTheSidebarAndTheDropdown() {
        val titles = waitFor("catalogue", { titles() }) { it.size == 32 }
        waitFor("first card focused", { focused() }) { titles[0] in it }
        // Five RIGHTs go from column 0 to column 5, the last card of a six-card row.
        repeat(5) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        waitFor("row end", { focused() }) { titles[5] in it }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // A sixth RIGHT must leave focus on titles[5] rather than wrap to the next row.
        assertTrue("no wrap: ${focused()}", titles[5] in focused())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // DOWN from titles[5] keeps the column: 5 + 6 = 11.
        waitFor("next row", { focused() }) { titles[11] in it }
        repeat(5) { press(KeyEvent.KEYCODE_DPAD_LEFT) }
        waitFor("row start", { focused() }) { titles[6] in it }
        press(KeyEvent.KEYCODE_DPAD_UP)
        waitFor("first row", { focused() }) { titles[0] in it }
        press(KeyEvent.KEYCODE_DPAD_UP)
        // UP from the first row leaves the grid for the category dropdown.
        waitFor("category dropdown", { focused() }) { "Категория: Фильмы" in it }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        // Where the DOWN lands decides how many LEFTs the sidebar needs, so up to five more are
        // pressed, stopping once it has focus.
        repeat(5) { if ("Каталог" !in focused()) press(KeyEvent.KEYCODE_DPAD_LEFT) }
        waitFor("sidebar", { focused() }) { "Каталог" in it }
    }

    @Test
    fun aDropdownPicksACategoryAndTheCollectionsGridKeepsItsEdges() {
        val titles = waitFor("catalogue", { titles() }) { it.size == 32 }
        waitFor("first card focused", { focused() }) { titles[0] in it }
        // UP from the first card reaches the dropdown and OK opens its menu.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        clickInAnyWindow("Сериалы")
        waitFor("series", { viewModel.currentType.value }) { it == RezkaType.SERIES }
        waitFor("focus back on the dropdown", { focused() }) { "Категория: Сериалы" in it }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        clickInAnyWindow("Подборки")
        val collections = waitFor("collections", { (viewModel.collectionsState.value as? com.example.data.CollectionsState.Success)?.items }) { it?.size == 12 }!!
        waitFor("focus back on the dropdown", { focused() }) { "Категория: Подборки" in it }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        waitFor("first collection", { focused() }) { collections[0].title in it }
        // Three a row, twelve in all: down from the fourth row's first goes nowhere past the last.
        repeat(3) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        // Three DOWNs from index 0 go 3, 6, 9, the first of the fourth row.
        waitFor("last row", { focused() }) { collections[9].title in it }
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)
        // Three RIGHTs from index 9: 10, then 11, and a third that stays on 11, the last
        // collection.
        assertTrue(focused().toString(), collections[11].title in focused())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(focused().toString(), collections[11].title in focused())
    }

    @Test
    fun theRemoteTypesCommitsSpeaksAndClearsASearch() {
        val titles = waitFor("catalogue", { titles() }) { it.size == 32 }
        waitFor("first card focused", { focused() }) { titles[0] in it }
        // UP leaves the grid and LEFT moves from the dropdown to the search bar.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT)
        waitFor("search bar", { focused() }) { "Поиск" in it }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        val field = waitFor("editing", { findSetText() }) { it != null }!!
        // The text is set through the field's SetText semantics action, as typed input would be,
        // rather than by one key event per letter.
        field.config[androidx.compose.ui.semantics.SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString("ночной"))
        press(KeyEvent.KEYCODE_ENTER)
        // Only a query of "ночной" counts, with a non-empty list in which every title contains it,
        // ignoring case.
        waitFor("results", { viewModel.searchQuery to titles() }) { it.first == "ночной" && it.second.isNotEmpty() && it.second.all { t -> "ночной" in t.lowercase() } }
        // Focus is on the first result or on the sidebar; LEFT twice is on the sidebar either way.
        remote(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT)
        waitFor("sidebar", { focused() }) { "Каталог" in it }
        remote(KeyEvent.KEYCODE_DPAD_RIGHT)
        waitFor("search bar with the query", { focused() }) { "ночной" in it }
        remote(KeyEvent.KEYCODE_DPAD_RIGHT)
        waitFor("voice button", { focused() }) { "Голосовой поиск" in it }
        remote(KeyEvent.KEYCODE_DPAD_CENTER)
        // Pressing the voice button must start an activity for result; the shadow hands over the
        // next one started.
        val speech = waitFor("speech input", { shadowOf(activity).nextStartedActivityForResult }) { it != null }
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.action)
        // The recogniser's answer is delivered as a result whose results extra holds one phrase.
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("гавань")))
        // The spoken phrase becomes the query, and exactly one title matches it.
        waitFor("spoken search", { viewModel.searchQuery to titles() }) { it.first == "гавань" && it.second == listOf("Тихая гавань") }
        // The clear button stands past the voice button: from the sidebar RIGHT three times, then OK.
        remote(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT)
        waitFor("sidebar again", { focused() }) { "Каталог" in it }
        remote(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)
        waitFor("clear button", { focused() }) { "Очистить" in it }
        remote(KeyEvent.KEYCODE_DPAD_CENTER)
        // The catalogue's first page is back; the grid may have asked for its next page already.
        waitFor("cleared", { viewModel.searchQuery to titles() }) { it.first == "" && it.second.take(32) == titles }
    }

    private fun findSetText(): SemanticsNode? {
        // Depth-first, the node before its children: returns the first node that has a SetText
        // action, or null when no node has one.
        fun find(node: SemanticsNode): SemanticsNode? = node.takeIf { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.SetText) != null }
            ?: node.children.firstNotNullOfOrNull(::find)
        // The tree is read from the owner returned by layOut, after its layout pass.
        return find(layOut(view).semanticsOwner.rootSemanticsNode)
    }

    @Test
    fun aTitlePageMovesByDpadPagesItsCommentsAndBackFocusesItsCard() {
        waitFor("catalogue", { titles() }) { it.size == 32 }
        // The query is committed on the view model directly, skipping the search bar, and focus is
        // expected on the result card.
        viewModel.commitSearchQuery("рубеж")
        waitFor("result focused", { focused() }) { "Последний рубеж" in it }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("play focused", { focused() }) { "Смотреть" in it }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        waitFor("download", { focused() }) { "Скачать" in it }
        press(KeyEvent.KEYCODE_DPAD_UP)
        waitFor("play again", { focused() }) { "Смотреть" in it }
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        waitFor("trailer", { focused() }) { "Трейлер" in it }
        // The comments must have loaded with three pages before RIGHT moves from the trailer into
        // them.
        waitFor("comments", { viewModel.commentsState.value }) { it.comments.isNotEmpty() && it.totalPages == 3 }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        var steps = 0
        // Steps post-increments, so at most eight DOWNs are pressed while looking for the page
        // button labelled "1"; the assertion below catches a miss.
        while (focused() != listOf("1") && steps++ < 8) press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // RIGHT from page button 1 must focus exactly page button 2.
        assertEquals(listOf("2"), focused())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        val second = waitFor("page 2", { viewModel.commentsState.value }) { it.currentPage == 2 && !it.isLoading }.comments.first()
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // DOWN from the page buttons lands on page 2's first comment.
        waitFor("its first comment", { focused() }) { second.text in it }
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        waitFor("left to the trailer", { focused() }) { "Трейлер" in it }
        // Back here goes through the dispatcher, not a key event, and must still restore focus to
        // the card.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("its card focused again", { focused() }) { "Последний рубеж" in it }
    }

    @Test
    fun anUpdateIsOfferedDownloadedAndInstalledAndAFailedOneDismissed() {
        // The stub update server is closed by use when the block ends, however it ends.
        SiteStub("stubs/update/update.py").use { updates ->
            RezkaService.putSetting("update_server", updates.baseUrl)
            closeMainActivity()
            // The activity is restarted with the update server setting in place, and the offer for
            // 0.2.0 must appear.
            activity = startMainActivity()
            waitFor("offer", { screenTexts(view) }) { "Доступно обновление 0.2.0" in it }
            assertTrue(clickText(view, "Скачать"))
            waitFor("downloaded", { screenTexts(view) }) { "Обновление загружено" in it }
            assertTrue(clickText(view, "Установить"))
            waitFor("installing", { UpdateManager.state.value }) { it == com.example.data.UpdateState.Idle }
            // Installing must have opened exactly one installer session.
            assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)
            // The session's status as the system reports it: its confirmation screen, then a failure.
            fun status(code: Int, extra: Intent.() -> Unit) =
                activity.sendBroadcast(Intent("com.example.UPDATE_INSTALLED").setPackage(activity.packageName).putExtra(PackageInstaller.EXTRA_STATUS, code).apply(extra))
            status(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")) }
            // On pending user action the app must start the confirmation intent it was sent.
            waitFor("confirmation screen", { shadowOf(activity.application).nextStartedActivity?.action }) { it == "android.content.pm.action.CONFIRM_INSTALL" }
            status(PackageInstaller.STATUS_FAILURE_ABORTED) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_ABORTED") }
            // The failure message from the broadcast is shown, with a button to close it.
            waitFor("install failed", { screenTexts(view) }) { "Не удалось установить обновление: INSTALL_FAILED_ABORTED" in it && "Закрыть" in it }
            assertTrue(clickText(view, "Закрыть"))
            waitFor("closed", { UpdateManager.state.value }) { it == com.example.data.UpdateState.Idle }
            // The stub is told to answer the APK request with status 500, so the next download
            // fails.
            updates.control("apk?status=500")
            kotlinx.coroutines.runBlocking { UpdateManager.checkForUpdate(activity) }
            // Retried until the Скачать button is there to click.
            waitFor("offer again", { clickText(view, "Скачать") }) { it }
            waitFor("failed", { screenTexts(view) }) { it.any { t -> t.startsWith("Не удалось загрузить обновление") } }
            assertTrue(clickText(view, "Закрыть"))
            waitFor("dismissed", { screenTexts(view) }) { it.none { t -> t.startsWith("Не удалось загрузить обновление") } }
        }
    }
}
