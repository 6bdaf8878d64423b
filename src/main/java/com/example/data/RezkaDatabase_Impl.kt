/*
 * Builds the concrete Room database for the four tables favorites, watch_history,
 * series_subscriptions and offline_media, and hands out one DAO object per table. Room calls
 * createOpenDelegate when it opens the file: createAllTables builds an empty database,
 * onValidateSchema compares the live tables with the expected layout, and onOpen starts change
 * tracking. The same four table names are written out in five places: the CREATE statements, the
 * drop list, the validation blocks, the invalidation tracker and the clear list. Adding, renaming
 * or reshaping a table means changing every one of them and the version number together, or
 * opening the database will fail.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
public class RezkaDatabase_Impl : RezkaDatabase() {
  /**
   * Each DAO is built only on the first call to its accessor and then reused for the life of this
   * database object. Kotlin's default lazy mode is synchronized, so threads that race on the first
   * call still share a single instance.
   */
  private val _favoriteDao: Lazy<FavoriteDao> = lazy {
    FavoriteDao_Impl(this)
  }

  private val _watchHistoryDao: Lazy<WatchHistoryDao> = lazy {
    WatchHistoryDao_Impl(this)
  }

  private val _seriesSubscriptionDao: Lazy<SeriesSubscriptionDao> = lazy {
    SeriesSubscriptionDao_Impl(this)
  }

  private val _offlineMediaDao: Lazy<OfflineMediaDao> = lazy {
    OfflineMediaDao_Impl(this)
  }

  /**
   * Supplies Room with the schema version, 9, and two identity hashes. These are compared with
   * what an existing file records, which decides whether Room creates, validates or migrates the
   * database.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(9,
        "8a5f7b3ee39e015f0507f17de93b5b05", "8c9b7f05250f8df8f662faccaa7afcac") {
      // Runs only on a fresh file. Every column is NOT NULL and each table's only key is its TEXT
      // id, so inserts must supply every field and a repeated id collides with the existing row.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The favorites table keeps one row per id. The timestamp column is an INTEGER, unlike the
        // TEXT fields.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `rating` TEXT NOT NULL, `url` TEXT NOT NULL, `type` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Progress, duration and counts are INTEGER, but episode is TEXT. The same split appears
        // in offline_media, and both must match the validation entries below.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `watch_history` (`id` TEXT NOT NULL, `itemId` TEXT NOT NULL, `title` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `subtitle` TEXT NOT NULL, `url` TEXT NOT NULL, `translatorId` TEXT NOT NULL, `translatorName` TEXT NOT NULL, `season` INTEGER NOT NULL, `episode` TEXT NOT NULL, `progressMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `totalEpisodes` INTEGER NOT NULL, `episodeIndex` INTEGER NOT NULL, `totalSeasons` INTEGER NOT NULL, `isFullyWatched` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `series_subscriptions` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `url` TEXT NOT NULL, `type` TEXT NOT NULL, `numericPostId` TEXT NOT NULL, `translatorId` TEXT NOT NULL, `lastKnownSeason` INTEGER NOT NULL, `lastKnownEpisode` INTEGER NOT NULL, `lastEpisodeName` TEXT NOT NULL, `subscribedAt` INTEGER NOT NULL, `lastCheckedAt` INTEGER NOT NULL, `hasUnseenUpdate` INTEGER NOT NULL, `lastNotifiedSeason` INTEGER NOT NULL, `lastNotifiedEpisode` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `offline_media` (`id` TEXT NOT NULL, `itemId` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `localPosterPath` TEXT NOT NULL, `videoPath` TEXT NOT NULL, `type` TEXT NOT NULL, `genres` TEXT NOT NULL, `year` TEXT NOT NULL, `country` TEXT NOT NULL, `season` INTEGER NOT NULL, `episode` TEXT NOT NULL, `translatorId` TEXT NOT NULL, `translatorName` TEXT NOT NULL, `quality` TEXT NOT NULL, `fileSizeBytes` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `downloadId` INTEGER NOT NULL, `downloadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `description` TEXT NOT NULL, `detailJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The master table and the row written next record the identity hash, which is the same as
        // the first hash passed to the delegate. If this string differs from the delegate's, later
        // opens treat the file as a different schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8a5f7b3ee39e015f0507f17de93b5b05')")
      }

      // Drops only the four entity tables. room_master_table is left in place, and the CREATE
      // statements above rebuild the tables afterwards.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `favorites`")
        connection.execSQL("DROP TABLE IF EXISTS `watch_history`")
        connection.execSQL("DROP TABLE IF EXISTS `series_subscriptions`")
        connection.execSQL("DROP TABLE IF EXISTS `offline_media`")
      }

      // Nothing extra happens on first creation. No seed rows are inserted, so every table starts
      // empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, not only on creation. Without it, writes would not mark tables as
      // changed, and observers of the DAOs' queries would never refresh.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before migration steps and removes any full-text-search sync triggers, so those
      // triggers do not fire while tables are altered. No table here is declared as FTS.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Checks the tables one at a time in a fixed order and returns at the first mismatch, so
      // later tables are never read once one fails. For example, if watch_history lacked
      // totalSeasons, favorites would pass, watch_history would fail, and series_subscriptions and
      // offline_media would go unchecked.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsFavorites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, not-null flag, primary-key position, default
        // value and creation source. Position 1 marks id as the sole key column. The 0 on every
        // other column means it is not part of the key, and null means no default.
        _columnsFavorites.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsFavorites.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsFavorites.put("subtitle", TableInfo.Column("subtitle", "TEXT", true, 0, null, 1))
        _columnsFavorites.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", true, 0, null, 1))
        _columnsFavorites.put("rating", TableInfo.Column("rating", "TEXT", true, 0, null, 1))
        _columnsFavorites.put("url", TableInfo.Column("url", "TEXT", true, 0, null, 1))
        _columnsFavorites.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsFavorites.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1))
        // Both sets stay empty, so the live table must also have no foreign keys and no indices.
        // Adding an index in SQL without adding it here would fail validation.
        val _foreignKeysFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavorites: TableInfo = TableInfo("favorites", _columnsFavorites, _foreignKeysFavorites, _indicesFavorites)
        // Reads the table's real columns, foreign keys and indices from the open connection.
        // TableInfo equality then compares them with the expected layout; a missing table yields
        // an empty description and fails the check.
        val _existingFavorites: TableInfo = read(connection, "favorites")
        if (!_infoFavorites.equals(_existingFavorites)) {
          // The failure message names the table and its entity class, then prints the expected and
          // found descriptions one after the other. trimMargin strips everything up to each
          // leading bar.
          return ValidationResult(false, """
              |favorites(com.example.data.FavoriteEntity).
              | Expected:
              |""".trimMargin() + _infoFavorites + """
              |
              | Found:
              |""".trimMargin() + _existingFavorites)
        }
        // Same check for watch_history. This table has seventeen columns, and isFullyWatched is
        // stored as INTEGER to match its CREATE statement.
        val _columnsWatchHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWatchHistory.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsWatchHistory.put("itemId", TableInfo.Column("itemId", "TEXT", true, 0, null, 1))
        _columnsWatchHistory.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsWatchHistory.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", true, 0, null, 1))
        _columnsWatchHistory.put("subtitle", TableInfo.Column("subtitle", "TEXT", true, 0, null, 1))
        _columnsWatchHistory.put("url", TableInfo.Column("url", "TEXT", true, 0, null, 1))
        _columnsWatchHistory.put("translatorId", TableInfo.Column("translatorId", "TEXT", true, 0, null, 1))
        _columnsWatchHistory.put("translatorName", TableInfo.Column("translatorName", "TEXT", true, 0, null, 1))
        _columnsWatchHistory.put("season", TableInfo.Column("season", "INTEGER", true, 0, null, 1))
        _columnsWatchHistory.put("episode", TableInfo.Column("episode", "TEXT", true, 0, null, 1))
        _columnsWatchHistory.put("progressMs", TableInfo.Column("progressMs", "INTEGER", true, 0, null, 1))
        _columnsWatchHistory.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, 1))
        _columnsWatchHistory.put("totalEpisodes", TableInfo.Column("totalEpisodes", "INTEGER", true, 0, null, 1))
        _columnsWatchHistory.put("episodeIndex", TableInfo.Column("episodeIndex", "INTEGER", true, 0, null, 1))
        _columnsWatchHistory.put("totalSeasons", TableInfo.Column("totalSeasons", "INTEGER", true, 0, null, 1))
        _columnsWatchHistory.put("isFullyWatched", TableInfo.Column("isFullyWatched", "INTEGER", true, 0, null, 1))
        _columnsWatchHistory.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1))
        val _foreignKeysWatchHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWatchHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWatchHistory: TableInfo = TableInfo("watch_history", _columnsWatchHistory, _foreignKeysWatchHistory, _indicesWatchHistory)
        val _existingWatchHistory: TableInfo = read(connection, "watch_history")
        if (!_infoWatchHistory.equals(_existingWatchHistory)) {
          return ValidationResult(false, """
              |watch_history(com.example.data.WatchHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoWatchHistory + """
              |
              | Found:
              |""".trimMargin() + _existingWatchHistory)
        }
        // Same check for series_subscriptions. The update flag hasUnseenUpdate and the season and
        // episode counters are INTEGER, while numericPostId and translatorId are TEXT.
        val _columnsSeriesSubscriptions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeriesSubscriptions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsSeriesSubscriptions.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsSeriesSubscriptions.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", true, 0, null, 1))
        _columnsSeriesSubscriptions.put("url", TableInfo.Column("url", "TEXT", true, 0, null, 1))
        _columnsSeriesSubscriptions.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsSeriesSubscriptions.put("numericPostId", TableInfo.Column("numericPostId", "TEXT", true, 0, null, 1))
        _columnsSeriesSubscriptions.put("translatorId", TableInfo.Column("translatorId", "TEXT", true, 0, null, 1))
        _columnsSeriesSubscriptions.put("lastKnownSeason", TableInfo.Column("lastKnownSeason", "INTEGER", true, 0, null, 1))
        _columnsSeriesSubscriptions.put("lastKnownEpisode", TableInfo.Column("lastKnownEpisode", "INTEGER", true, 0, null, 1))
        _columnsSeriesSubscriptions.put("lastEpisodeName", TableInfo.Column("lastEpisodeName", "TEXT", true, 0, null, 1))
        _columnsSeriesSubscriptions.put("subscribedAt", TableInfo.Column("subscribedAt", "INTEGER", true, 0, null, 1))
        _columnsSeriesSubscriptions.put("lastCheckedAt", TableInfo.Column("lastCheckedAt", "INTEGER", true, 0, null, 1))
        _columnsSeriesSubscriptions.put("hasUnseenUpdate", TableInfo.Column("hasUnseenUpdate", "INTEGER", true, 0, null, 1))
        _columnsSeriesSubscriptions.put("lastNotifiedSeason", TableInfo.Column("lastNotifiedSeason", "INTEGER", true, 0, null, 1))
        _columnsSeriesSubscriptions.put("lastNotifiedEpisode", TableInfo.Column("lastNotifiedEpisode", "INTEGER", true, 0, null, 1))
        val _foreignKeysSeriesSubscriptions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeriesSubscriptions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSeriesSubscriptions: TableInfo = TableInfo("series_subscriptions", _columnsSeriesSubscriptions, _foreignKeysSeriesSubscriptions, _indicesSeriesSubscriptions)
        val _existingSeriesSubscriptions: TableInfo = read(connection, "series_subscriptions")
        if (!_infoSeriesSubscriptions.equals(_existingSeriesSubscriptions)) {
          return ValidationResult(false, """
              |series_subscriptions(com.example.data.SeriesSubscriptionEntity).
              | Expected:
              |""".trimMargin() + _infoSeriesSubscriptions + """
              |
              | Found:
              |""".trimMargin() + _existingSeriesSubscriptions)
        }
        // Same check for offline_media, the widest table at twenty-three columns. Sizes,
        // durations, download id and status are INTEGER, while paths, detailJson and description
        // are TEXT.
        val _columnsOfflineMedia: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOfflineMedia.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsOfflineMedia.put("itemId", TableInfo.Column("itemId", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("subtitle", TableInfo.Column("subtitle", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("localPosterPath", TableInfo.Column("localPosterPath", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("videoPath", TableInfo.Column("videoPath", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("genres", TableInfo.Column("genres", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("year", TableInfo.Column("year", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("country", TableInfo.Column("country", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("season", TableInfo.Column("season", "INTEGER", true, 0, null, 1))
        _columnsOfflineMedia.put("episode", TableInfo.Column("episode", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("translatorId", TableInfo.Column("translatorId", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("translatorName", TableInfo.Column("translatorName", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("quality", TableInfo.Column("quality", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("fileSizeBytes", TableInfo.Column("fileSizeBytes", "INTEGER", true, 0, null, 1))
        _columnsOfflineMedia.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, 1))
        _columnsOfflineMedia.put("downloadId", TableInfo.Column("downloadId", "INTEGER", true, 0, null, 1))
        _columnsOfflineMedia.put("downloadStatus", TableInfo.Column("downloadStatus", "INTEGER", true, 0, null, 1))
        _columnsOfflineMedia.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsOfflineMedia.put("description", TableInfo.Column("description", "TEXT", true, 0, null, 1))
        _columnsOfflineMedia.put("detailJson", TableInfo.Column("detailJson", "TEXT", true, 0, null, 1))
        val _foreignKeysOfflineMedia: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOfflineMedia: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOfflineMedia: TableInfo = TableInfo("offline_media", _columnsOfflineMedia, _foreignKeysOfflineMedia, _indicesOfflineMedia)
        val _existingOfflineMedia: TableInfo = read(connection, "offline_media")
        if (!_infoOfflineMedia.equals(_existingOfflineMedia)) {
          return ValidationResult(false, """
              |offline_media(com.example.data.OfflineMediaEntity).
              | Expected:
              |""".trimMargin() + _infoOfflineMedia + """
              |
              | Found:
              |""".trimMargin() + _existingOfflineMedia)
        }
        // Reached only when all four tables matched, and the null message signals success.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the four tables whose writes notify observers. Both maps are empty because the schema
   * has no FTS shadow tables and no views. A table left out of this list would change silently for
   * any query that observes it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "favorites", "watch_history", "series_subscriptions", "offline_media")
  }

  public override fun clearAllTables() {
    // Deletes the rows of all four tables while keeping their structure. The false flag goes with
    // the empty foreign-key sets declared above.
    super.performClear(false, "favorites", "watch_history", "series_subscriptions", "offline_media")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports. Room can then
   * check that those converters were supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = buildMap {
    put(FavoriteDao::class, FavoriteDao_Impl.getRequiredConverters())
    put(WatchHistoryDao::class, WatchHistoryDao_Impl.getRequiredConverters())
    put(SeriesSubscriptionDao::class, SeriesSubscriptionDao_Impl.getRequiredConverters())
    put(OfflineMediaDao::class, OfflineMediaDao_Impl.getRequiredConverters())
  }

  /**
   * Returns an empty set, so no auto-migration spec classes have to be supplied.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class contributes no automatic migration steps for moving
   * between schema versions.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily created instance. The other three accessors below work the
   * same way for their own DAOs.
   */
  public override fun favoriteDao(): FavoriteDao = _favoriteDao.value

  public override fun watchHistoryDao(): WatchHistoryDao = _watchHistoryDao.value

  public override fun seriesSubscriptionDao(): SeriesSubscriptionDao = _seriesSubscriptionDao.value

  public override fun offlineMediaDao(): OfflineMediaDao = _offlineMediaDao.value
}
