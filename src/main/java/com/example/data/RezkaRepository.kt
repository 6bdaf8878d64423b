/*
 * Reads favourites, subscriptions and watch history as Flows and forwards each write as a suspend
 * call to the matching DAO of the database it is given. The Flows come straight from the DAOs, and
 * the writes return whatever the DAO returns.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

/** The app's local store over RezkaDatabase: favourites, watch history, subscriptions, offline library. */
class RezkaRepository(val database: RezkaDatabase) {
    /**
     * The DAOs are fetched once, when the repository is built, so the repository stays tied to the
     * database passed in.
     */
    private val favoriteDao = database.favoriteDao()
    private val historyDao = database.watchHistoryDao()
    private val subscriptionDao = database.seriesSubscriptionDao()

    /**
     * These two Flows are created once per repository, while getAllHistory asks the DAO for a new
     * Flow on each call.
     */
    val favorites: Flow<List<FavoriteEntity>> = favoriteDao.getAllFavorites()
    val subscriptions: Flow<List<SeriesSubscriptionEntity>> = subscriptionDao.getAllSubscriptions()

    fun getAllHistory(): Flow<List<WatchHistoryEntity>> = historyDao.getAllHistory()

    suspend fun insertFavoriteEntity(favorite: FavoriteEntity) = favoriteDao.insertFavorite(favorite)
    suspend fun removeFavorite(id: String) = favoriteDao.deleteFavoriteById(id)

    suspend fun insertHistoryEntity(entry: WatchHistoryEntity) = historyDao.insertHistory(entry)
    suspend fun setHistoryWatched(itemId: String, watched: Boolean) = historyDao.setHistoryWatched(itemId, watched)
    suspend fun updateExactTotalEpisodes(itemId: String, total: Int, seasons: Int) =
        historyDao.updateExactTotalEpisodes(itemId, total, seasons)

    suspend fun addSubscription(subscription: SeriesSubscriptionEntity) = subscriptionDao.insertSubscription(subscription)
    suspend fun removeSubscription(id: String) = subscriptionDao.deleteSubscriptionById(id)
}
