/*
 * Covers favourites, subscriptions and watch history through MainActivity, its database and a
 * SiteStub. Tests fill the favourites and history tables directly through the DAOs, using rows
 * built by entry. They then check what the Избранное and История tabs show, what the buttons write
 * back, and how the series-update check changes stored episode counts and watched marks.
 * Aggregation and the update task are also run on their own. Those runs use fixed timestamps, and
 * lastHistoryCheckTimestamps is set to decide whether each check is throttled.
 */
package com.example.ui

import androidx.compose.ui.semantics.SemanticsActions
import com.example.MainActivity
import com.example.SiteUiTest
import com.example.clickText
import com.example.closeMainActivity
import com.example.data.FavoriteEntity
import com.example.data.RezkaService
import com.example.data.WatchHistoryEntity
import com.example.screenTexts
import com.example.startMainActivity
import com.example.textLayout
import com.example.waitOnScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1000dp")
class FavoritesHistoryTest : SiteUiTest() {
    @Before
    fun start() {
        startClean()
    }


    private fun seriesUrl() = "${site.baseUrl}/series/drama/41-uchastok-u-reki.html"

    /** An entry of series 41 (19 episodes over two seasons), or of film 3 when [season] is 0. */
    private fun entry(season: Int, episode: Int, index: Int, progress: Long, timestamp: Long, watched: Boolean = false) =
        if (season == 0) WatchHistoryEntity("3", "3", "Ночной экспресс", "", "2016", "${site.baseUrl}/films/thriller/3-n.html", "4", "Голос Плюс", 0, "", progress, 6_000_000, 0, 0, 0, watched, timestamp)
        else WatchHistoryEntity("41_${season}_$episode", "41", "Участок у реки", "", "2020", seriesUrl(), "2", "Дубляж", season, "$episode", progress, 1_200_000, 19, index, 2, watched, timestamp)

    /**
     * Inserts rows directly through the DAO, without going through the view model.
     */
    private fun insert(vararg entries: WatchHistoryEntity) = runBlocking { entries.forEach { db.watchHistoryDao().insertHistory(it) } }

    private fun history(itemId: String) = runBlocking { db.watchHistoryDao().getAllHistoryByItemId(itemId) }

    @Test
    fun aFavouriteAndASubscriptionAreAddedAndRemovedFromTheTitlePage() {
        viewModel.commitSearchQuery("Участок")
        waitFor("search result", { clickText(view, "Участок у реки") }) { it }
        waitFor("favourite", { clickText(view, "В избранное") }) { it }
        // The favourite is stored under post id 41.
        assertEquals(listOf("41"), waitFor("favourites", { viewModel.favorites.value.map { it.id } }) { it.isNotEmpty() })
        waitFor("in favourites", { clickText(view, "В избранном") }) { it }
        waitFor("removed", { viewModel.favorites.value }) { it.isEmpty() }
        waitFor("subscribe", { clickText(view, "Подписаться") }) { it }
        val subscription = waitFor("subscription", { viewModel.subscriptions.value }) { it.isNotEmpty() }.single()
        // A subscription starts at the default voice-over's last episode: season 2, episode 10,
        // translator 2.
        assertEquals(listOf(2, 10, "2"), listOf(subscription.lastKnownSeason, subscription.lastKnownEpisode, subscription.translatorId))
        waitFor("toast", { ShadowToast.getTextOfLatestToast() }) { it == "Подписка оформлена: сезон 2, серия 10" }
        waitFor("unsubscribe", { clickText(view, "Отписаться") }) { it }
        waitFor("unsubscribed", { viewModel.subscriptions.value }) { it.isEmpty() }
    }

    @Test
    fun theFavouritesListRefreshesRatingsOpensACardAndRemovesOneByLongPress() {
        runBlocking {
            // Film 3 is stored with a rating of 1.0, while its page gives 7.1, so seeing 7.1 shows
            // the list was refreshed.
            db.favoriteDao().insertFavorite(FavoriteEntity("3", "Ночной экспресс", "2016", "", "1.0", "${site.baseUrl}/films/thriller/3-n.html", "MOVIE", 2))
            db.favoriteDao().insertFavorite(FavoriteEntity("41", "Участок у реки", "2020", "", "8.2", seriesUrl(), "SERIES", 1))
        }
        waitFor("favourites tab", { clickText(view, "Избранное") }) { it }
        // The film's rating as its page gives it; the series carries its badge.
        waitFor("refreshed list", { screenTexts(view) }) { "Ночной экспресс" in it && "7.1" in it && "Сериалы" in it }
        assertTrue("the card's title shows", textLayout(view, "Ночной экспресс")!!.first.height > 0)
        // The long press removes that favourite, which leaves only 41 in the table.
        assertTrue(clickText(view, "Ночной экспресс", SemanticsActions.OnLongClick))
        waitFor("removed", { runBlocking { db.favoriteDao().getAllFavorites().first().map { it.id } } }) { it == listOf("41") }
        waitFor("card", { clickText(view, "Участок у реки") }) { it }
        waitFor("its page", { viewModel.detailState.value }) { it is DetailState.Success && it.detail.numericPostId == "41" }
    }

    @Test
    fun historyShowsOneCardATitleThatOpensIsMarkedAndDeleted() {
        val now = System.currentTimeMillis()
        // Film 3 is newest at now - 1000. Of the series' two rows, season 2 episode 1 at now -
        // 2000 is newer than season 1 episode 9 at now - 5000, so it names the card.
        insert(entry(0, 0, 0, 1_800_000, now - 1_000), entry(1, 9, 9, 1_200_000, now - 5_000), entry(2, 1, 10, 600_000, now - 2_000))
        waitFor("history tab", { clickText(view, "История") }) { it }
        val texts = waitFor("cards", { screenTexts(view) }) { "Участок у реки" in it && "Ночной экспресс" in it }
        // The two series rows collapse into a single card.
        assertEquals(1, texts.count { it == "Участок у реки" })
        assertTrue(texts.toString(), "Сезон 2, серия 1 · Дубляж" in texts && "Просмотрено 9 из 19" in texts)
        // The film is the newest card, so its controls come first.
        assertTrue(clickText(view, "Отметить просмотренным"))
        // Marking, unmarking and deleting each act on film 3's single stored row, checked in the
        // database.
        waitFor("watched", { history("3").single().isFullyWatched }) { it }
        waitFor("shown watched", { clickText(view, "Снять отметку «Просмотрено»") }) { it }
        waitFor("unwatched", { history("3").single().isFullyWatched }) { !it }
        waitFor("delete", { clickText(view, "Удалить из истории") }) { it }
        waitFor("deleted", { history("3") }) { it.isEmpty() }
        waitFor("card", { clickText(view, "Участок у реки") }) { it }
        waitFor("its page", { viewModel.detailState.value }) { it is DetailState.Success && it.detail.numericPostId == "41" }
    }

    @Test
    fun aSeriesWhoseEpisodeCountGrewIsMarkedUnwatchedAgain() {
        // Season 2 episode 10 is the last of 19 and is stored as watched.
        insert(entry(2, 10, 19, 1_190_000, System.currentTimeMillis(), watched = true))
        waitFor("watched card", { viewModel.aggregatedHistory.value }) { it.singleOrNull()?.isFullyWatched == true }
        // addepisode grows series 41 on the site to 20 episodes. The forced check then stores 20
        // and clears the watched mark.
        site.control("addepisode?id=41")
        runBlocking { viewModel.checkHistorySeriesUpdates(force = true) }
        assertEquals(listOf(false to 20), history("41").map { it.isFullyWatched to it.totalEpisodes })
        waitFor("card", { viewModel.aggregatedHistory.value.single() }) { !it.isFullyWatched && it.totalCount == 20 }
    }

    @Test
    fun aggregationPicksTheLatestEntryThenTheFurthestAndOrdersNewestFirst() = runBlocking {
        // Both of series 41's rows at timestamp 50 tie, so the further episode, 41_1_3, wins over
        // 41_1_2. The older 41_1_1 loses even though it has more progress. The offline_3 row, the
        // newest at 90, produces no card of its own and is not the main entry of 3.
        val items = AggregatedHistoryFlow(flowOf(listOf(
            entry(1, 2, 2, 100_000, 50), entry(1, 3, 3, 900_000, 50), entry(1, 1, 1, 1_000_000, 10),
            entry(0, 0, 0, 60_000, 70), entry(0, 0, 0, 60_000, 90).copy(id = "offline_3", itemId = "offline_3")
        )), viewModel).first()
        // Newest first: film 3 at 70 comes before series 41 at 50.
        assertEquals(listOf("3", "41"), items.map { it.itemId })
        assertEquals(listOf("41_1_3", "3"), items.map { it.mainEntryId }.reversed())
        // The film's progress of 60,000 out of 6,000,000 ms gives 0.01.
        assertEquals(0.01f, items[0].latestProgressFraction, 0.001f)
    }

    @Test
    fun theCheckIsThrottledAndOnlyARiseOverAKnownCountUnmarks() = runBlocking {
        val latest = entry(2, 10, 19, 1_190_000, 1, watched = true)
        // The start's own check (not forced) is throttled off this series, so only the runs below reach the site.
        viewModel.lastHistoryCheckTimestamps["41"] = System.currentTimeMillis()
        insert(latest)
        // Runs the task for series 41, with known as the last stored episode count, after setting
        // its last check to sinceLast ms ago.
        fun run(known: Int, force: Boolean, sinceLast: Long) {
            val now = System.currentTimeMillis()
            viewModel.lastHistoryCheckTimestamps["41"] = now - sinceLast
            runBlocking { CheckHistorySeriesUpdateTask(viewModel, RezkaViewModel.HistorySeriesCandidate("41", seriesUrl(), "2", known, latest), force, now, Semaphore(1)).run() }
        }
        fun hits() = site.control("hits").trim().toInt()
        val before = hits()
        run(known = 5, force = false, sinceLast = 5_000)
        run(known = 5, force = true, sinceLast = 2_000)
        // Neither an unforced check after 5 s nor a forced one after 2 s passes the throttle, so
        // the site sees no request.
        assertEquals(before, hits())
        // No count known yet: it is stored, the mark stays.
        run(known = 0, force = true, sinceLast = 5_000)
        // A forced check 5 s after the last one does fetch the page.
        assertTrue(hits() > before)
        assertEquals(listOf(true to 19), history("41").map { it.isFullyWatched to it.totalEpisodes })
        // The same count again: nothing changes.
        run(known = 19, force = false, sinceLast = 60_000)
        assertEquals(listOf(true to 19), history("41").map { it.isFullyWatched to it.totalEpisodes })
    }
}
