/*
 * Room DAO for watch_history. Here id is the primary key and itemId groups a title's rows, one per
 * watched episode or film. Single-row lookups by itemId take the row with the newest timestamp.
 * Updates and deletes by itemId affect every row of that title.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(history: WatchHistoryEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistoryList(historyList: List<WatchHistoryEntity>)

    @Query("SELECT * FROM watch_history ORDER BY timestamp DESC")
    fun getAllHistory(): Flow<List<WatchHistoryEntity>>

    @Query("SELECT * FROM watch_history WHERE itemId = :itemId ORDER BY timestamp DESC LIMIT 1")
    suspend fun getHistoryByItemId(itemId: String): WatchHistoryEntity?

    @Query("SELECT * FROM watch_history WHERE itemId = :itemId ORDER BY timestamp DESC")
    suspend fun getAllHistoryByItemId(itemId: String): List<WatchHistoryEntity>

    /**
     * episode is compared as text, so "5" and "05" do not match.
     */
    @Query("SELECT * FROM watch_history WHERE itemId = :itemId AND season = :season AND episode = :episode ORDER BY timestamp DESC LIMIT 1")
    suspend fun getHistoryByEpisode(itemId: String, season: Int, episode: String): WatchHistoryEntity?

    @Query("SELECT * FROM watch_history")
    suspend fun getAllHistoryList(): List<WatchHistoryEntity>

    /** Only raises the stored totals. */
    @Query("UPDATE watch_history SET totalEpisodes = :totalEpisodes, totalSeasons = :totalSeasons WHERE itemId = :itemId AND (totalEpisodes < :totalEpisodes OR totalSeasons < :totalSeasons)")
    suspend fun updateHistoryTotalEpisodes(itemId: String, totalEpisodes: Int, totalSeasons: Int)

    /**
     * Unlike updateHistoryTotalEpisodes, this can lower the totals. In the raise query a row
     * qualifies when either total is lower, and then both are overwritten. Stored 10 episodes and
     * 2 seasons, called with 12 and 1, gives 12 and 1.
     */
    @Query("UPDATE watch_history SET totalEpisodes = :totalEpisodes, totalSeasons = :totalSeasons WHERE itemId = :itemId")
    suspend fun updateExactTotalEpisodes(itemId: String, totalEpisodes: Int, totalSeasons: Int)

    @Query("UPDATE watch_history SET isFullyWatched = :isWatched WHERE itemId = :itemId")
    suspend fun setHistoryWatched(itemId: String, isWatched: Boolean)

    /**
     * Each row flips on its own, so a title whose rows disagree stays mixed.
     */
    @Query("UPDATE watch_history SET isFullyWatched = CASE WHEN isFullyWatched = 1 THEN 0 ELSE 1 END WHERE itemId = :itemId")
    suspend fun toggleHistoryWatched(itemId: String)

    @Query("UPDATE watch_history SET isFullyWatched = 0 WHERE itemId = :itemId")
    suspend fun resetHistoryWatched(itemId: String)

    /**
     * Removes one row. deleteHistoryByItemId removes every row of a title.
     */
    @Query("DELETE FROM watch_history WHERE id = :id")
    suspend fun deleteHistoryById(id: String)

    @Query("DELETE FROM watch_history WHERE itemId = :itemId")
    suspend fun deleteHistoryByItemId(itemId: String)

    /**
     * Empties the whole table.
     */
    @Query("DELETE FROM watch_history")
    suspend fun clearAllHistory()
}
