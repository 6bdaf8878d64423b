package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AggregatedHistoryItem
import com.example.data.CollectionsState
import com.example.data.CommentsResult
import com.example.data.CountryFlags
import com.example.data.FirebaseSyncManager
import com.example.data.NetworkMonitor
import com.example.data.DownloadHelper
import com.example.data.FavoriteEntity
import com.example.data.RezkaDetail
import com.example.data.RezkaItem
import com.example.data.RezkaRepository
import com.example.data.RezkaService
import com.example.data.RezkaType
import com.example.data.Season
import com.example.data.SectionType
import com.example.data.SeriesSubscriptionEntity
import com.example.data.StreamUrl
import com.example.data.WatchHistoryEntity
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import com.example.data.getEpisodesForTranslator
import com.example.data.prefetchEpisodesForTranslators
import com.example.data.getCollections
import com.example.ui.util.SeriesBadgeMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

/**
 * The app's state: the catalogue (type, section, genre, year and country filters, paging, search
 * with its history, collections) over RezkaService, and the local store in [repository].
 */
class RezkaViewModel(val repository: RezkaRepository) : ViewModel() {

    internal val _catalogState = MutableStateFlow<CatalogState>(CatalogState.Loading)
    val catalogState: StateFlow<CatalogState> = _catalogState

    internal val _currentType = MutableStateFlow(
        RezkaType.entries.firstOrNull { it.name == RezkaService.getSetting("default_catalog_type", "") } ?: RezkaType.MOVIE
    )
    val currentType: StateFlow<RezkaType> = _currentType
    private val _currentSection = MutableStateFlow(
        SectionType.entries.firstOrNull { it.name == RezkaService.getSetting("default_catalog_section", "") } ?: SectionType.LATEST
    )
    val currentSection: StateFlow<SectionType> = _currentSection
    private val _currentGenre = MutableStateFlow("")
    val currentGenre: StateFlow<String> = _currentGenre
    private val _currentYear = MutableStateFlow("")
    val currentYear: StateFlow<String> = _currentYear
    internal val _currentCountry = MutableStateFlow("")
    val currentCountry: StateFlow<String> = _currentCountry

    internal val _genresList = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val genresList: StateFlow<List<Pair<String, String>>> = _genresList
    internal val _yearsList = MutableStateFlow<List<String>>(emptyList())
    val yearsList: StateFlow<List<String>> = _yearsList
    private val _countriesList = MutableStateFlow<List<String>>(emptyList())
    val countriesList: StateFlow<List<String>> = _countriesList

    internal val _isEndReached = MutableStateFlow(false)
    val isEndReached: StateFlow<Boolean> = _isEndReached
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore

    /** The loaded pages by id, in load order; the catalogue is its values. */
    internal val loadedMap = LinkedHashMap<String, RezkaItem>()
    private var currentPage = 1
    private var loadJob: Job? = null

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: String get() = _searchQuery.value
    private val _searchHistory = MutableStateFlow(
        RezkaService.getSetting("search_history", "").split('\n').filter { it.isNotBlank() }
    )
    val searchHistory: StateFlow<List<String>> = _searchHistory

    /** How cards lay out ("auto" or a column count), their series badge, and the title being opened. */
    val cardGridMode: StateFlow<String> = RezkaService.settingFlow("card_grid_mode", "auto")
    val seriesBadgeMode: StateFlow<SeriesBadgeMode> = RezkaService.settingFlow("series_badge_mode", "").map { name ->
        SeriesBadgeMode.entries.firstOrNull { it.name == name } ?: SeriesBadgeMode.LATEST_EPISODE
    }.stateIn(viewModelScope, SharingStarted.Eagerly, SeriesBadgeMode.LATEST_EPISODE)
    /** Where each saved grid was scrolled to, by its key, while its screen is away. */
    val scrollPositions = mutableMapOf<String, ScrollPosition>()

    /** One event each time a filter or search change has put its new list in [catalogState]. */
    val filtersChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    internal val _loadingMovieId = MutableStateFlow<String?>(null)
    val loadingMovieId: StateFlow<String?> = _loadingMovieId

    private val _collectionsState = MutableStateFlow<CollectionsState>(CollectionsState.Loading)
    val collectionsState: StateFlow<CollectionsState> = _collectionsState

    init {
        viewModelScope.launch { NetworkMonitor.isOnline.collect(OnlineStateCollector(this@RezkaViewModel)) }
        FirebaseSyncManager.onSearchHistorySynced = ::mergeSearchHistory
        loadCatalog()
    }

    /** Page 1 of the current type, section and filters, or of the committed search. */
    fun loadCatalog() {
        loadJob?.cancel()
        currentPage = 1
        _isEndReached.value = false
        _catalogState.value = CatalogState.Loading
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val query = _searchQuery.value
            if (query.isNotBlank()) loadSearchPage(query, 1)
            else CatalogLoader(_currentType.value, _currentSection.value, _currentGenre.value, _currentYear.value, this@RezkaViewModel).load()
            // Offline, the loader has put the downloads on screen in place of the loaded list.
            if (NetworkMonitor.isOnline.value) showLoaded()
            filtersChanged.tryEmit(Unit)
        }
    }

    /** The next page, until a page shorter than 32 items ends the list. */
    fun loadNextPage() {
        if (_isEndReached.value || _isLoadingMore.value || _catalogState.value !is CatalogState.Success) return
        _isLoadingMore.value = true
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val query = _searchQuery.value
                if (query.isNotBlank()) {
                    loadSearchPage(query, currentPage + 1)
                    currentPage++
                } else loadNextCatalogPage()
                showLoaded()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                NetworkMonitor.handleNetworkException(e)
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /** Adds the page after [currentPage] of the current filters; a page shorter than 32 items ends the list. */
    private suspend fun loadNextCatalogPage() {
        val page = currentPage + 1
        val items = RezkaService.getCatalog(
            type = _currentType.value, section = _currentSection.value,
            genre = _currentGenre.value, year = _currentYear.value, page = page
        )
        items.forEach { loadedMap[it.id] = it }
        _isEndReached.value = items.size < 32
        updateDynamicCountries(items.flatMap { CountryFlags.extractCountries(it.subtitle) }.toSet())
        currentPage = page
    }

    private suspend fun loadSearchPage(query: String, page: Int) {
        try {
            val items = RezkaService.getCustomCatalog(RezkaService.buildSearchUrl(query), page)
            kotlinx.coroutines.currentCoroutineContext().ensureActive()
            if (page == 1) loadedMap.clear()
            items.forEach { loadedMap[it.id] = it }
            _isEndReached.value = items.size < 32
            _catalogState.value = CatalogState.Success(loadedMap.values.toList())
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (page == 1) _catalogState.value = CatalogState.Error(e.message ?: "Неизвестная ошибка")
            else throw e
        }
    }

    /** With a country set, only the loaded items of that country are shown. */
    private fun showLoaded() {
        if (_catalogState.value !is CatalogState.Success) return
        val country = _currentCountry.value
        val items = loadedMap.values.toList()
        _catalogState.value = CatalogState.Success(
            if (country.isEmpty()) items else items.filter { country in CountryFlags.extractCountries(it.subtitle) }
        )
    }

    fun setType(type: RezkaType) {
        if (type == _currentType.value) return
        _currentType.value = type
        _currentGenre.value = ""
        _currentYear.value = ""
        _currentCountry.value = ""
        _countriesList.value = emptyList()
        _genresList.value = RezkaService.getGenresForCategory(type)
        _yearsList.value = RezkaService.getYearsForCategory(type)
        loadCatalog()
    }

    fun setSection(section: SectionType) { _currentSection.value = section; loadCatalog() }
    fun setGenre(genre: String) { _currentGenre.value = genre; loadCatalog() }
    fun setYear(year: String) { _currentYear.value = year; loadCatalog() }

    fun setCountry(country: String) {
        _currentCountry.value = country
        showLoaded()
        filtersChanged.tryEmit(Unit)
        if (country.isNotEmpty()) viewModelScope.launch(Dispatchers.IO) { prefetchForCountryFilter(country) }
    }

    fun updateDynamicCountries(countries: Set<String>) {
        _countriesList.value = (_countriesList.value + countries).distinct().sorted()
    }

    /** Loads further pages (at most five) until a screenful of the country's items is there. */
    suspend fun prefetchForCountryFilter(country: String) {
        var pages = 0
        while (country == _currentCountry.value && !_isEndReached.value && pages < 5 &&
            loadedMap.values.count { country in CountryFlags.extractCountries(it.subtitle) } < 12
        ) {
            pages++
            try {
                loadNextCatalogPage()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                break
            }
        }
        showLoaded()
    }

    /** Commits a search (blank: back to the catalogue) and keeps it first in the search history. */
    fun commitSearchQuery(query: String) {
        val trimmed = query.trim()
        if (trimmed == _searchQuery.value) return
        _searchQuery.value = trimmed
        if (trimmed.isNotEmpty()) rememberSearch(trimmed)
        loadCatalog()
    }

    /** A result opened from a search keeps that search in the history. */
    fun recordSearchClicked(item: RezkaItem) {
        if (_searchQuery.value.isNotBlank()) rememberSearch(_searchQuery.value)
    }

    private fun rememberSearch(query: String) {
        saveSearchHistory((listOf(query) + _searchHistory.value.filterNot { it.equals(query, ignoreCase = true) }).take(20))
    }

    /** Drops [query] from the search history. */
    fun removeSearchHistoryEntry(query: String) = saveSearchHistory(_searchHistory.value - query)

    /** The account's searches after the device's own, each once. */
    fun mergeSearchHistory(merged: List<String>) =
        saveSearchHistory((_searchHistory.value + merged).distinctBy { it.lowercase() }.take(20))

    /** Keeps the search history with the settings, and so with the account. */
    private fun saveSearchHistory(history: List<String>) {
        _searchHistory.value = history
        RezkaService.putSetting("search_history", history.joinToString("\n"))
        FirebaseSyncManager.onSettingsUpdated(RezkaService.currentBaseUrl)
    }

    /** The history entries that start with [prefix], for suggestions. */
    fun searchSuggestions(prefix: String): List<String> =
        _searchHistory.value.filter { prefix.isBlank() || it.startsWith(prefix.trim(), ignoreCase = true) }

    fun loadCollections() {
        _collectionsState.value = CollectionsState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            _collectionsState.value = try {
                CollectionsState.Success(getCollections(fetchAll = true))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                CollectionsState.Error(e.message ?: "Ошибка загрузки")
            }
        }
    }

    /** The downloaded titles, one card each, when there is no network. */
    suspend fun loadOfflineCatalog() {
        // A download still running is not yet a title to watch.
        val media = try {
            repository.database.offlineMediaDao().getAllOfflineMediaList().filter { it.downloadStatus == DownloadHelper.STATUS_DONE }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            LoadOfflineCatalogReadFailedAction(this).run()
            return
        }
        if (media.isEmpty()) {
            LoadOfflineCatalogEmptyAction(this).run()
            return
        }
        val items = media.distinctBy { it.itemId }.map {
            RezkaItem(it.itemId, it.title, it.subtitle, it.imageUrl, "Офлайн", "", RezkaType.entries.firstOrNull { t -> t.name == it.type } ?: RezkaType.MOVIE)
        }
        LoadOfflineCatalogItemsAction(this, items).run()
    }

    // The open title: its page, its comments by page, and its voice-overs' episodes.
    private val _detailState = MutableStateFlow<DetailState>(DetailState.Loading)
    val detailState: StateFlow<DetailState> = _detailState
    internal val _commentsState = MutableStateFlow(MovieCommentsState())
    val commentsState: StateFlow<MovieCommentsState> = _commentsState
    val commentsPageCache: MutableMap<Int, CommentsResult> = java.util.concurrent.ConcurrentHashMap()
    private var commentsJob: Job? = null
    private var detailJob: Job? = null

    /** Loads [item]'s page from [url], then its first comments page, then its other voice-overs' episodes. */
    suspend fun executeLoadDetail(url: String, item: RezkaItem) {
        _loadingMovieId.value = item.id
        _detailState.value = DetailState.Loading
        commentsJob?.cancel()
        _commentsState.value = MovieCommentsState()
        commentsPageCache.clear()
        val detail = try {
            (if (item.rating == "Офлайн" || !NetworkMonitor.isOnline.value) loadOfflineDetail(item.id) else null) ?: RezkaService.getDetail(url)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            NetworkMonitor.handleNetworkException(e)
            loadOfflineDetail(item.id) ?: run {
                _detailState.value = DetailState.Error(e.message ?: "Ошибка загрузки")
                null
            }
        } finally {
            if (_loadingMovieId.value == item.id) _loadingMovieId.value = null
        }
        // A title opened meanwhile has cancelled this load, and its page is the one to show.
        kotlinx.coroutines.currentCoroutineContext().ensureActive()
        if (detail != null) {
            _detailState.value = DetailState.Success(detail)
            loadCommentsPage(1)
            viewModelScope.launch(Dispatchers.IO) {
                prefetchEpisodesForTranslators(ArrayList(detail.translators), detail.translators.firstOrNull()?.id.orEmpty(), detail.numericPostId)
            }
        }
    }

    /** Opens [item]: its page loads while its card shows loading; a title opened before it stops loading. */
    fun openDetail(item: RezkaItem) {
        detailJob?.cancel()
        detailJob = viewModelScope.launch(Dispatchers.IO) { preloadSelectedMovie(this@RezkaViewModel, item) }
    }

    /** Shows the open title's comments page [page] in place of the one shown. */
    fun loadCommentsPage(page: Int) {
        val detail = (_detailState.value as? DetailState.Success)?.detail ?: return
        val current = _commentsState.value.copy(isLoadingPage = true, isLoading = true)
        _commentsState.value = current
        commentsJob?.cancel()
        commentsJob = viewModelScope.launch(Dispatchers.IO) {
            LoadCommentsPageAction(detail.numericPostId, page, this@RezkaViewModel, current).run()
            _commentsState.value = _commentsState.value.copy(isLoading = false, isLoadingPage = false)
        }
    }

    /** A voice-over's seasons and episodes, both in number order. */
    suspend fun getEpisodesForTranslator(numericPostId: String, translatorId: String, translatorUrl: String): List<Season> =
        RezkaService.getEpisodesForTranslator(numericPostId, translatorId, translatorUrl)
            .sortedWith(TranslatorSeasonIdComparator())
            .map { it.copy(episodes = it.episodes.sortedWith(TranslatorEpisodeNumberComparator())) }

    // The account: sign-in, registration and the avatar (FirebaseSyncManager).
    fun login(name: String, pass: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch { LoginAction(name, pass, this@RezkaViewModel, onResult).run() }
    }

    fun register(name: String, pass: String, avatar: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch { com.example.ui.register(name, pass, avatar, this@RezkaViewModel, onResult) }
    }

    fun updateAvatar(avatar: String, onResult: ((Boolean, String) -> Unit)?) {
        viewModelScope.launch { com.example.ui.updateAvatar(avatar, onResult) }
    }

    // Favourites and subscriptions.
    val favorites: StateFlow<List<FavoriteEntity>> = repository.favorites.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val subscriptions: StateFlow<List<SeriesSubscriptionEntity>> =
        repository.subscriptions.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Adds [item] to the favourites, or removes it when it is one. */
    fun toggleFavorite(item: RezkaItem) {
        val isFav = favorites.value.any { it.id == item.id }
        viewModelScope.launch(Dispatchers.IO) { toggleFavorite(isFav, this@RezkaViewModel, item) }
    }

    fun removeFavorite(entity: FavoriteEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.removeFavorite(entity.id)
            FirebaseSyncManager.onFavoriteRemoved(entity.id)
        }
    }

    /** Each favourite's rating as its page now gives it. */
    fun refreshFavoritesInfo() {
        viewModelScope.launch(Dispatchers.IO) { refreshFavoritesInfo(this, favorites.value, this@RezkaViewModel) }
    }

    /** Subscribes to [item]'s new episodes (or its release) from where [detail] stands, or unsubscribes. */
    fun toggleSubscription(item: RezkaItem, detail: RezkaDetail?, selectedTranslatorId: String?, onResult: ((Boolean, Int, Int) -> Unit)?) {
        val isSubscribed = subscriptions.value.any { it.id == item.id }
        viewModelScope.launch { toggleSubscription(isSubscribed, this@RezkaViewModel, item, onResult, detail, selectedTranslatorId) }
    }

    // History: one card a title, newest first, and the new-episode check of the series in it.
    val aggregatedHistory: StateFlow<List<AggregatedHistoryItem>> =
        AggregatedHistoryFlow(repository.getAllHistory(), this).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** When each series of the history was last checked for new episodes. */
    val lastHistoryCheckTimestamps: MutableMap<String, Long> = java.util.concurrent.ConcurrentHashMap()
    /** Titles whose watched mark this session has already stored. */
    val autoWatchedPersistedSet: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** A series of the history to check: its latest entry, voice-over and known episode count. */
    internal data class HistorySeriesCandidate(
        val itemId: String, val url: String, val translatorId: String, val currentTotalEpisodes: Int, val latest: WatchHistoryEntity
    )

    /** Stores the watched mark that the history computes for [itemId], once, and syncs it. */
    fun markItemAutoWatchedIfNeeded(itemId: String, entry: WatchHistoryEntity) {
        if (!autoWatchedPersistedSet.add(itemId)) return
        viewModelScope.launch(Dispatchers.IO) {
            repository.setHistoryWatched(itemId, true)
            FirebaseSyncManager.onWatchProgress(entry.copy(isFullyWatched = true))
        }
    }

    /** Checks each series of the history for new episodes, three at a time; [force] shortens the throttle. */
    suspend fun checkHistorySeriesUpdates(force: Boolean) {
        val now = System.currentTimeMillis()
        val semaphore = Semaphore(3)
        val candidates = repository.database.watchHistoryDao().getAllHistoryList()
            .filter { it.season > 0 && !it.url.startsWith("file://") && !it.itemId.startsWith("offline_") }
            .groupBy { it.itemId }.map { (itemId, entries) ->
                val latest = resolveLatestWatchHistory(entries)
                HistorySeriesCandidate(itemId, latest.url, latest.translatorId, entries.maxOf { it.totalEpisodes }, latest)
            }
        kotlinx.coroutines.coroutineScope {
            candidates.forEach { launch { CheckHistorySeriesUpdateTask(this@RezkaViewModel, it, force, now, semaphore).run() } }
        }
    }

    fun toggleHistoryWatched(itemId: String) = updateHistory(itemId) { it.toggleHistoryWatched(itemId) }

    fun deleteHistoryByItemId(itemId: String) = updateHistory(itemId) { it.deleteHistoryByItemId(itemId) }

    /** Changes [itemId]'s history rows, then syncs those that remain. */
    private fun updateHistory(itemId: String, change: suspend (com.example.data.WatchHistoryDao) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val dao = repository.database.watchHistoryDao()
            change(dao)
            dao.getAllHistoryByItemId(itemId).forEach(FirebaseSyncManager::onWatchProgress)
            FirebaseSyncManager.flushWatchProgress()
        }
    }

    // Playback: the streams, saved progress, and the settings the player reads.
    val defaultQuality: StateFlow<String> = RezkaService.settingFlow("default_quality", "auto")
    val isAskQuality: StateFlow<String> = RezkaService.settingFlow("ask_quality", "false")
    val selectedPlayer: StateFlow<String> = RezkaService.settingFlow("selected_player", "internal")
    val autoNextEpisode: StateFlow<String> = RezkaService.settingFlow("auto_next_episode", "true")
    private val _isPlayerActive = MutableStateFlow(false)
    /** Whether the player is on screen (the root hides its navigation then). */
    val isPlayerActive: StateFlow<Boolean> = _isPlayerActive

    fun setPlayerActive(active: Boolean) { _isPlayerActive.value = active }

    /** Progress saves are stored in the order they were made: a later one is never overwritten by an earlier. */
    private val progressWrites = Dispatchers.IO.limitedParallelism(1)
    private val progressLock = kotlinx.coroutines.sync.Mutex()

    /** A film's or episode's streams, best first; [forDownload] asks for the site's links only. */
    suspend fun getStreamUrls(numericId: String, translatorId: String, isSeries: Boolean, season: Int, episode: String, forDownload: Boolean = false): List<StreamUrl> {
        // A finished download plays from its file (and is not downloaded again).
        val local = repository.database.offlineMediaDao().getOfflineMediaByItemId(numericId).firstOrNull {
            it.downloadStatus == DownloadHelper.STATUS_DONE && it.season == (if (isSeries) season else 0) &&
                it.episode == (if (isSeries) episode else "") && java.io.File(it.videoPath).exists()
        }
        if (local != null) return listOf(StreamUrl("file://${local.videoPath}", local.quality))
        val streams = RezkaService.getStreamUrls(numericId, translatorId, isSeries, season, episode)
        // A download needs a file: the qualities that have an MP4 copy, when any has one.
        return if (forDownload) streams.filter { it.directMp4Url.isNotEmpty() }.ifEmpty { streams } else streams
    }

    suspend fun getSavedProgress(itemId: String): WatchHistoryEntity? = repository.database.watchHistoryDao().getHistoryByItemId(itemId)

    suspend fun getSavedProgressForEpisode(itemId: String, season: Int, episode: String): WatchHistoryEntity? =
        repository.database.watchHistoryDao().getHistoryByEpisode(itemId, season, episode)

    /**
     * Saves where a film (season 0) or an episode was left; the title counts as watched when the
     * film, or the series' last episode, is within 20 s (or 2 %) of its end.
     */
    fun saveWatchProgress(
        itemId: String, title: String, imageUrl: String, subtitle: String, url: String, translatorId: String, translatorName: String,
        season: Int, episode: String, progressMs: Long, durationMs: Long, totalEpisodes: Int, episodeIndex: Int, totalSeasons: Int
    ) {
        val duration = durationMs.coerceAtLeast(0L)
        val atEnd = isNearEnd(progressMs, duration)
        val isFullyWatched = atEnd && (season == 0 || episodeIndex >= totalEpisodes)
        val entry = WatchHistoryEntity(
            if (season > 0) "${itemId}_${season}_$episode" else itemId, itemId, title, imageUrl, subtitle, url, translatorId, translatorName,
            season, episode, progressMs, duration, totalEpisodes, episodeIndex, totalSeasons, isFullyWatched, System.currentTimeMillis()
        )
        viewModelScope.launch(progressWrites) { progressLock.withLock { persistWatchProgress(isFullyWatched, this@RezkaViewModel, itemId, entry) } }
    }

    // The offline library: its downloads, size and count; one deleted or all.
    val offlineLibrary: StateFlow<List<com.example.data.OfflineMediaEntity>> =
        repository.database.offlineMediaDao().getAllOfflineMedia().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val offlineTotalSizeBytes: StateFlow<Long> =
        NullAsZeroFlow(repository.database.offlineMediaDao().getTotalSizeBytes()).stateIn(viewModelScope, SharingStarted.Eagerly, 0L)
    val offlineCount: StateFlow<Int> = repository.database.offlineMediaDao().getOfflineCount().stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    fun deleteOfflineMedia(entity: com.example.data.OfflineMediaEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            java.io.File(entity.videoPath).delete()
            repository.database.offlineMediaDao().deleteOfflineMediaById(entity.id)
        }
    }

    fun clearOfflineLibrary() {
        viewModelScope.launch(Dispatchers.IO) {
            val dao = repository.database.offlineMediaDao()
            dao.getAllOfflineMediaList().forEach { java.io.File(it.videoPath).delete() }
            dao.clearAllOfflineMedia()
        }
    }

    /** A downloaded title's page from its stored data, with only its downloaded episodes, in order. */
    suspend fun loadOfflineDetail(itemId: String): RezkaDetail? {
        val rows = repository.database.offlineMediaDao().getOfflineMediaByItemId(itemId).filter { it.downloadStatus == DownloadHelper.STATUS_DONE }
        val stored = rows.firstNotNullOfOrNull { runCatching { com.google.gson.Gson().fromJson(it.detailJson, RezkaDetail::class.java) }.getOrNull() } ?: return null
        val seasons = rows.filter { it.season > 0 }.groupBy { it.season }.map { (season, episodes) ->
            Season(season, "Сезон $season", episodes.map { com.example.data.Episode(it.episode, "Серия ${it.episode}", season, it.translatorId) }
                .sortedWith(OfflineEpisodeNumberComparator()))
        }.sortedWith(OfflineDetailSeasonIdComparator())
        val translators = rows.distinctBy { it.translatorId }.map { com.example.data.Translator(it.translatorId, it.translatorName, "") }
        return stored.copy(rating = "Офлайн", seasons = seasons, translators = translators)
    }

    /** Whether a finished download of [itemId] is in the offline library. */
    suspend fun hasOfflineMedia(itemId: String): Boolean =
        repository.database.offlineMediaDao().getOfflineMediaByItemId(itemId).any { it.downloadStatus == DownloadHelper.STATUS_DONE }

    // Settings: each change is stored by RezkaService and pushed to the account.
    fun changeSetting(change: () -> Unit) {
        change()
        FirebaseSyncManager.onSettingsUpdated(RezkaService.currentBaseUrl)
    }

    /** A mirror typed by hand: used from now on, and the catalogue reloads from it. */
    fun applyMirror(url: String) {
        RezkaService.setMirror(RezkaService.normalizeMirrorUrl(url))
        FirebaseSyncManager.onSettingsUpdated(RezkaService.currentBaseUrl)
        loadCatalog()
    }

    // The mirror audit: the mirrors the app has, checked for a working catalogue and stream.
    internal val _mirrorAuditState = MutableStateFlow<MirrorAuditUiState>(MirrorAuditUiState.Idle)
    val mirrorAuditState: StateFlow<MirrorAuditUiState> = _mirrorAuditState
    private var auditJob: Job? = null

    /** Audits the current mirror and [typedMirror] (the one typed in the settings, if any). */
    fun startMirrorAudit(isFirstLaunch: Boolean, typedMirror: String = "") {
        val mirrors = listOf(RezkaService.currentBaseUrl, typedMirror).map(RezkaService::normalizeMirrorUrl).filter { it.isNotBlank() }.distinct()
        auditJob?.cancel()
        _mirrorAuditState.value = MirrorAuditUiState.Checking(0, mirrors.size, mirrors.firstOrNull().orEmpty(), message = "Проверка доступности...")
        auditJob = viewModelScope.launch(Dispatchers.IO) { runMirrorAudit(this, mirrors, kotlin.jvm.internal.Ref.IntRef(), mirrors.size, isFirstLaunch) }
    }

    suspend fun showMirrorAuditProgress(checkedCount: kotlin.jvm.internal.Ref.IntRef, totalCount: Int, firstHostInChunk: String) =
        MirrorAuditProgressUpdate(this, checkedCount, totalCount, firstHostInChunk)()

    suspend fun onMirrorAuditFound(mirror: String, items: List<RezkaItem>) = MirrorAuditFoundUpdate(mirror, this, items)()

    suspend fun onMirrorAuditFailed(isFirstLaunch: Boolean) = MirrorAuditFailedUpdate(isFirstLaunch, this)()

    // Network diagnostics and the check log.
    suspend fun testMirror(url: String): Result<Long> = RezkaService.testMirror(url)

    /** Resolves the current mirror's host the way the DNS mode does. */
    suspend fun testDnsLookup(): com.example.data.SafeDns.DnsTestResult = kotlinx.coroutines.withContext(Dispatchers.IO) {
        com.example.data.SafeDns.testLookup(RezkaService.currentBaseUrl.toHttpUrlOrNull()?.host ?: RezkaService.currentBaseUrl)
    }

    fun setDnsPreference(preference: com.example.data.DnsPreference, customAddress: String) {
        com.example.data.SafeDns.setPreference(preference, customAddress)
        RezkaService.putSetting("dns_mode", preference.name)
        RezkaService.putSetting("dns_custom", customAddress.trim())
    }

    internal val _logContent = MutableStateFlow("")
    val logContent: StateFlow<String> = _logContent

    fun loadLogContent(context: android.content.Context) {
        viewModelScope.launch(Dispatchers.IO) { _logContent.value = com.example.data.SeriesUpdateLogger.readLogContent(context) }
    }

    fun clearSeriesUpdateLog(context: android.content.Context, onResult: ((String) -> Unit)?) {
        viewModelScope.launch(Dispatchers.IO) { LogClearer(context, this@RezkaViewModel, onResult).clear() }
    }

    fun exportSeriesUpdateLog(context: android.content.Context, onResult: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                LogExporter(context) { onResult("Журнал сохранён: $it") }.export()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                onResult("Не удалось сохранить журнал: ${e.message}")
            }
        }
    }

    // The TV catalogue's focused card, to come back to from a title's page.
    var tvCatalogFocusedItemId: String? = null
        private set
    var tvCatalogFocusedIndex = 0
        private set

    fun setFocusedItem(item: RezkaItem) =
        setTvCatalogFocusedItem(item.id, (_catalogState.value as? CatalogState.Success)?.items?.indexOfFirst { it.id == item.id }?.coerceAtLeast(0) ?: 0)

    fun setTvCatalogFocusedItem(itemId: String, index: Int) {
        tvCatalogFocusedItemId = itemId
        tvCatalogFocusedIndex = index
    }

    fun clearTvCatalogFocusedItem() = setTvCatalogFocusedItem("", 0)

    // Last, once every state above exists: the background checks of a start.
    init {
        viewModelScope.launch(Dispatchers.IO) { checkHistorySeriesUpdates(force = false) }
        if (!RezkaService.isFirstLaunchAuditDone()) startMirrorAudit(isFirstLaunch = true)
    }

    companion object {
        /** A film left in its last tenth an hour ago counts as watched. */
        private const val AUTO_WATCHED_DELAY_MS = 60 * 60 * 1000L

        /** The entry that stands for a title: the latest, and of two equally late the further watched. */
        fun resolveLatestWatchHistory(entries: List<WatchHistoryEntity>): WatchHistoryEntity =
            entries.maxWith(ThenByProgressComparator(WatchTimestampComparator()))

        /**
         * Near end means 20 s or less left, or at least 98% watched. A 6,000,000 ms film
         * at 5,885,000 ms has 115 s left but is 98.08% done, so it counts as near end.
         */
        fun isNearEnd(progressMs: Long, durationMs: Long): Boolean =
            durationMs > 0 && (durationMs - progressMs <= 20_000 || progressMs >= durationMs * 0.98)

        fun isAutoWatchedRuleMet(progressMs: Long, durationMs: Long, timestamp: Long, now: Long): Boolean =
            durationMs > 0 && progressMs >= durationMs * 0.9 && now - timestamp >= AUTO_WATCHED_DELAY_MS

        /**
         * A series' progress from its latest entry: the episodes before it (by its absolute index)
         * and its own part of the series' episodes; the last episode watched to its end finishes it.
         */
        fun calculateSeriesProgress(mainEntry: WatchHistoryEntity, entries: List<WatchHistoryEntity>, now: Long): SeriesProgressCalculation {
            val total = entries.maxOf { it.totalEpisodes }.coerceAtLeast(mainEntry.episodeIndex).coerceAtLeast(1)
            val index = mainEntry.episodeIndex.coerceAtLeast(1)
            val duration = mainEntry.durationMs
            val part = if (duration > 0) (mainEntry.progressMs.toFloat() / duration).coerceIn(0f, 1f) else 0f
            val episodeDone = isNearEnd(mainEntry.progressMs, duration) ||
                isAutoWatchedRuleMet(mainEntry.progressMs, duration, mainEntry.timestamp, now)
            val watched = index - 1 + if (episodeDone) 1 else 0
            val fullyWatched = mainEntry.isFullyWatched || (episodeDone && index >= total)
            val fraction = if (fullyWatched) 1f else ((index - 1 + part) / total).coerceAtMost(0.99f)
            return SeriesProgressCalculation(index, watched, total, fraction, fullyWatched)
        }
    }
}
