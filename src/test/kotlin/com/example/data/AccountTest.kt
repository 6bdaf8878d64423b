/*
 * Tests registration, sign-in, avatar changes and data sync of the view model against a sync
 * server process that runs once for the whole class. Before each test the server is reset,
 * MainActivity is started and the sync_server setting is pointed at the process. Account actions
 * report through a callback, which result waits for while the main looper runs. What reached the
 * server is read back as account JSON through the control endpoint. The third test wipes the
 * database and settings, then signs in again to check that the rows come back.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.SiteStub
import com.example.closeMainActivity
import com.example.startMainActivity
import com.example.waitOnScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    companion object {
        /**
         * Shared by every test in the class, which is why start resets it each time.
         */
        private lateinit var sync: SiteStub
        @BeforeClass @JvmStatic fun startSync() { sync = SiteStub("stubs/sync/sync.py") }
        @AfterClass @JvmStatic fun stopSync() { sync.close() }
    }

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        sync.control("reset")
        activity = startMainActivity()
        // Written after the activity starts, so every account call in the test uses this class's
        // server.
        RezkaService.putSetting("sync_server", sync.baseUrl)
    }

    @After
    fun stop() = closeMainActivity()

    private fun <T> waitFor(what: String, value: () -> T, test: (T) -> Boolean): T =
        waitOnScreen(activity.window.decorView, what, value, test = test)

    /** Runs an account action of the view model and waits for what it reports. */
    private fun result(action: ((Boolean, String) -> Unit) -> Unit): Pair<Boolean, String> {
        // Set by the callback, which may only run while the looper is idled; waitFor keeps idling
        // for up to ten seconds until it is non-null, so the !! below cannot fail.
        var reported: Pair<Boolean, String>? = null
        action { ok, message -> reported = ok to message }
        return waitFor("result", { reported }) { it != null }!!
    }

    /**
     * The name goes into the query unencoded; the names used here are plain ASCII.
     */
    private fun account(name: String) = JSONObject(sync.control("account?name=$name"))

    @Test
    fun registersWithAnAvatarThenSignsInAndAWrongPasswordIsRefused() {
        val viewModel = activity.viewModel
        // Arguments are name, password, avatar and the callback; success also sets the signed-in
        // user to the name and avatar.
        assertEquals(true to "Регистрация успешна", result { viewModel.register("anna", "secret", "fox", it) })
        assertEquals(FirebaseSyncManager.SyncUser("anna", "fox"), FirebaseSyncManager.user.value)
        assertEquals("fox", account("anna").getString("avatar"))
        val view = activity.window.decorView
        // Opens the settings destination and waits until its account row shows the signed-in name
        // and the avatar option.
        waitFor("settings", { com.example.clickText(view, "Настройки") }) { it }
        waitFor("account row", { com.example.screenTexts(view) }) { "anna" in it && "Сменить аватар" in it }
        // A second registration under the same name is refused.
        assertEquals(false to "Имя уже занято", result { viewModel.register("anna", "other", "", it) })
        assertEquals(false to "Неверный пароль", result { viewModel.login("anna", "wrong", it) })
        assertEquals(true to "Вход выполнен", result { viewModel.login("anna", "secret", it) })
    }

    @Test
    fun changesTheAvatar() {
        val viewModel = activity.viewModel
        // Registers with an empty avatar, so the update below visibly changes it both on the
        // server and in the local user.
        result { viewModel.register("boris", "secret", "", it) }
        assertEquals(true to "Аватар обновлен", result { viewModel.updateAvatar("owl", it) })
        assertEquals("owl", account("boris").getString("avatar"))
        assertEquals("owl", FirebaseSyncManager.user.value?.avatar)
    }

    @Test
    fun changesReachTheAccountAndASignInOnAFreshInstallBringsThemBack() {
        result { activity.viewModel.register("vera", "secret", "cat", it) }
        val favorite = FavoriteEntity("3", "Ночной экспресс", "2016", "img", "7.1", "http://127.0.0.1/films/thriller/3-nochnoy-ekspress.html", "MOVIE", 7)
        val subscription = SeriesSubscriptionEntity("21", "Пятый сезон", "img", "http://127.0.0.1/series/comedy/21.html", "SERIES", "21", "56", 2, 8, "Серия 8", 5, 5)
        val progress = WatchHistoryEntity("21_2_8", "21", "Пятый сезон", "img", "2015", "http://127.0.0.1/series/comedy/21.html", "56", "Дубляж", 2, "8", 60_000, 1_200_000, 18, 18, 2, false, 9)
        FirebaseSyncManager.onFavoriteAdded(favorite)
        // Favourite 4 is added and then removed, so the server's favourites must end up holding
        // exactly 3, which shows that removals are sent too.
        FirebaseSyncManager.onFavoriteAdded(favorite.copy(id = "4"))
        FirebaseSyncManager.onFavoriteRemoved("4")
        FirebaseSyncManager.onSubscriptionAdded(subscription)
        FirebaseSyncManager.onWatchProgress(progress)
        // Flushes the progress explicitly so the wait below can find the history key.
        FirebaseSyncManager.flushWatchProgress()
        RezkaService.setCardGridMode("4")
        activity.viewModel.commitSearchQuery("ночной")
        // Sync is asynchronous, so this polls the server until all five changes are there, or
        // fails after ten seconds.
        waitFor("account", { account("vera") }) {
            it.getJSONObject("favorites").keySet() == setOf("3") && it.getJSONObject("history").has("21_2_8") &&
                it.getJSONObject("subscriptions").has("21") && it.getJSONObject("settings").optString("search_history") == "ночной" &&
                it.getJSONObject("settings").optString("card_grid_mode") == "4"
        }

        // A fresh install: no rows, no settings, no sign-in.
        closeMainActivity()
        // Room refuses clearAllTables on the main thread, so it runs on its own thread and the
        // test joins it.
        Thread { RezkaDatabase.open(ApplicationProvider.getApplicationContext()).clearAllTables() }.apply { start(); join() }
        // This also clears sync_server, which is why the line after the restart sets it again.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("rezka_settings", 0).edit().clear().commit()
        activity = startMainActivity()
        RezkaService.putSetting("sync_server", sync.baseUrl)
        val viewModel = activity.viewModel
        assertEquals(null, FirebaseSyncManager.user.value)
        assertEquals(true to "Вход выполнен", result { viewModel.login("vera", "secret", it) })
        val db = viewModel.repository.database
        runBlocking {
            // Whole entities are compared, so every field must survive the round trip; favourite 4
            // must not come back.
            assertEquals(listOf(favorite), db.favoriteDao().getAllFavorites().first())
            assertEquals(progress, db.watchHistoryDao().getHistoryByItemId("21"))
            assertEquals(subscription, db.seriesSubscriptionDao().getSubscriptionById("21"))
        }
        // The remote setting through syncCardGridMode, the searches through the view model's listener.
        assertEquals("4", RezkaService.getSetting("card_grid_mode", ""))
        assertEquals(listOf("ночной"), viewModel.searchHistory.value)
    }

    @Test
    fun theSearchHistoryListenerMergesWithoutDuplicates() {
        val viewModel = activity.viewModel
        viewModel.commitSearchQuery("ночной")
        viewModel.commitSearchQuery("гавань")
        // The view model installs this listener. The local history is гавань then ночной, newest
        // first; the remote list adds рубеж, while Ночной differs only in case and is dropped as a
        // duplicate, giving гавань, ночной, рубеж.
        FirebaseSyncManager.onSearchHistorySynced!!(listOf("Ночной", "рубеж", "гавань"))
        assertEquals(listOf("гавань", "ночной", "рубеж"), viewModel.searchHistory.value)
    }
}
