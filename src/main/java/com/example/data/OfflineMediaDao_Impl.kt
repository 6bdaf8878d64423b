/*
 * Stores and reads offline media records in the SQLite table offline_media through a Room
 * database, implementing OfflineMediaDao. Writes follow one of two paths. Inserts go through a
 * single reusable insert adapter. Updates and deletes each prepare one statement and run it
 * through performSuspending on a writable connection inside a transaction. Reads either run once
 * through performSuspending on a read-only connection, or return a Flow from createFlow that
 * watches offline_media and re-runs its query after writes to that table. Entity reads resolve
 * column indexes by name and rebuild OfflineMediaEntity with positional arguments in the same
 * order that insertion binds them. The only shared state is the database and the adapter, both set
 * in init.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Wraps a RoomDatabase whose schema must contain offline_media with all 23 columns named below. A
 * missing column does not fail at construction; it fails at the first read, when
 * getColumnIndexOrThrow throws. All methods are independent of each other and keep no per-call
 * state on the instance, so calls may be made in any order.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class OfflineMediaDao_Impl(
  __db: RoomDatabase,
) : OfflineMediaDao {
  /**
   * Used by every method. performSuspending and createFlow use it to pick a connection, and
   * createFlow also uses it to register the table observer that makes flows re-emit.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertOfflineMedia call, so the INSERT text and binding
   * logic are defined in one place.
   */
  private val __insertAdapterOfOfflineMediaEntity: EntityInsertAdapter<OfflineMediaEntity>
  init {
    this.__db = __db
    // The INSERT OR REPLACE conflict clause means a row that would violate a uniqueness constraint
    // is deleted and the new row written in its place. Saving the same record twice therefore
    // overwrites it instead of throwing.
    this.__insertAdapterOfOfflineMediaEntity = object : EntityInsertAdapter<OfflineMediaEntity>() {
      // The column list and the 23 placeholders are matched purely by position. Adding, removing
      // or reordering a column here requires the same change to the bind indexes below and to the
      // constructor calls in every read.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `offline_media` (`id`,`itemId`,`title`,`subtitle`,`imageUrl`,`localPosterPath`,`videoPath`,`type`,`genres`,`year`,`country`,`season`,`episode`,`translatorId`,`translatorName`,`quality`,`fileSizeBytes`,`durationMs`,`downloadId`,`downloadStatus`,`createdAt`,`description`,`detailJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind indexes are 1-based and follow the column list above: id is 1 and detailJson is 23.
      // Text fields use bindText and numeric fields use bindLong. A value bound at the wrong index
      // is not caught while both columns share a storage type.
      protected override fun bind(statement: SQLiteStatement, entity: OfflineMediaEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.itemId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.subtitle)
        statement.bindText(5, entity.imageUrl)
        statement.bindText(6, entity.localPosterPath)
        statement.bindText(7, entity.videoPath)
        statement.bindText(8, entity.type)
        statement.bindText(9, entity.genres)
        statement.bindText(10, entity.year)
        statement.bindText(11, entity.country)
        // season is an Int widened to Long because the statement binds only 64-bit integers. Reads
        // narrow it back with toInt, so season 2 is stored as 2L and read back as 2.
        statement.bindLong(12, entity.season.toLong())
        statement.bindText(13, entity.episode)
        statement.bindText(14, entity.translatorId)
        statement.bindText(15, entity.translatorName)
        statement.bindText(16, entity.quality)
        // fileSizeBytes, durationMs, downloadId and createdAt are already Long and are bound
        // unchanged. createdAt is the column the list queries sort on, newest first.
        statement.bindLong(17, entity.fileSizeBytes)
        statement.bindLong(18, entity.durationMs)
        statement.bindLong(19, entity.downloadId)
        // downloadStatus is widened exactly like season. updateDownloadStatus writes this same
        // column later, independently of a full insert.
        statement.bindLong(20, entity.downloadStatus.toLong())
        statement.bindLong(21, entity.createdAt)
        statement.bindText(22, entity.description)
        statement.bindText(23, entity.detailJson)
      }
    }
  }

  /**
   * Runs the adapter on a writable connection inside a transaction (read-only false, transaction
   * true). Committing the write is what makes every createFlow-based query on offline_media re-run
   * and emit a fresh value.
   */
  public override suspend fun insertOfflineMedia(item: OfflineMediaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOfflineMediaEntity.insert(_connection, item)
  }

  /**
   * Emits all rows, newest createdAt first, and emits again after each change to offline_media. An
   * empty table emits an empty list, not null. The statement is prepared, read and closed anew on
   * each re-run.
   */
  public override fun getAllOfflineMedia(): Flow<List<OfflineMediaEntity>> {
    val _sql: String = "SELECT * FROM offline_media ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("offline_media")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by column name after preparing SELECT *, so the physical column
        // order in the table does not matter. A renamed or dropped column makes this throw before
        // any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfLocalPosterPath: Int = getColumnIndexOrThrow(_stmt, "localPosterPath")
        val _columnIndexOfVideoPath: Int = getColumnIndexOrThrow(_stmt, "videoPath")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfTranslatorId: Int = getColumnIndexOrThrow(_stmt, "translatorId")
        val _columnIndexOfTranslatorName: Int = getColumnIndexOrThrow(_stmt, "translatorName")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _columnIndexOfDownloadStatus: Int = getColumnIndexOrThrow(_stmt, "downloadStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        // Starts empty and stays empty when step returns false immediately, so a table with no
        // rows yields an empty list.
        val _result: MutableList<OfflineMediaEntity> = mutableListOf()
        // step advances to the next result row and returns false once rows run out. Each pass
        // builds exactly one entity from the current row.
        while (_stmt.step()) {
          val _item: OfflineMediaEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubtitle: String
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpLocalPosterPath: String
          _tmpLocalPosterPath = _stmt.getText(_columnIndexOfLocalPosterPath)
          val _tmpVideoPath: String
          _tmpVideoPath = _stmt.getText(_columnIndexOfVideoPath)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpYear: String
          _tmpYear = _stmt.getText(_columnIndexOfYear)
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpSeason: Int
          // Reverses the widening done when binding. Values written through this DAO came from an
          // Int, so the narrowing keeps them intact.
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: String
          _tmpEpisode = _stmt.getText(_columnIndexOfEpisode)
          val _tmpTranslatorId: String
          _tmpTranslatorId = _stmt.getText(_columnIndexOfTranslatorId)
          val _tmpTranslatorName: String
          _tmpTranslatorName = _stmt.getText(_columnIndexOfTranslatorName)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpFileSizeBytes: Long
          _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          val _tmpDownloadStatus: Int
          // downloadStatus is narrowed back from Long the same way as season.
          _tmpDownloadStatus = _stmt.getLong(_columnIndexOfDownloadStatus).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDetailJson: String
          _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          // Arguments are positional and must match OfflineMediaEntity's constructor order, which
          // is also the insert bind order. Swapping two String fields in the entity would compile
          // but silently put, for example, title into subtitle.
          _item = OfflineMediaEntity(_tmpId,_tmpItemId,_tmpTitle,_tmpSubtitle,_tmpImageUrl,_tmpLocalPosterPath,_tmpVideoPath,_tmpType,_tmpGenres,_tmpYear,_tmpCountry,_tmpSeason,_tmpEpisode,_tmpTranslatorId,_tmpTranslatorName,_tmpQuality,_tmpFileSizeBytes,_tmpDurationMs,_tmpDownloadId,_tmpDownloadStatus,_tmpCreatedAt,_tmpDescription,_tmpDetailJson)
          _result.add(_item)
        }
        // The list is the lambda's value, which createFlow emits as the next element of the flow.
        _result
      } finally {
        // Runs on success and on failure alike, so a throw from getColumnIndexOrThrow or a getter
        // still releases the prepared statement.
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same newest-first query as getAllOfflineMedia, but once, as a snapshot, on a
   * read-only connection with no transaction (read-only true, transaction false). Later writes do
   * not update the returned list.
   */
  public override suspend fun getAllOfflineMediaList(): List<OfflineMediaEntity> {
    val _sql: String = "SELECT * FROM offline_media ORDER BY createdAt DESC"
    // Read-only and non-transactional, matching the other one-shot reads below.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfLocalPosterPath: Int = getColumnIndexOrThrow(_stmt, "localPosterPath")
        val _columnIndexOfVideoPath: Int = getColumnIndexOrThrow(_stmt, "videoPath")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfTranslatorId: Int = getColumnIndexOrThrow(_stmt, "translatorId")
        val _columnIndexOfTranslatorName: Int = getColumnIndexOrThrow(_stmt, "translatorName")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _columnIndexOfDownloadStatus: Int = getColumnIndexOrThrow(_stmt, "downloadStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        // Ordering comes entirely from the SQL ORDER BY. Rows are appended in the order step
        // returns them.
        val _result: MutableList<OfflineMediaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OfflineMediaEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubtitle: String
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpLocalPosterPath: String
          _tmpLocalPosterPath = _stmt.getText(_columnIndexOfLocalPosterPath)
          val _tmpVideoPath: String
          _tmpVideoPath = _stmt.getText(_columnIndexOfVideoPath)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpYear: String
          _tmpYear = _stmt.getText(_columnIndexOfYear)
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpSeason: Int
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: String
          _tmpEpisode = _stmt.getText(_columnIndexOfEpisode)
          val _tmpTranslatorId: String
          _tmpTranslatorId = _stmt.getText(_columnIndexOfTranslatorId)
          val _tmpTranslatorName: String
          _tmpTranslatorName = _stmt.getText(_columnIndexOfTranslatorName)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpFileSizeBytes: Long
          _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          val _tmpDownloadStatus: Int
          _tmpDownloadStatus = _stmt.getLong(_columnIndexOfDownloadStatus).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDetailJson: String
          _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          _item = OfflineMediaEntity(_tmpId,_tmpItemId,_tmpTitle,_tmpSubtitle,_tmpImageUrl,_tmpLocalPosterPath,_tmpVideoPath,_tmpType,_tmpGenres,_tmpYear,_tmpCountry,_tmpSeason,_tmpEpisode,_tmpTranslatorId,_tmpTranslatorName,_tmpQuality,_tmpFileSizeBytes,_tmpDurationMs,_tmpDownloadId,_tmpDownloadStatus,_tmpCreatedAt,_tmpDescription,_tmpDetailJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally keeps the statement from leaking when mapping a row throws partway
        // through the loop.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first row whose id equals the argument, or null when none matches. LIMIT 1 stops
   * SQLite after one row even if several rows share the id.
   */
  public override suspend fun getOfflineMediaById(id: String): OfflineMediaEntity? {
    val _sql: String = "SELECT * FROM offline_media WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single placeholder sits at index 1. The id is bound as text before column lookup and
        // stepping, because it must be set before the first step executes the query.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfLocalPosterPath: Int = getColumnIndexOrThrow(_stmt, "localPosterPath")
        val _columnIndexOfVideoPath: Int = getColumnIndexOrThrow(_stmt, "videoPath")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfTranslatorId: Int = getColumnIndexOrThrow(_stmt, "translatorId")
        val _columnIndexOfTranslatorName: Int = getColumnIndexOrThrow(_stmt, "translatorName")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _columnIndexOfDownloadStatus: Int = getColumnIndexOrThrow(_stmt, "downloadStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        // Only one step is taken. If it finds a row, that row is mapped; otherwise the result
        // stays null.
        val _result: OfflineMediaEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubtitle: String
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpLocalPosterPath: String
          _tmpLocalPosterPath = _stmt.getText(_columnIndexOfLocalPosterPath)
          val _tmpVideoPath: String
          _tmpVideoPath = _stmt.getText(_columnIndexOfVideoPath)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpYear: String
          _tmpYear = _stmt.getText(_columnIndexOfYear)
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpSeason: Int
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: String
          _tmpEpisode = _stmt.getText(_columnIndexOfEpisode)
          val _tmpTranslatorId: String
          _tmpTranslatorId = _stmt.getText(_columnIndexOfTranslatorId)
          val _tmpTranslatorName: String
          _tmpTranslatorName = _stmt.getText(_columnIndexOfTranslatorName)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpFileSizeBytes: Long
          _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          val _tmpDownloadStatus: Int
          _tmpDownloadStatus = _stmt.getLong(_columnIndexOfDownloadStatus).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDetailJson: String
          _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          // Mapped in the same positional order as the list queries, so a change to the entity
          // constructor must be made in all five mapping blocks.
          _result = OfflineMediaEntity(_tmpId,_tmpItemId,_tmpTitle,_tmpSubtitle,_tmpImageUrl,_tmpLocalPosterPath,_tmpVideoPath,_tmpType,_tmpGenres,_tmpYear,_tmpCountry,_tmpSeason,_tmpEpisode,_tmpTranslatorId,_tmpTranslatorName,_tmpQuality,_tmpFileSizeBytes,_tmpDurationMs,_tmpDownloadId,_tmpDownloadStatus,_tmpCreatedAt,_tmpDescription,_tmpDetailJson)
        } else {
          // No matching id, or an empty table, reaches this branch and the method returns null
          // instead of throwing.
          _result = null
        }
        _result
      } finally {
        // Released whether a row was found, none was found, or mapping threw.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row sharing itemId as a one-time read, ordered by season ascending and then by
   * episode. A match-free itemId yields an empty list.
   */
  public override suspend fun getOfflineMediaByItemId(itemId: String): List<OfflineMediaEntity> {
    // episode is bound and read as text, so its tiebreak order within a season follows SQLite's
    // comparison of the stored values rather than a Kotlin integer sort.
    val _sql: String = "SELECT * FROM offline_media WHERE itemId = ? ORDER BY season ASC, episode ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // itemId is the only bound argument. Binding it as text means it must match the stored
        // itemId text exactly.
        _stmt.bindText(_argIndex, itemId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfLocalPosterPath: Int = getColumnIndexOrThrow(_stmt, "localPosterPath")
        val _columnIndexOfVideoPath: Int = getColumnIndexOrThrow(_stmt, "videoPath")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfTranslatorId: Int = getColumnIndexOrThrow(_stmt, "translatorId")
        val _columnIndexOfTranslatorName: Int = getColumnIndexOrThrow(_stmt, "translatorName")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _columnIndexOfDownloadStatus: Int = getColumnIndexOrThrow(_stmt, "downloadStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        val _result: MutableList<OfflineMediaEntity> = mutableListOf()
        // Each matching row becomes one entity; rows with other itemId values are filtered by the
        // WHERE clause and never reach this loop.
        while (_stmt.step()) {
          val _item: OfflineMediaEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubtitle: String
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpLocalPosterPath: String
          _tmpLocalPosterPath = _stmt.getText(_columnIndexOfLocalPosterPath)
          val _tmpVideoPath: String
          _tmpVideoPath = _stmt.getText(_columnIndexOfVideoPath)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpYear: String
          _tmpYear = _stmt.getText(_columnIndexOfYear)
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpSeason: Int
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: String
          _tmpEpisode = _stmt.getText(_columnIndexOfEpisode)
          val _tmpTranslatorId: String
          _tmpTranslatorId = _stmt.getText(_columnIndexOfTranslatorId)
          val _tmpTranslatorName: String
          _tmpTranslatorName = _stmt.getText(_columnIndexOfTranslatorName)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpFileSizeBytes: Long
          _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          val _tmpDownloadStatus: Int
          _tmpDownloadStatus = _stmt.getLong(_columnIndexOfDownloadStatus).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDetailJson: String
          _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          _item = OfflineMediaEntity(_tmpId,_tmpItemId,_tmpTitle,_tmpSubtitle,_tmpImageUrl,_tmpLocalPosterPath,_tmpVideoPath,_tmpType,_tmpGenres,_tmpYear,_tmpCountry,_tmpSeason,_tmpEpisode,_tmpTranslatorId,_tmpTranslatorName,_tmpQuality,_tmpFileSizeBytes,_tmpDurationMs,_tmpDownloadId,_tmpDownloadStatus,_tmpCreatedAt,_tmpDescription,_tmpDetailJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally, as in every read, so a failure during row mapping still releases the
        // statement.
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of getOfflineMediaByItemId with the same query and order. It re-emits after any
   * change to offline_media, including changes to rows with a different itemId.
   */
  public override fun getOfflineMediaByItemIdFlow(itemId: String): Flow<List<OfflineMediaEntity>> {
    val _sql: String = "SELECT * FROM offline_media WHERE itemId = ? ORDER BY season ASC, episode ASC"
    // Only the table name is watched, not individual rows. Every write to offline_media triggers a
    // re-query of this item's rows.
    return createFlow(__db, false, arrayOf("offline_media")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding happens inside the lambda, so each re-run of the flow binds the captured itemId
        // again on its freshly prepared statement.
        _stmt.bindText(_argIndex, itemId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfLocalPosterPath: Int = getColumnIndexOrThrow(_stmt, "localPosterPath")
        val _columnIndexOfVideoPath: Int = getColumnIndexOrThrow(_stmt, "videoPath")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfTranslatorId: Int = getColumnIndexOrThrow(_stmt, "translatorId")
        val _columnIndexOfTranslatorName: Int = getColumnIndexOrThrow(_stmt, "translatorName")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _columnIndexOfDownloadStatus: Int = getColumnIndexOrThrow(_stmt, "downloadStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        val _result: MutableList<OfflineMediaEntity> = mutableListOf()
        // Rows arrive already sorted by season and episode, and are appended in that order.
        while (_stmt.step()) {
          val _item: OfflineMediaEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubtitle: String
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpLocalPosterPath: String
          _tmpLocalPosterPath = _stmt.getText(_columnIndexOfLocalPosterPath)
          val _tmpVideoPath: String
          _tmpVideoPath = _stmt.getText(_columnIndexOfVideoPath)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpYear: String
          _tmpYear = _stmt.getText(_columnIndexOfYear)
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpSeason: Int
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: String
          _tmpEpisode = _stmt.getText(_columnIndexOfEpisode)
          val _tmpTranslatorId: String
          _tmpTranslatorId = _stmt.getText(_columnIndexOfTranslatorId)
          val _tmpTranslatorName: String
          _tmpTranslatorName = _stmt.getText(_columnIndexOfTranslatorName)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpFileSizeBytes: Long
          _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          val _tmpDownloadStatus: Int
          _tmpDownloadStatus = _stmt.getLong(_columnIndexOfDownloadStatus).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDetailJson: String
          _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          _item = OfflineMediaEntity(_tmpId,_tmpItemId,_tmpTitle,_tmpSubtitle,_tmpImageUrl,_tmpLocalPosterPath,_tmpVideoPath,_tmpType,_tmpGenres,_tmpYear,_tmpCountry,_tmpSeason,_tmpEpisode,_tmpTranslatorId,_tmpTranslatorName,_tmpQuality,_tmpFileSizeBytes,_tmpDurationMs,_tmpDownloadId,_tmpDownloadStatus,_tmpCreatedAt,_tmpDescription,_tmpDetailJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Each re-run prepares and closes its own statement, so no statement outlives one
        // emission.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of rows in offline_media and re-emits after every change to the table. An
   * empty table emits 0.
   */
  public override fun getOfflineCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM offline_media"
    return createFlow(__db, false, arrayOf("offline_media")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) without GROUP BY yields exactly one row, so step returns true here. The else
        // branch supplies 0 if it ever does not.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is the only result column, at index 0. It is read as Long and narrowed to
          // Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the sum of fileSizeBytes over all rows and re-emits after every change. Rows of 100 and
   * 250 bytes give 350. An empty table gives null, not 0, because SQL SUM over no rows is NULL, so
   * callers must handle null.
   */
  public override fun getTotalSizeBytes(): Flow<Long?> {
    val _sql: String = "SELECT SUM(fileSizeBytes) FROM offline_media"
    return createFlow(__db, false, arrayOf("offline_media")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          // SUM without GROUP BY always yields one row, so this null is reached only if step
          // returns false.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with this id on a writable connection inside a transaction. No match is not an
   * error, and no deleted-row count is returned.
   */
  public override suspend fun deleteOfflineMediaById(id: String) {
    val _sql: String = "DELETE FROM offline_media WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step executes the DELETE. Its boolean result is ignored because the statement
        // produces no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row sharing itemId, for example all downloaded episodes of one series, in one
   * statement. A match-free itemId changes nothing.
   */
  public override suspend fun deleteOfflineMediaByItemId(itemId: String) {
    val _sql: String = "DELETE FROM offline_media WHERE itemId = ?"
    return performSuspending(__db, false, true) { _connection ->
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

  /**
   * Empties offline_media in one statement. Every flow above then re-runs: the list flows emit
   * empty lists, the count emits 0 and the size total emits null.
   */
  public override suspend fun clearAllOfflineMedia() {
    val _sql: String = "DELETE FROM offline_media"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only downloadStatus and fileSizeBytes of the row with this id, leaving every other
   * column as inserted. If no row has the id, nothing is written and nothing reports it.
   */
  public override suspend fun updateDownloadStatus(
    id: String,
    status: Int,
    fileSizeBytes: Long,
  ) {
    val _sql: String = "UPDATE offline_media SET downloadStatus = ?, fileSizeBytes = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, status.toLong())
        // Indexes follow the placeholder order in the SQL: status at 1, fileSizeBytes at 2, id at
        // 3. Swapping the two Long bindings would compile but write the size into the status
        // column.
        _argIndex = 2
        _stmt.bindLong(_argIndex, fileSizeBytes)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        // Runs the UPDATE. The flows watching offline_media re-run after the write commits.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the same detailJson to every row with the given itemId, for example all episodes of one
   * item at once. Rows with other itemId values are untouched.
   */
  public override suspend fun updateDetailJsonByItemId(itemId: String, detailJson: String) {
    val _sql: String = "UPDATE offline_media SET detailJson = ? WHERE itemId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // detailJson binds first and itemId second, matching the SET-before-WHERE order of the
        // placeholders.
        _stmt.bindText(_argIndex, detailJson)
        _argIndex = 2
        _stmt.bindText(_argIndex, itemId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces only videoPath on the row with this id. A missing id leaves the table unchanged
   * without error.
   */
  public override suspend fun updateVideoPath(id: String, videoPath: String) {
    val _sql: String = "UPDATE offline_media SET videoPath = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // videoPath is index 1 and id is index 2, mirroring the placeholder order.
        _stmt.bindText(_argIndex, videoPath)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column is read and written with only the built-in text
     * and integer calls, so no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
