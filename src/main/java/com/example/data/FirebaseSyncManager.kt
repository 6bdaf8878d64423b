package com.example.data

import com.example.ui.util.SeriesBadgeMode
import com.google.gson.Gson
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The app's account and sync: sign-in, registration and the avatar; while signed in, each change to
 * favourites, subscriptions, watch progress and settings (the search history among them) is pushed
 * to the account, and a sign-in brings the account's data into the app. The account service is
 * reached over HTTP at the "sync_server" setting (stubs/sync stands in for it).
 */
object FirebaseSyncManager {
    /** The signed-in account: its name and avatar (a preset id, a Base64 photo, or ""). */
    data class SyncUser(val name: String, val avatar: String)

    private val _user = MutableStateFlow<SyncUser?>(null)
    val user: StateFlow<SyncUser?> = _user

    /** Told the merged search history after a sign-in; the view model merges it into its own. */
    var onSearchHistorySynced: ((List<String>) -> Unit)? = null

    /** Settings that travel with the account, as RezkaService stores them. */
    private val syncedSettings = listOf(
        "auto_next_episode", "card_grid_mode", "default_catalog_section", "default_catalog_type", "default_quality",
        "default_resize_mode", "preferred_subtitle_lang", "series_badge_mode", "subtitle_text_scale", "tv_mode", "search_history"
    )
    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /** Pushes start in the order of the changes and run one at a time. */
    private val pushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val pushLock = Mutex()
    private val pendingProgress = LinkedHashMap<String, WatchHistoryEntity>()
    @Volatile private var lastProgressFlush = 0L
    private val flushScheduled = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Restores the sign-in saved in the settings. */
    fun restore() {
        val name = RezkaService.getSetting("sync_user", "")
        _user.value = if (name.isEmpty()) null else SyncUser(name, RezkaService.getSetting("sync_avatar", ""))
    }

    suspend fun login(name: String, pass: String, repository: RezkaRepository): Result<String?> = runCatching {
        signIn("/login", JSONObject().put("name", name).put("password", pass))
        pull(repository)
        null
    }

    suspend fun register(name: String, pass: String, avatar: String, repository: RezkaRepository): Result<Unit> = runCatching {
        signIn("/register", JSONObject().put("name", name).put("password", pass).put("avatar", avatar))
        pull(repository)
    }

    suspend fun updateAvatar(avatar: String): Result<Unit> = runCatching {
        val user = _user.value ?: throw Exception("Войдите в аккаунт")
        call("PUT", "/data/avatar", JSONObject.quote(avatar))
        RezkaService.putSetting("sync_avatar", avatar)
        _user.value = user.copy(avatar = avatar)
    }

    fun onFavoriteAdded(favorite: FavoriteEntity) = push("PUT", "/data/favorites/${enc(favorite.id)}", gson.toJson(favorite))
    fun onFavoriteRemoved(id: String) = push("DELETE", "/data/favorites/${enc(id)}")
    fun onSubscriptionAdded(subscription: SeriesSubscriptionEntity) =
        push("PUT", "/data/subscriptions/${enc(subscription.id)}", gson.toJson(subscription))
    fun onSubscriptionRemoved(id: String) = push("DELETE", "/data/subscriptions/${enc(id)}")

    /**
     * Keeps an entry's latest progress; they go to the account together, at most every 30 s (once
     * that has passed since the last push, without waiting for another change) or on [flushWatchProgress].
     */
    fun onWatchProgress(entry: WatchHistoryEntity) {
        synchronized(pendingProgress) { pendingProgress[entry.id] = entry }
        val wait = lastProgressFlush + 30_000 - System.currentTimeMillis()
        if (wait < 0) flushWatchProgress()
        else if (flushScheduled.compareAndSet(false, true)) pushScope.launch { delay(wait); flushScheduled.set(false); flushWatchProgress() }
    }

    fun flushWatchProgress() {
        lastProgressFlush = System.currentTimeMillis()
        val entries = synchronized(pendingProgress) { pendingProgress.values.toList().also { pendingProgress.clear() } }
        entries.forEach { push("PUT", "/data/history/${enc(it.id)}", gson.toJson(it)) }
    }

    /** Pushes the synced settings as they stand, with the mirror in use. */
    fun onSettingsUpdated(mirror: String) {
        val settings = JSONObject().put("mirror", mirror)
        syncedSettings.forEach { key -> RezkaService.getSetting(key, "").takeIf { it.isNotEmpty() }?.let { settings.put(key, it) } }
        push("PUT", "/data/settings", settings.toString())
    }

    private suspend fun signIn(path: String, body: JSONObject) {
        val reply = JSONObject(call("POST", path, body.toString(), token = ""))
        RezkaService.putSetting("sync_token", reply.getString("token"))
        RezkaService.putSetting("sync_user", reply.getString("name"))
        RezkaService.putSetting("sync_avatar", reply.optString("avatar"))
        restore()
    }

    /** Brings the account's rows, settings and searches into the app. */
    private suspend fun pull(repository: RezkaRepository) {
        val data = JSONObject(call("GET", "/data"))
        rows(data, "favorites", FavoriteEntity::class.java).forEach { repository.insertFavoriteEntity(it) }
        rows(data, "history", WatchHistoryEntity::class.java).forEach { repository.insertHistoryEntity(it) }
        rows(data, "subscriptions", SeriesSubscriptionEntity::class.java).forEach { repository.addSubscription(it) }
        val settings = data.optJSONObject("settings") ?: JSONObject()
        applySettings(settings)
        val local = RezkaService.getSetting("search_history", "").split('\n')
        notifySearchHistorySynced((local + settings.optString("search_history").split('\n')).filter { it.isNotBlank() }.distinct())
    }

    private fun <T> rows(data: JSONObject, kind: String, type: Class<T>): List<T> {
        val rows = data.optJSONObject(kind) ?: return emptyList()
        return rows.keys().asSequence().map { gson.fromJson(rows.getJSONObject(it).toString(), type) }.toList()
    }

    /** Each remote setting through its forwarder into RezkaService. */
    private fun applySettings(s: JSONObject) {
        fun value(key: String): String? = s.optString(key).ifEmpty { null }
        value("auto_next_episode")?.toBooleanStrictOrNull()?.let(::syncAutoNextEpisode)
        value("card_grid_mode")?.let(::syncCardGridMode)
        SectionType.entries.firstOrNull { it.name == value("default_catalog_section") }?.let(::syncDefaultCatalogSection)
        RezkaType.entries.firstOrNull { it.name == value("default_catalog_type") }?.let(::syncDefaultCatalogType)
        value("default_quality")?.let(::syncDefaultQuality)
        value("default_resize_mode")?.let(::syncDefaultResizeMode)
        value("preferred_subtitle_lang")?.let(::syncPreferredSubtitleLang)
        SeriesBadgeMode.entries.firstOrNull { it.name == value("series_badge_mode") }?.let(::syncSeriesBadgeMode)
        value("subtitle_text_scale")?.let { syncSubtitleTextScale(it.toFloatOrNull()) }
        value("tv_mode")?.let(::syncTvModePreference)
    }

    private fun push(method: String, path: String, body: String? = null) {
        if (_user.value == null) return
        pushScope.launch { pushLock.withLock { runCatching { call(method, path, body) } } }
    }

    /** One request to the account service; a refusal throws with the service's message. */
    private suspend fun call(method: String, path: String, body: String? = null, token: String = RezkaService.getSetting("sync_token", "")): String =
        withContext(Dispatchers.IO) {
            val server = RezkaService.getSetting("sync_server", "").trimEnd('/')
            if (server.isEmpty()) throw Exception("Сервер синхронизации не задан")
            val request = Request.Builder().url(server + path).header("Authorization", "Bearer $token")
                .method(method, body?.toRequestBody(jsonType)).build()
            RezkaService.client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw Exception(runCatching { JSONObject(text).getString("error") }.getOrNull() ?: "Ошибка сервера: ${response.code}")
                }
                text
            }
        }

    private fun enc(id: String) = URLEncoder.encode(id, "UTF-8")
}
