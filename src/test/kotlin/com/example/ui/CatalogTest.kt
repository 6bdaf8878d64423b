/*
 * Drives the catalogue screen of MainActivity through its view model against a SiteStub. It covers
 * browsing and filtering with paging, section changes, search with history, collections, bot-check
 * failure and retry, per-page caching, and the search row's voice input and D-pad focus. Before
 * each test the site is reset, both catalogue caches are emptied and loadCatalog runs, so each
 * test starts from a fresh first page of 32 films. After each test the site is reset again, so a
 * control such as a pending bot check cannot carry into the next test. Most checks wait through
 * items until catalogState shows a list that meets a condition.
 */
package com.example.ui

import com.example.MainActivity
import com.example.SiteUiTest
import com.example.clickText
import com.example.closeMainActivity
import com.example.waitOnScreen
import com.example.screenTexts
import com.example.scrollToIndex
import com.example.data.CollectionsState
import com.example.data.RezkaService
import com.example.data.RezkaType
import com.example.data.SectionType
import com.example.startMainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest : SiteUiTest() {

    @Before
    fun start() {
        site.control("reset")
        // With both caches empty, the first load really reaches the site, and later hit counts
        // start from that request.
        RezkaService.catalogCache.clear()
        RezkaService.collectionsCache.clear()
        startOnSite()
        viewModel.loadCatalog()
    }

    @After
    override fun stop() {
        super.stop()
        site.control("reset")
    }


    /**
     * Returns the titles of the first Success state whose list passes test. The condition also
     * rejects null, and the final !! relies on that.
     */
    private fun items(test: (List<String>) -> Boolean): List<String> = waitFor("catalogue", {
        (viewModel.catalogState.value as? CatalogState.Success)?.items?.map { it.title }
    }) { it != null && test(it) }!!

    @Test
    fun browsesByTypeAndFiltersAndPagesToTheEnd() {
        // The first page has 32 films. The next page adds 8, giving all 40, after which
        // isEndReached is true.
        assertEquals(32, items { it.size == 32 }.size)
        assertTrue(viewModel.genresList.value.isNotEmpty() && viewModel.yearsList.value.isNotEmpty())
        viewModel.loadNextPage()
        assertEquals(40, items { it.size == 40 }.size)
        assertTrue(viewModel.isEndReached.value)
        val year = viewModel.yearsList.value.first()
        viewModel.setYear(year)
        // The wait only accepts a list shorter than 40, which skips the unfiltered state that is
        // still showing.
        val byYear = waitFor("year", { viewModel.catalogState.value }) { it is CatalogState.Success && it.items.size < 40 }
        assertTrue((byYear as CatalogState.Success).items.all { it.subtitle.startsWith(year) })
        // An empty string clears the year filter, and the 32-film first page comes back.
        viewModel.setYear("")
        items { it.size == 32 }
        val country = viewModel.countriesList.value.first()
        viewModel.setCountry(country)
        // The range 1..31 keeps the wait from accepting the unfiltered 32-film page.
        val byCountry = waitFor("country", { viewModel.catalogState.value }) { it is CatalogState.Success && it.items.size in 1..31 }
        assertTrue((byCountry as CatalogState.Success).items.all { country in it.subtitle })
        viewModel.setCountry("")
        // There are only 6 series, which is less than a page, so the end is reached at once.
        viewModel.setType(RezkaType.SERIES)
        assertEquals(6, items { it.size == 6 }.size)
        assertTrue(viewModel.isEndReached.value)
    }

    @Test
    fun aSectionChangeOpensTheNewListAtItsFirstTitle() {
        val view = activity.window.decorView
        items { it.size == 32 }
        viewModel.setSection(SectionType.POPULAR)
        val popular = items { it.size == 32 }
        // screenTexts reads what is drawn, so this checks the grid itself, not only the state.
        waitFor("popular first", { screenTexts(view) }) { popular.first() in it }
        viewModel.setSection(SectionType.WATCHING)
        // it != popular waits past the popular list, which also has 32 titles.
        val watching = items { it.size == 32 && it != popular }
        // The popular list's first title sits 31st here: the grid must not keep it in view.
        assertTrue("$popular / $watching", watching.indexOf(popular.first()) > 20)
        // Passes only when the grid shows watching's first title and no longer shows popular's
        // first title.
        waitFor("watching first", { screenTexts(view) }) { watching.first() in it && popular.first() !in it }
    }

    @Test
    fun searchesAndSuggestsFromHistory() {
        items { it.isNotEmpty() }
        // A committed query both runs the search and is stored in the history that
        // searchSuggestions reads.
        viewModel.commitSearchQuery("ночной")
        val found = items { it.size in 1..31 }
        assertTrue(found.all { it.contains("ночной", ignoreCase = true) })
        assertEquals(listOf("ночной"), viewModel.searchSuggestions("ноч"))
        viewModel.removeSearchHistoryEntry("ночной")
        assertEquals(emptyList<String>(), viewModel.searchSuggestions("ноч"))
        // Removing the entry also empties the stored search_history setting.
        assertEquals("", RezkaService.getSetting("search_history", ""))
        viewModel.commitSearchQuery("zzzz")
        // A query with no match gives an empty list, not an error. The empty query after it brings
        // back the plain catalogue.
        items { it.isEmpty() }
        viewModel.commitSearchQuery("")
        assertEquals(32, items { it.size == 32 }.size)
    }

    @Test
    fun opensCollectionsThenACollectionsList() {
        items { it.size == 32 }
        val view = activity.window.decorView
        waitFor("collections chip", { clickText(view, "Подборки") }) { it }
        val collections = waitFor("collections", { viewModel.collectionsState.value }) { it is CollectionsState.Success }
        val all = (collections as CollectionsState.Success).items
        assertEquals(12, all.size)
        // The collection counted at 40 spans two pages, 32 and 8, so scrolling can reach its
        // second page.
        val films = all.first { it.count == "40" }
        waitFor("collection card", { clickText(view, films.title) }) { it }
        // The pages are fetched directly to learn which titles the screen must show.
        val page1 = runBlocking { RezkaService.getCustomCatalog(films.url, 1) }
        waitFor("thematic list", { screenTexts(view) }) { films.title in it && page1.first().title in it }
        val page2 = runBlocking { RezkaService.getCustomCatalog(films.url, 2) }
        assertEquals(listOf(32, 8), listOf(page1.size, page2.size))
        // Scrolled to its end, the list loads its second page.
        assertTrue(scrollToIndex(view, 31))
        // The scroll to index 39 is retried until the second page's items exist.
        waitFor("second page", { scrollToIndex(view, 39) && page2.last().title in screenTexts(view) }) { it }
    }

    @Test
    fun aBotCheckIsRetriedThenFailsAndRetryLoads() {
        items { it.size == 32 }
        RezkaService.catalogCache.clear()
        // The site answers with bot checks for the number of requests set by count. The load
        // retries, then ends in Error, and the next loadCatalog succeeds.
        site.control("botcheck?count=3")
        viewModel.loadCatalog()
        waitFor("error", { viewModel.catalogState.value }) { it is CatalogState.Error }
        viewModel.loadCatalog()
        assertEquals(32, items { it.size == 32 }.size)
    }

    @Test
    fun pagesAreCachedApartAndANotFoundPageIsCachedEmpty() = runBlocking {
        items { it.size == 32 }
        // hits is the number of requests the site has served, read before the fetches below.
        val hits = site.control("hits").trim().toInt()
        val page2 = RezkaService.getCatalog(RezkaType.MOVIE, viewModel.currentSection.value, "", "", 2)
        val page3 = RezkaService.getCatalog(RezkaType.MOVIE, viewModel.currentSection.value, "", "", 3)
        // Page 2 holds the last 8 films. Page 3 does not exist and comes back empty.
        assertEquals(listOf(8, 0), listOf(page2.size, page3.size))
        RezkaService.getCatalog(RezkaType.MOVIE, viewModel.currentSection.value, "", "", 1)
        // Page 1 was cached by the screen's load and page 3 by the call above. Only pages 2 and 3
        // reached the site, so hits grows by exactly 2, and the empty page 3 was cached too.
        RezkaService.getCatalog(RezkaType.MOVIE, viewModel.currentSection.value, "", "", 3)
        assertEquals(hits + 2, site.control("hits").trim().toInt())
    }

    @Test
    fun theSearchRowTakesAVoiceSearchAndMovesByDpad() {
        items { it.size == 32 }
        val view = activity.window.decorView
        waitFor("voice button", { clickText(view, "Голосовой поиск") }) { it }
        // The voice button starts a speech-recognition activity for a result.
        val speech = waitFor("speech input", { org.robolectric.Shadows.shadowOf(activity).nextStartedActivityForResult }) { it != null }
        assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.action)
        // Returning "гавань" as the recognised text runs a search that finds one title.
        org.robolectric.Shadows.shadowOf(activity).receiveResult(
            speech.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, arrayListOf("гавань"))
        )
        assertEquals(listOf("Тихая гавань"), items { it == listOf("Тихая гавань") })
        // The filter button, LEFT to the voice button, LEFT to the search field, and back RIGHT.
        fun press(code: Int) {
            activity.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code))
        }
        // Joins the focused node's texts into one string for substring checks.
        fun focused(): String = com.example.focusedTexts(view).toString()
        // RequestFocus moves focus to the filter button without clicking it.
        waitFor("filter focused", { clickText(view, "Фильтры", androidx.compose.ui.semantics.SemanticsActions.RequestFocus) }) { it }
        press(android.view.KeyEvent.KEYCODE_DPAD_LEFT)
        waitFor("voice focused", { focused() }) { "Голосовой поиск" in it }
        press(android.view.KeyEvent.KEYCODE_DPAD_RIGHT)
        waitFor("filter again", { focused() }) { "Фильтры" in it }
        // Two LEFT presses go to the voice button and then to the search field, which now holds
        // the spoken query.
        press(android.view.KeyEvent.KEYCODE_DPAD_LEFT)
        press(android.view.KeyEvent.KEYCODE_DPAD_LEFT)
        waitFor("search field", { focused() }) { "гавань" in it }
    }
}
