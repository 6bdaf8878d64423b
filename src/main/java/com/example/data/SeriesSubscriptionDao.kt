/*
 * Room DAO for the series_subscriptions table, one row per subscription keyed by id. Inserts
 * replace any row with the same id, so subscribing again overwrites its stored progress and flags.
 * Reads come either as one-shot suspend calls or as Flows that emit again whenever the table
 * changes.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SeriesSubscriptionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSubscription(subscription: SeriesSubscriptionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSubscriptions(subscriptions: List<SeriesSubscriptionEntity>)

    /**
     * Newest subscriptions come first, by subscribedAt.
     */
    @Query("SELECT * FROM series_subscriptions ORDER BY subscribedAt DESC")
    fun getAllSubscriptions(): Flow<List<SeriesSubscriptionEntity>>

    /**
     * A one-shot snapshot in no set order.
     */
    @Query("SELECT * FROM series_subscriptions")
    suspend fun getAllSubscriptionsList(): List<SeriesSubscriptionEntity>

    @Query("SELECT * FROM series_subscriptions WHERE id = :id LIMIT 1")
    suspend fun getSubscriptionById(id: String): SeriesSubscriptionEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM series_subscriptions WHERE id = :id LIMIT 1)")
    suspend fun isSubscribed(id: String): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM series_subscriptions WHERE id = :id LIMIT 1)")
    fun isSubscribedFlow(id: String): Flow<Boolean>

    /**
     * An unknown id deletes nothing and raises no error.
     */
    @Query("DELETE FROM series_subscriptions WHERE id = :id")
    suspend fun deleteSubscriptionById(id: String)

    /**
     * Rewrites the progress columns and sets hasUnseenUpdate from hasUpdate; lastNotifiedSeason
     * and lastNotifiedEpisode are left as they were.
     */
    @Query("UPDATE series_subscriptions SET lastKnownSeason = :season, lastKnownEpisode = :episode, lastEpisodeName = :episodeName, lastCheckedAt = :checkedAt, hasUnseenUpdate = :hasUpdate WHERE id = :id")
    suspend fun updateEpisodeProgress(id: String, season: Int, episode: Int, episodeName: String, checkedAt: Long, hasUpdate: Boolean)

    @Query("UPDATE series_subscriptions SET lastCheckedAt = :checkedAt WHERE id = :id")
    suspend fun updateCheckedTime(id: String, checkedAt: Long)

    /**
     * Clears only the flag; the stored season and episode stay.
     */
    @Query("UPDATE series_subscriptions SET hasUnseenUpdate = 0 WHERE id = :id")
    suspend fun markSeen(id: String)
}
