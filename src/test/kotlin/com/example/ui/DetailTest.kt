/*
 * Drives a title's page in MainActivity on a 1280 by 1000 dp screen. It covers choosing a season,
 * episode and voice-over, the phone-width buttons and subscribing, a person's filmography, the
 * trailer, paged comments, and a missing title. Titles are opened either by searching and clicking
 * the result, or by calling openDetail with a RezkaItem whose URL points at the SiteStub. Each
 * step waits on a view-model state flow or the on-screen texts before acting again. episodeRowHas
 * reads the episode row through Compose semantics to tell how many episodes are offered.
 */
package com.example.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.MainActivity
import com.example.SiteUiTest
import com.example.clickText
import com.example.isSelected
import com.example.layOut
import com.example.textLayout
import com.example.waitOnScreen
import com.example.screenTexts
import com.example.closeMainActivity
import com.example.data.RezkaItem
import com.example.data.RezkaService
import com.example.data.RezkaType
import com.example.startMainActivity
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Opening a title through the view model: its page, its comments by page, a voice-over's episodes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1000dp")
class DetailTest : SiteUiTest() {

    @Before
    fun start() {
        startOnSite()
    }


    /** Searches for series 41 and opens it from the results. */
    private fun openSeriesFromSearch() {
        // The query matches series 41. Its result card is clicked once the click returns true.
        viewModel.commitSearchQuery("Участок")
        waitFor("search result", { clickText(activity.window.decorView, "Участок у реки") }) { it }
    }

    @Test
    fun switchingTheVoiceOverKeepsTheSeasonAndEpisode() {
        val view = activity.window.decorView
        openSeriesFromSearch()
        // Season 2, episode 9 is chosen before the voice-over changes, so the test can check that
        // the choice survives the change.
        waitFor("seasons", { clickText(view, "Сезон 2") }) { it }
        waitFor("episode 9", { clickText(view, "Серия 9") }) { it }
        // The episode plays; back closes the player.
        waitFor("player", { viewModel.isPlayerActive.value }) { it }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("voice-over chip", { clickText(view, "Студия Звук") }) { it }
        waitFor("voice-over", { isSelected(view, "Студия Звук") }) { it }
        // The second voice-over has nine episodes in season 2: the list is its own, the choice stays.
        waitFor("its episodes", { screenTexts(view) }) { "Серия 9" in it && "Серия 10" !in it }
        // Both the season chip and the episode chip stay selected after the episode list is
        // replaced.
        assertTrue(isSelected(view, "Сезон 2") && isSelected(view, "Серия 9"))
    }

    /** Whether the episode chips' row has an item at [index] (it is scrolled back to its start); null while there is no row. */
    private fun episodeRowHas(index: Int): Boolean? {
        // Collects the texts of a node and all its descendants, depth first.
        fun texts(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        // Children are searched before the node itself, so the innermost scrollable node that
        // holds "Серия 1" wins over any outer scrolling container.
        fun find(n: SemanticsNode): SemanticsNode? =
            n.children.firstNotNullOfOrNull(::find) ?: n.takeIf { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null && "Серия 1" in texts(it) }
        // Returns null when no such row is laid out yet.
        val scroll = find(layOut(view).semanticsOwner.unmergedRootSemanticsNode)?.config?.get(SemanticsActions.ScrollToIndex)?.action ?: return null
        // Indices start at 0, so index 7 is the eighth chip. An index past the end throws
        // IllegalArgumentException, which gives false. A successful scroll is undone by scrolling
        // back to 0.
        return try { scroll(index).also { scroll(0) } } catch (_: IllegalArgumentException) { false }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    fun atPhoneWidthEachButtonShowsItsLabelAndASubscriptionTakesTheChosenVoiceOversEpisodes() {
        // Cartoon 47: season 4 has 8 episodes in the first voice-over, 7 in the second.
        viewModel.commitSearchQuery("Кошки")
        click("Кошки & мышки")
        click("Сезон 4")
        // With 8 episodes, index 7 exists. After the switch to Голос Плюс it must disappear,
        // because that voice-over has 7.
        waitFor("season 4", { episodeRowHas(7) }) { it == true }
        click("Голос Плюс")
        waitFor("its episodes", { episodeRowHas(7) }) { it == false }
        // At 411 dp wide, each button label must fit on one line inside the window.
        for (label in listOf("Смотреть", "Скачать", "Трейлер", "В избранное", "Подписаться")) {
            val (bounds, lines) = textLayout(view, label)!!
            assertTrue("$label: $bounds, $lines lines", lines == 1 && bounds.width > 0 && bounds.left >= 0 && bounds.right <= view.width && bounds.bottom <= view.height)
        }
        click("Подписаться")
        val subscription = waitFor("subscription", { viewModel.subscriptions.value }) { it.isNotEmpty() }.single()
        // The subscription records episode 7, the chosen voice-over's last episode, with that
        // voice-over's id 4 rather than the first voice-over's episode 8.
        assertEquals(listOf(4, 7, "4"), listOf(subscription.lastKnownSeason, subscription.lastKnownEpisode, subscription.translatorId))
        click("Отписаться")
    }

    @Test
    fun aPersonsFilmographyOpensByCareerSection() {
        val view = activity.window.decorView
        openSeriesFromSearch()
        waitFor("person", { clickText(view, "Ольга Ветрова") }) { it }
        waitFor("acting", { screenTexts(view) }) { "Город теней" in it }
        assertTrue(clickText(view, "Режиссёр"))
        // The Режиссёр section lists the two directed titles and leaves out the acting credit
        // Город теней.
        waitFor("directed titles", { screenTexts(view) }) { "Тихая гавань" in it && "Участок у реки" in it && "Город теней" !in it }
        assertTrue(clickText(view, "Тихая гавань"))
        val state = waitFor("its page", { viewModel.detailState.value }) { it is DetailState.Success && it.detail.numericPostId == "1" }
        assertEquals("Тихая гавань", (state as DetailState.Success).detail.title)
    }

    @Test
    fun theTrailerPlaysOrTheUserIsToldThereIsNone() {
        val view = activity.window.decorView
        openSeriesFromSearch()
        waitFor("trailer", { clickText(view, "Трейлер") }) { it }
        val started = waitFor("player", { shadowOf(activity).nextStartedActivity }) { it != null }
        // The trailer id is handed on as a vnd.youtube: URI.
        assertEquals("vnd.youtube:H3tw-Y6dQe1", started.dataString)
        // Film 5 has no trailer, so the same button shows a toast instead of starting an activity.
        viewModel.openDetail(RezkaItem("5", "Город теней", "", "", url = "${site.baseUrl}/films/adventure/5-gorod-teney.html", type = RezkaType.MOVIE))
        waitFor("its page", { viewModel.detailState.value }) { it is DetailState.Success && it.detail.numericPostId == "5" }
        waitFor("trailer", { clickText(view, "Трейлер") }) { it }
        waitFor("toast", { ShadowToast.getTextOfLatestToast() }) { it == "Трейлер для этого фильма не найден" }
    }

    @Test
    fun opensATitleAndPagesThroughItsComments() {
        val film = RezkaItem("2", "Последний рубеж", "", "", url = "${site.baseUrl}/films/action/2-posledniy-rubezh.html", type = RezkaType.MOVIE)
        viewModel.openDetail(film)
        val state = waitFor("detail", { viewModel.detailState.value }) { it is DetailState.Success }
        assertEquals("Последний рубеж", (state as DetailState.Success).detail.title)
        // loadingMovieId is back to null once the page has loaded.
        assertEquals(null, viewModel.loadingMovieId.value)
        // Comments load after the page. Waiting for !isLoading skips the state while they are
        // still loading.
        val first = waitFor("comments", { viewModel.commentsState.value }) { it.comments.isNotEmpty() && !it.isLoading }
        // Post 2's 12 comments span 3 pages, and page 1 is shown first.
        assertEquals(listOf(1, 3, 12), listOf(first.currentPage, first.totalPages, first.totalCount))
        viewModel.loadCommentsPage(3)
        val last = waitFor("page 3", { viewModel.commentsState.value }) { it.currentPage == 3 && !it.isLoading }
        assertEquals(2, last.comments.size)
        // commentsPageCache holds each loaded page under its number, here 1 and 3.
        assertTrue(!last.hasMore && viewModel.commentsPageCache.keys.containsAll(listOf(1, 3)))
    }

    @Test
    fun aMissingTitleIsAnErrorAndAVoiceOverHasItsOwnEpisodes() = runBlocking {
        viewModel.openDetail(RezkaItem("999", "", "", "", url = "${site.baseUrl}/films/action/999-x.html", type = RezkaType.MOVIE))
        // Post 999 has no page, so the state ends as Error.
        waitFor("error", { viewModel.detailState.value }) { it is DetailState.Error }
        // The view model's call needs no open title. With an empty URL it gives seasons 1 and 2,
        // and season 2 has episodes 1 to 9.
        val seasons = viewModel.getEpisodesForTranslator("41", "3", "")
        assertEquals(listOf(1, 2), seasons.map { it.id })
        assertEquals((1..9).map { it.toString() }, seasons[1].episodes.map { it.id })
    }
}
