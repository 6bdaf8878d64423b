/*
 * Tests the Room DAOs and the repository directly against the app's database, with no activity
 * running. All tables are emptied before each test. Flow queries are read with await, which waits
 * up to five seconds for the first emission that passes a test, because writes reach observers
 * asynchronously.
 */
package com.example.data

import androidx.test.core.app.ApplicationProvider
import com.example.ui.NullAsZeroFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RezkaDatabaseTest {
    private val db = RezkaDatabase.open(ApplicationProvider.getApplicationContext())
    private val repository = RezkaRepository(db)

    /** The database outlives each test's app: start from empty tables. */
    @Before
    fun clear() = Thread { db.clearAllTables() }.apply { start(); join() }.let { }

    /**
     * Throws a timeout exception if no matching value arrives within five seconds.
     */
    private fun <T> Flow<T>.await(test: (T) -> Boolean): T = runBlocking { withTimeout(5_000) { first(test) } }

    /**
     * The 10 is the total episode count that the history test checks later.
     */
    private fun history(id: String, itemId: String, timestamp: Long) = WatchHistoryEntity(
        id, itemId, "Title", "img", "2020", "http://127.0.0.1/series/$itemId.html", "56", "Dub", 1, "2",
        60_000, 120_000, 10, 2, 1, false, timestamp
    )

    @Test
    fun favouritesInsertEmitAndDelete() = runBlocking {
        repository.insertFavoriteEntity(FavoriteEntity("1", "Film", "2020, USA", "img", "7.5", "http://127.0.0.1/films/1.html", "MOVIE", 5))
        repository.insertFavoriteEntity(FavoriteEntity("2", "Series", "2021", "img", "8.0", "http://127.0.0.1/series/2.html", "SERIES", 9))
        // The expected order puts 2, the favourite inserted second, before 1.
        assertEquals(listOf("2", "1"), repository.favorites.await { it.size == 2 }.map { it.id })
        repository.removeFavorite("2")
        assertEquals(listOf("1"), repository.favorites.await { it.size == 1 }.map { it.id })
    }

    @Test
    fun historyProgressWatchedTotalsAndDelete() = runBlocking {
        val dao = db.watchHistoryDao()
        repository.insertHistoryEntity(history("a", "7", 1))
        repository.insertHistoryEntity(history("b", "7", 2))
        // Both rows belong to item 7; the lookup returns b, the row with the later timestamp (2
        // against 1).
        assertEquals("b", dao.getHistoryByItemId("7")!!.id)
        repository.setHistoryWatched("7", true)
        assertTrue(repository.getAllHistory().await { list -> list.all { it.isFullyWatched } }.size == 2)
        // Passing 5 leaves the total at 10, whereas updateExactTotalEpisodes below sets it to 5.
        dao.updateHistoryTotalEpisodes("7", 5, 1)
        assertEquals(10, dao.getHistoryByItemId("7")!!.totalEpisodes)
        repository.updateExactTotalEpisodes("7", 5, 1)
        assertEquals(5, dao.getHistoryByItemId("7")!!.totalEpisodes)
        dao.deleteHistoryByItemId("7")
        assertNull(dao.getHistoryByItemId("7"))
    }

    @Test
    fun subscriptionInsertProgressAndRemove() = runBlocking {
        val dao = db.seriesSubscriptionDao()
        repository.addSubscription(SeriesSubscriptionEntity("3", "S", "img", "url", "SERIES", "3", "56", 1, 4, "Серия 4", 10, 10))
        assertTrue(dao.isSubscribedFlow("3").await { it })
        // Moves the last known episode from 4 to 5 and raises the unseen flag; markSeen then
        // clears the flag.
        dao.updateEpisodeProgress("3", 1, 5, "Серия 5", 20, true)
        val updated = dao.getSubscriptionById("3")!!
        assertEquals(5, updated.lastKnownEpisode)
        assertTrue(updated.hasUnseenUpdate)
        dao.markSeen("3")
        assertFalse(dao.getSubscriptionById("3")!!.hasUnseenUpdate)
        repository.removeSubscription("3")
        // Waits for the flow to emit false once the row is gone.
        assertFalse(dao.isSubscribedFlow("3").await { !it })
    }

    @Test
    fun offlineLibrarySizeCountAndClear() = runBlocking {
        val dao = db.offlineMediaDao()
        // With no rows, the first value is expected to be 0L.
        val size = NullAsZeroFlow(dao.getTotalSizeBytes())
        assertEquals(0L, size.await { true })
        fun media(id: String, episode: String, bytes: Long) = OfflineMediaEntity(
            id, "9", "T", "", "img", "", "/v/$id.mp4", "SERIES", "", "2020", "", 1, episode, "56", "Dub", "720p",
            bytes, 1000, 0, 3, 1, "", "{}"
        )
        dao.insertOfflineMedia(media("e2", "2", 200))
        dao.insertOfflineMedia(media("e1", "1", 100))
        assertEquals(300L, size.await { it == 300L })
        // e2 was inserted first, yet the rows come back in episode order 1 then 2; their sizes sum
        // to 100 + 200 = 300.
        assertEquals(listOf("1", "2"), dao.getOfflineMediaByItemId("9").map { it.episode })
        // Updates every row of item 9; only e1 is checked.
        dao.updateDetailJsonByItemId("9", "{\"a\":1}")
        assertEquals("{\"a\":1}", dao.getOfflineMediaById("e1")!!.detailJson)
        dao.deleteOfflineMediaById("e2")
        assertEquals(1, dao.getOfflineCount().await { it == 1 })
        dao.clearAllOfflineMedia()
        // Once the table is cleared, the total size returns to 0.
        assertEquals(0L, size.await { it == 0L })
    }
}
