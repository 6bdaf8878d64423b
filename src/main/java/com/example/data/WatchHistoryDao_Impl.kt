package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "UNBOXED_PRIMITIVE_VS_BOXED_PRIMITIVE", "USELESS_IS_CHECK"])
public class WatchHistoryDao_Impl(
  private val db: RoomDatabase,
) : WatchHistoryDao {
  private val insertAdapterOfWatchHistoryEntity: EntityInsertAdapter<WatchHistoryEntity> = object
      : EntityInsertAdapter<WatchHistoryEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `watch_history` (`id`,`itemId`,`title`,`imageUrl`,`subtitle`,`url`,`translatorId`,`translatorName`,`season`,`episode`,`progressMs`,`durationMs`,`totalEpisodes`,`episodeIndex`,`totalSeasons`,`isFullyWatched`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: WatchHistoryEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.itemId)
      statement.bindText(3, entity.title)
      statement.bindText(4, entity.imageUrl)
      statement.bindText(5, entity.subtitle)
      statement.bindText(6, entity.url)
      statement.bindText(7, entity.translatorId)
      statement.bindText(8, entity.translatorName)
      statement.bindLong(9, entity.season.toLong())
      statement.bindText(10, entity.episode)
      statement.bindLong(11, entity.progressMs)
      statement.bindLong(12, entity.durationMs)
      statement.bindLong(13, entity.totalEpisodes.toLong())
      statement.bindLong(14, entity.episodeIndex.toLong())
      statement.bindLong(15, entity.totalSeasons.toLong())
      val _tmp: Int = if (entity.isFullyWatched) 1 else 0
      statement.bindLong(16, _tmp.toLong())
      statement.bindLong(17, entity.timestamp)
    }
  }

  public override suspend fun insertHistory(history: WatchHistoryEntity): Unit {
    performSuspending(db, false, true) { _connection ->
      insertAdapterOfWatchHistoryEntity.insert(_connection, history)
    }
  }

  public override suspend fun insertHistoryList(historyList: List<WatchHistoryEntity>): Unit {
    performSuspending(db, false, true) { _connection ->
      insertAdapterOfWatchHistoryEntity.insert(_connection, historyList)
    }
  }

  public override fun getAllHistory(): Flow<List<WatchHistoryEntity>> {
    val _sql: String = "SELECT * FROM watch_history ORDER BY timestamp DESC"
    return createFlow(db, false, arrayOf("watch_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfTranslatorId: Int = getColumnIndexOrThrow(_stmt, "translatorId")
        val _columnIndexOfTranslatorName: Int = getColumnIndexOrThrow(_stmt, "translatorName")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfProgressMs: Int = getColumnIndexOrThrow(_stmt, "progressMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfEpisodeIndex: Int = getColumnIndexOrThrow(_stmt, "episodeIndex")
        val _columnIndexOfTotalSeasons: Int = getColumnIndexOrThrow(_stmt, "totalSeasons")
        val _columnIndexOfIsFullyWatched: Int = getColumnIndexOrThrow(_stmt, "isFullyWatched")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<WatchHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatchHistoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpSubtitle: String
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpTranslatorId: String
          _tmpTranslatorId = _stmt.getText(_columnIndexOfTranslatorId)
          val _tmpTranslatorName: String
          _tmpTranslatorName = _stmt.getText(_columnIndexOfTranslatorName)
          val _tmpSeason: Int
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: String
          _tmpEpisode = _stmt.getText(_columnIndexOfEpisode)
          val _tmpProgressMs: Long
          _tmpProgressMs = _stmt.getLong(_columnIndexOfProgressMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpEpisodeIndex: Int
          _tmpEpisodeIndex = _stmt.getLong(_columnIndexOfEpisodeIndex).toInt()
          val _tmpTotalSeasons: Int
          _tmpTotalSeasons = _stmt.getLong(_columnIndexOfTotalSeasons).toInt()
          val _tmpIsFullyWatched: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFullyWatched).toInt()
          _tmpIsFullyWatched = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = WatchHistoryEntity(_tmpId,_tmpItemId,_tmpTitle,_tmpImageUrl,_tmpSubtitle,_tmpUrl,_tmpTranslatorId,_tmpTranslatorName,_tmpSeason,_tmpEpisode,_tmpProgressMs,_tmpDurationMs,_tmpTotalEpisodes,_tmpEpisodeIndex,_tmpTotalSeasons,_tmpIsFullyWatched,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getHistoryByItemId(itemId: String): WatchHistoryEntity? {
    val _sql: String = "SELECT * FROM watch_history WHERE itemId = ? ORDER BY timestamp DESC LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, itemId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfTranslatorId: Int = getColumnIndexOrThrow(_stmt, "translatorId")
        val _columnIndexOfTranslatorName: Int = getColumnIndexOrThrow(_stmt, "translatorName")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfProgressMs: Int = getColumnIndexOrThrow(_stmt, "progressMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfEpisodeIndex: Int = getColumnIndexOrThrow(_stmt, "episodeIndex")
        val _columnIndexOfTotalSeasons: Int = getColumnIndexOrThrow(_stmt, "totalSeasons")
        val _columnIndexOfIsFullyWatched: Int = getColumnIndexOrThrow(_stmt, "isFullyWatched")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: WatchHistoryEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpSubtitle: String
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpTranslatorId: String
          _tmpTranslatorId = _stmt.getText(_columnIndexOfTranslatorId)
          val _tmpTranslatorName: String
          _tmpTranslatorName = _stmt.getText(_columnIndexOfTranslatorName)
          val _tmpSeason: Int
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: String
          _tmpEpisode = _stmt.getText(_columnIndexOfEpisode)
          val _tmpProgressMs: Long
          _tmpProgressMs = _stmt.getLong(_columnIndexOfProgressMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpEpisodeIndex: Int
          _tmpEpisodeIndex = _stmt.getLong(_columnIndexOfEpisodeIndex).toInt()
          val _tmpTotalSeasons: Int
          _tmpTotalSeasons = _stmt.getLong(_columnIndexOfTotalSeasons).toInt()
          val _tmpIsFullyWatched: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFullyWatched).toInt()
          _tmpIsFullyWatched = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _result = WatchHistoryEntity(_tmpId,_tmpItemId,_tmpTitle,_tmpImageUrl,_tmpSubtitle,_tmpUrl,_tmpTranslatorId,_tmpTranslatorName,_tmpSeason,_tmpEpisode,_tmpProgressMs,_tmpDurationMs,_tmpTotalEpisodes,_tmpEpisodeIndex,_tmpTotalSeasons,_tmpIsFullyWatched,_tmpTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllHistoryByItemId(itemId: String): List<WatchHistoryEntity> {
    val _sql: String = "SELECT * FROM watch_history WHERE itemId = ? ORDER BY timestamp DESC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, itemId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfTranslatorId: Int = getColumnIndexOrThrow(_stmt, "translatorId")
        val _columnIndexOfTranslatorName: Int = getColumnIndexOrThrow(_stmt, "translatorName")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfProgressMs: Int = getColumnIndexOrThrow(_stmt, "progressMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfEpisodeIndex: Int = getColumnIndexOrThrow(_stmt, "episodeIndex")
        val _columnIndexOfTotalSeasons: Int = getColumnIndexOrThrow(_stmt, "totalSeasons")
        val _columnIndexOfIsFullyWatched: Int = getColumnIndexOrThrow(_stmt, "isFullyWatched")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<WatchHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatchHistoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpSubtitle: String
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpTranslatorId: String
          _tmpTranslatorId = _stmt.getText(_columnIndexOfTranslatorId)
          val _tmpTranslatorName: String
          _tmpTranslatorName = _stmt.getText(_columnIndexOfTranslatorName)
          val _tmpSeason: Int
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: String
          _tmpEpisode = _stmt.getText(_columnIndexOfEpisode)
          val _tmpProgressMs: Long
          _tmpProgressMs = _stmt.getLong(_columnIndexOfProgressMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpEpisodeIndex: Int
          _tmpEpisodeIndex = _stmt.getLong(_columnIndexOfEpisodeIndex).toInt()
          val _tmpTotalSeasons: Int
          _tmpTotalSeasons = _stmt.getLong(_columnIndexOfTotalSeasons).toInt()
          val _tmpIsFullyWatched: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFullyWatched).toInt()
          _tmpIsFullyWatched = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = WatchHistoryEntity(_tmpId,_tmpItemId,_tmpTitle,_tmpImageUrl,_tmpSubtitle,_tmpUrl,_tmpTranslatorId,_tmpTranslatorName,_tmpSeason,_tmpEpisode,_tmpProgressMs,_tmpDurationMs,_tmpTotalEpisodes,_tmpEpisodeIndex,_tmpTotalSeasons,_tmpIsFullyWatched,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getHistoryByEpisode(
    itemId: String,
    season: Int,
    episode: String,
  ): WatchHistoryEntity? {
    val _sql: String = "SELECT * FROM watch_history WHERE itemId = ? AND season = ? AND episode = ? ORDER BY timestamp DESC LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, itemId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, season.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, episode)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfTranslatorId: Int = getColumnIndexOrThrow(_stmt, "translatorId")
        val _columnIndexOfTranslatorName: Int = getColumnIndexOrThrow(_stmt, "translatorName")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfProgressMs: Int = getColumnIndexOrThrow(_stmt, "progressMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfEpisodeIndex: Int = getColumnIndexOrThrow(_stmt, "episodeIndex")
        val _columnIndexOfTotalSeasons: Int = getColumnIndexOrThrow(_stmt, "totalSeasons")
        val _columnIndexOfIsFullyWatched: Int = getColumnIndexOrThrow(_stmt, "isFullyWatched")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: WatchHistoryEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpSubtitle: String
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpTranslatorId: String
          _tmpTranslatorId = _stmt.getText(_columnIndexOfTranslatorId)
          val _tmpTranslatorName: String
          _tmpTranslatorName = _stmt.getText(_columnIndexOfTranslatorName)
          val _tmpSeason: Int
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: String
          _tmpEpisode = _stmt.getText(_columnIndexOfEpisode)
          val _tmpProgressMs: Long
          _tmpProgressMs = _stmt.getLong(_columnIndexOfProgressMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpEpisodeIndex: Int
          _tmpEpisodeIndex = _stmt.getLong(_columnIndexOfEpisodeIndex).toInt()
          val _tmpTotalSeasons: Int
          _tmpTotalSeasons = _stmt.getLong(_columnIndexOfTotalSeasons).toInt()
          val _tmpIsFullyWatched: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFullyWatched).toInt()
          _tmpIsFullyWatched = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _result = WatchHistoryEntity(_tmpId,_tmpItemId,_tmpTitle,_tmpImageUrl,_tmpSubtitle,_tmpUrl,_tmpTranslatorId,_tmpTranslatorName,_tmpSeason,_tmpEpisode,_tmpProgressMs,_tmpDurationMs,_tmpTotalEpisodes,_tmpEpisodeIndex,_tmpTotalSeasons,_tmpIsFullyWatched,_tmpTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllHistoryList(): List<WatchHistoryEntity> {
    val _sql: String = "SELECT * FROM watch_history"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfTranslatorId: Int = getColumnIndexOrThrow(_stmt, "translatorId")
        val _columnIndexOfTranslatorName: Int = getColumnIndexOrThrow(_stmt, "translatorName")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfProgressMs: Int = getColumnIndexOrThrow(_stmt, "progressMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfEpisodeIndex: Int = getColumnIndexOrThrow(_stmt, "episodeIndex")
        val _columnIndexOfTotalSeasons: Int = getColumnIndexOrThrow(_stmt, "totalSeasons")
        val _columnIndexOfIsFullyWatched: Int = getColumnIndexOrThrow(_stmt, "isFullyWatched")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<WatchHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatchHistoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpSubtitle: String
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpTranslatorId: String
          _tmpTranslatorId = _stmt.getText(_columnIndexOfTranslatorId)
          val _tmpTranslatorName: String
          _tmpTranslatorName = _stmt.getText(_columnIndexOfTranslatorName)
          val _tmpSeason: Int
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: String
          _tmpEpisode = _stmt.getText(_columnIndexOfEpisode)
          val _tmpProgressMs: Long
          _tmpProgressMs = _stmt.getLong(_columnIndexOfProgressMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpEpisodeIndex: Int
          _tmpEpisodeIndex = _stmt.getLong(_columnIndexOfEpisodeIndex).toInt()
          val _tmpTotalSeasons: Int
          _tmpTotalSeasons = _stmt.getLong(_columnIndexOfTotalSeasons).toInt()
          val _tmpIsFullyWatched: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFullyWatched).toInt()
          _tmpIsFullyWatched = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = WatchHistoryEntity(_tmpId,_tmpItemId,_tmpTitle,_tmpImageUrl,_tmpSubtitle,_tmpUrl,_tmpTranslatorId,_tmpTranslatorName,_tmpSeason,_tmpEpisode,_tmpProgressMs,_tmpDurationMs,_tmpTotalEpisodes,_tmpEpisodeIndex,_tmpTotalSeasons,_tmpIsFullyWatched,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateHistoryTotalEpisodes(
    itemId: String,
    totalEpisodes: Int,
    totalSeasons: Int,
  ): Unit {
    val _sql: String = "UPDATE watch_history SET totalEpisodes = ?, totalSeasons = ? WHERE itemId = ? AND (totalEpisodes < ? OR totalSeasons < ?)"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, totalEpisodes.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, totalSeasons.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, itemId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, totalEpisodes.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, totalSeasons.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateExactTotalEpisodes(
    itemId: String,
    totalEpisodes: Int,
    totalSeasons: Int,
  ): Unit {
    val _sql: String = "UPDATE watch_history SET totalEpisodes = ?, totalSeasons = ? WHERE itemId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, totalEpisodes.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, totalSeasons.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, itemId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setHistoryWatched(itemId: String, isWatched: Boolean): Unit {
    val _sql: String = "UPDATE watch_history SET isFullyWatched = ? WHERE itemId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (isWatched) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, itemId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun toggleHistoryWatched(itemId: String): Unit {
    val _sql: String = "UPDATE watch_history SET isFullyWatched = CASE WHEN isFullyWatched = 1 THEN 0 ELSE 1 END WHERE itemId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, itemId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun resetHistoryWatched(itemId: String): Unit {
    val _sql: String = "UPDATE watch_history SET isFullyWatched = 0 WHERE itemId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, itemId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteHistoryById(id: String): Unit {
    val _sql: String = "DELETE FROM watch_history WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteHistoryByItemId(itemId: String): Unit {
    val _sql: String = "DELETE FROM watch_history WHERE itemId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, itemId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAllHistory(): Unit {
    val _sql: String = "DELETE FROM watch_history"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
