/*
 * Room data-access interface over the offline_media table. The Flow queries re-emit whenever the
 * table changes, while the suspend functions do one-shot reads and writes. Rows are keyed by id
 * and grouped by itemId.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineMediaDao {
    /**
     * Newest rows come first by createdAt, and the whole list is emitted again on every table
     * change.
     */
    @Query("SELECT * FROM offline_media ORDER BY createdAt DESC")
    fun getAllOfflineMedia(): Flow<List<OfflineMediaEntity>>

    @Query("SELECT * FROM offline_media ORDER BY createdAt DESC")
    suspend fun getAllOfflineMediaList(): List<OfflineMediaEntity>

    /**
     * Every row of the item, in any downloadStatus, by season then episode.
     */
    @Query("SELECT * FROM offline_media WHERE itemId = :itemId ORDER BY season ASC, episode ASC")
    suspend fun getOfflineMediaByItemId(itemId: String): List<OfflineMediaEntity>

    @Query("SELECT * FROM offline_media WHERE itemId = :itemId ORDER BY season ASC, episode ASC")
    fun getOfflineMediaByItemIdFlow(itemId: String): Flow<List<OfflineMediaEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM offline_media WHERE id = :id LIMIT 1")
    suspend fun getOfflineMediaById(id: String): OfflineMediaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOfflineMedia(item: OfflineMediaEntity)

    /**
     * A missing id deletes nothing and raises no error.
     */
    @Query("DELETE FROM offline_media WHERE id = :id")
    suspend fun deleteOfflineMediaById(id: String)

    /**
     * Removes every row for the item, whatever its downloadStatus.
     */
    @Query("DELETE FROM offline_media WHERE itemId = :itemId")
    suspend fun deleteOfflineMediaByItemId(itemId: String)

    @Query("DELETE FROM offline_media")
    suspend fun clearAllOfflineMedia()

    /**
     * SUM over zero rows yields NULL; NullAsZeroFlow turns it into 0.
     */
    @Query("SELECT SUM(fileSizeBytes) FROM offline_media")
    fun getTotalSizeBytes(): Flow<Long?>

    /**
     * Counts every row, whatever its downloadStatus.
     */
    @Query("SELECT COUNT(*) FROM offline_media")
    fun getOfflineCount(): Flow<Int>

    /**
     * Sets status and size together on one row; an unknown id changes nothing.
     */
    @Query("UPDATE offline_media SET downloadStatus = :status, fileSizeBytes = :fileSizeBytes WHERE id = :id")
    suspend fun updateDownloadStatus(id: String, status: Int, fileSizeBytes: Long)

    /**
     * Writes the same detailJson to every row of the item, so all its episodes share one copy.
     */
    @Query("UPDATE offline_media SET detailJson = :detailJson WHERE itemId = :itemId")
    suspend fun updateDetailJsonByItemId(itemId: String, detailJson: String)

    @Query("UPDATE offline_media SET videoPath = :videoPath WHERE id = :id")
    suspend fun updateVideoPath(id: String, videoPath: String)
}
