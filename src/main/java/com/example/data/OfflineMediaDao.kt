package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineMediaDao {
    @Query("SELECT * FROM offline_media ORDER BY id DESC")
    fun getAllOfflineMedia(): Flow<List<OfflineMediaEntity>>

    @Query("SELECT * FROM offline_media ORDER BY id DESC")
    suspend fun getAllOfflineMediaList(): List<OfflineMediaEntity>

    /**
     * Only rows with download_status 3 are returned; other rows for the same itemId are left out.
     */
    @Query("SELECT * FROM offline_media WHERE itemId = :itemId AND download_status = 3 ORDER BY episodeNumber ASC")
    suspend fun getOfflineMediaByItemId(itemId: String): List<OfflineMediaEntity>

    @Query("SELECT * FROM offline_media WHERE itemId = :itemId AND download_status = 3 ORDER BY episodeNumber ASC")
    fun getOfflineMediaByItemIdFlow(itemId: String): Flow<List<OfflineMediaEntity>>

    @Query("SELECT * FROM offline_media WHERE id = :id")
    suspend fun getOfflineMediaById(id: String): OfflineMediaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOfflineMedia(item: OfflineMediaEntity)

    @Query("DELETE FROM offline_media WHERE id = :id")
    suspend fun deleteOfflineMediaById(id: String)

    /**
     * Removes every row for the item, whatever its download_status.
     */
    @Query("DELETE FROM offline_media WHERE itemId = :itemId")
    suspend fun deleteOfflineMediaByItemId(itemId: String)

    @Query("DELETE FROM offline_media")
    suspend fun clearAllOfflineMedia()

    /**
     * SUM over zero matching rows yields NULL, so COALESCE keeps the emitted total at 0 when
     * nothing qualifies.
     */
    @Query("SELECT COALESCE(SUM(fileSizeBytes), 0) FROM offline_media WHERE download_status = 3")
    fun getTotalSizeBytes(): Flow<Long>

    @Query("SELECT COUNT(*) FROM offline_media WHERE download_status = 3")
    fun getOfflineCount(): Flow<Int>

    /**
     * An unknown id changes nothing and raises no error.
     */
    @Query("UPDATE offline_media SET download_status = :status, fileSizeBytes = :fileSizeBytes WHERE id = :id")
    suspend fun updateDownloadStatus(id: String, status: Int, fileSizeBytes: Long)

    /**
     * Writes the same JSON to every row sharing itemId, in any status.
     */
    @Query("UPDATE offline_media SET detail_json = :detailJson WHERE itemId = :itemId")
    suspend fun updateDetailJsonByItemId(itemId: String, detailJson: String)

    @Query("UPDATE offline_media SET videoPath = :videoPath WHERE id = :id")
    suspend fun updateVideoPath(id: String, videoPath: String)
}
