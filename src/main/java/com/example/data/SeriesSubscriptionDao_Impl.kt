/*
 * Stores and reads series subscription rows in the `series_subscriptions` SQLite table through a
 * Room database, so subscriptions, their episode progress and their unseen-update flag persist.
 * Every write runs through `performSuspending` with a transaction. One-shot reads run read-only
 * without a transaction. `createFlow` results re-run their query whenever Room reports a change to
 * `series_subscriptions`. Each query prepares a statement, binds its `?` arguments, steps through
 * the rows and closes the statement in a `finally` block. Rows become `SeriesSubscriptionEntity`
 * objects field by field, with booleans kept as 0/1 integers and season/episode numbers kept as
 * 64-bit integers that are narrowed to `Int` on read.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:filename")
internal class SeriesSubscriptionDao_Impl(
    private val __db: RoomDatabase,
) : SeriesSubscriptionDao {
    /**
     * Shared by both insert methods so the SQL and its binding order live in one place; the
     * adapter binds one entity per row and executes the insert on the connection it is given.
     */
    private val __insertAdapterOfSeriesSubscriptionEntity: EntityInsertAdapter<SeriesSubscriptionEntity> =
        object : EntityInsertAdapter<SeriesSubscriptionEntity>() {
            // `INSERT OR REPLACE` means a row that breaks a uniqueness constraint, such as a
            // repeated key, makes SQLite delete the old row and insert this one, so inserting is
            // also how a whole subscription is overwritten. The 15 placeholders line up, in order,
            // with bind indices 1 to 15 below.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `series_subscriptions` (`id`,`title`,`imageUrl`,`url`,`type`,`numericPostId`,`translatorId`,`lastKnownSeason`,`lastKnownEpisode`,`lastEpisodeName`,`subscribedAt`,`lastCheckedAt`,`hasUnseenUpdate`,`lastNotifiedSeason`,`lastNotifiedEpisode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Bind indices are 1-based and must follow the column order in `createQuery`; swapping
            // two of them would silently store values in the wrong columns.
            protected override fun bind(
                statement: SQLiteStatement,
                entity: SeriesSubscriptionEntity,
            ) {
                // The seven text columns at indices 1 to 7 take strings as they are. The season,
                // episode and timestamp values are stored as SQLite integers.
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.title)
                statement.bindText(3, entity.imageUrl)
                statement.bindText(4, entity.url)
                statement.bindText(5, entity.type)
                statement.bindText(6, entity.numericPostId)
                statement.bindText(7, entity.translatorId)
                // `Int` season and episode values are widened to `Long` because SQLite integers
                // are bound as 64-bit; widening never loses a value.
                statement.bindLong(8, entity.lastKnownSeason.toLong())
                statement.bindLong(9, entity.lastKnownEpisode.toLong())
                statement.bindText(10, entity.lastEpisodeName)
                statement.bindLong(11, entity.subscribedAt)
                statement.bindLong(12, entity.lastCheckedAt)
                // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false;
                // the read paths turn any nonzero value back into true.
                val _tmp: Int = if (entity.hasUnseenUpdate) 1 else 0
                statement.bindLong(13, _tmp.toLong())
                statement.bindLong(14, entity.lastNotifiedSeason.toLong())
                statement.bindLong(15, entity.lastNotifiedEpisode.toLong())
            }
        }

    /**
     * Runs as a writable transaction, so the single insert either completes fully or rolls back if
     * it throws.
     */
    override suspend fun insertSubscription(subscription: SeriesSubscriptionEntity): Unit =
        performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            __insertAdapterOfSeriesSubscriptionEntity.insert(_connection, subscription)
        }

    /**
     * The whole list is inserted inside one transaction, so a failure on any entity rolls back the
     * rows already inserted in that call.
     */
    override suspend fun insertSubscriptions(subscriptions: List<SeriesSubscriptionEntity>): Unit =
        performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            __insertAdapterOfSeriesSubscriptionEntity.insert(_connection, subscriptions)
        }

    /**
     * Returns a cold `Flow` that runs the query when collected and again after each invalidation
     * of `series_subscriptions`, so any insert, update or delete on that table, even on an
     * unrelated row, causes a fresh list to be emitted.
     */
    override fun getAllSubscriptions(): Flow<List<SeriesSubscriptionEntity>> {
        // Newest subscriptions come first: rows with `subscribedAt` 100, 300 and 200 are emitted
        // in the order 300, 200, 100.
        val _sql: String = "SELECT * FROM series_subscriptions ORDER BY subscribedAt DESC"
        // The `false` argument runs the query without a transaction. The table array tells Room
        // which table's changes should re-trigger the query.
        return createFlow(__db, false, arrayOf("series_subscriptions")) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Column positions are looked up once by name before stepping, because `SELECT *`
                // does not fix an order in the code itself; a missing column makes
                // `getColumnIndexOrThrow` throw before any row is read.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
                val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfNumericPostId: Int = getColumnIndexOrThrow(_stmt, "numericPostId")
                val _columnIndexOfTranslatorId: Int = getColumnIndexOrThrow(_stmt, "translatorId")
                val _columnIndexOfLastKnownSeason: Int = getColumnIndexOrThrow(_stmt, "lastKnownSeason")
                val _columnIndexOfLastKnownEpisode: Int = getColumnIndexOrThrow(_stmt, "lastKnownEpisode")
                val _columnIndexOfLastEpisodeName: Int = getColumnIndexOrThrow(_stmt, "lastEpisodeName")
                val _columnIndexOfSubscribedAt: Int = getColumnIndexOrThrow(_stmt, "subscribedAt")
                val _columnIndexOfLastCheckedAt: Int = getColumnIndexOrThrow(_stmt, "lastCheckedAt")
                val _columnIndexOfHasUnseenUpdate: Int = getColumnIndexOrThrow(_stmt, "hasUnseenUpdate")
                val _columnIndexOfLastNotifiedSeason: Int = getColumnIndexOrThrow(_stmt, "lastNotifiedSeason")
                val _columnIndexOfLastNotifiedEpisode: Int = getColumnIndexOrThrow(_stmt, "lastNotifiedEpisode")
                // An empty table yields an empty list rather than null.
                val _result: MutableList<SeriesSubscriptionEntity> = mutableListOf()
                // `step()` advances to the next row and returns false when no rows remain, which
                // ends the loop.
                while (_stmt.step()) {
                    val _item: SeriesSubscriptionEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpImageUrl: String
                    _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
                    val _tmpUrl: String
                    _tmpUrl = _stmt.getText(_columnIndexOfUrl)
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    val _tmpNumericPostId: String
                    _tmpNumericPostId = _stmt.getText(_columnIndexOfNumericPostId)
                    val _tmpTranslatorId: String
                    _tmpTranslatorId = _stmt.getText(_columnIndexOfTranslatorId)
                    val _tmpLastKnownSeason: Int
                    // `toInt()` keeps only the low 32 bits, so a stored value above
                    // `Int.MAX_VALUE` would wrap; for example, 4294967297 reads back as 1. Values
                    // written by this code start as `Int`, so they round-trip unchanged.
                    _tmpLastKnownSeason = _stmt.getLong(_columnIndexOfLastKnownSeason).toInt()
                    val _tmpLastKnownEpisode: Int
                    _tmpLastKnownEpisode = _stmt.getLong(_columnIndexOfLastKnownEpisode).toInt()
                    val _tmpLastEpisodeName: String
                    _tmpLastEpisodeName = _stmt.getText(_columnIndexOfLastEpisodeName)
                    val _tmpSubscribedAt: Long
                    _tmpSubscribedAt = _stmt.getLong(_columnIndexOfSubscribedAt)
                    val _tmpLastCheckedAt: Long
                    _tmpLastCheckedAt = _stmt.getLong(_columnIndexOfLastCheckedAt)
                    val _tmpHasUnseenUpdate: Boolean
                    val _tmp: Int
                    // Reading the flag as an integer and comparing it with zero makes 1, and any
                    // other nonzero value such as 2, read as true.
                    _tmp = _stmt.getLong(_columnIndexOfHasUnseenUpdate).toInt()
                    _tmpHasUnseenUpdate = _tmp != 0
                    val _tmpLastNotifiedSeason: Int
                    _tmpLastNotifiedSeason = _stmt.getLong(_columnIndexOfLastNotifiedSeason).toInt()
                    val _tmpLastNotifiedEpisode: Int
                    _tmpLastNotifiedEpisode = _stmt.getLong(_columnIndexOfLastNotifiedEpisode).toInt()
                    _item =
                        SeriesSubscriptionEntity(
                            id = _tmpId,
                            title = _tmpTitle,
                            imageUrl = _tmpImageUrl,
                            url = _tmpUrl,
                            type = _tmpType,
                            numericPostId = _tmpNumericPostId,
                            translatorId = _tmpTranslatorId,
                            lastKnownSeason = _tmpLastKnownSeason,
                            lastKnownEpisode = _tmpLastKnownEpisode,
                            lastEpisodeName = _tmpLastEpisodeName,
                            subscribedAt = _tmpSubscribedAt,
                            lastCheckedAt = _tmpLastCheckedAt,
                            hasUnseenUpdate = _tmpHasUnseenUpdate,
                            lastNotifiedSeason = _tmpLastNotifiedSeason,
                            lastNotifiedEpisode = _tmpLastNotifiedEpisode,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in `finally` frees the prepared statement even when a column lookup or
                // `step()` throws partway through.
                _stmt.close()
            }
        }
    }

    /**
     * Gives a single snapshot, for callers that need the current rows once rather than ongoing
     * updates.
     */
    override suspend fun getAllSubscriptionsList(): List<SeriesSubscriptionEntity> {
        // Unlike `getAllSubscriptions`, this query has no `ORDER BY`, so callers must not rely on
        // the order of the rows.
        val _sql: String = "SELECT * FROM series_subscriptions"
        // The arguments mark the work as read-only and not in a transaction, matching a query that
        // never writes.
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
                val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfNumericPostId: Int = getColumnIndexOrThrow(_stmt, "numericPostId")
                val _columnIndexOfTranslatorId: Int = getColumnIndexOrThrow(_stmt, "translatorId")
                val _columnIndexOfLastKnownSeason: Int = getColumnIndexOrThrow(_stmt, "lastKnownSeason")
                val _columnIndexOfLastKnownEpisode: Int = getColumnIndexOrThrow(_stmt, "lastKnownEpisode")
                val _columnIndexOfLastEpisodeName: Int = getColumnIndexOrThrow(_stmt, "lastEpisodeName")
                val _columnIndexOfSubscribedAt: Int = getColumnIndexOrThrow(_stmt, "subscribedAt")
                val _columnIndexOfLastCheckedAt: Int = getColumnIndexOrThrow(_stmt, "lastCheckedAt")
                val _columnIndexOfHasUnseenUpdate: Int = getColumnIndexOrThrow(_stmt, "hasUnseenUpdate")
                val _columnIndexOfLastNotifiedSeason: Int = getColumnIndexOrThrow(_stmt, "lastNotifiedSeason")
                val _columnIndexOfLastNotifiedEpisode: Int = getColumnIndexOrThrow(_stmt, "lastNotifiedEpisode")
                val _result: MutableList<SeriesSubscriptionEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SeriesSubscriptionEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpImageUrl: String
                    _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
                    val _tmpUrl: String
                    _tmpUrl = _stmt.getText(_columnIndexOfUrl)
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    val _tmpNumericPostId: String
                    _tmpNumericPostId = _stmt.getText(_columnIndexOfNumericPostId)
                    val _tmpTranslatorId: String
                    _tmpTranslatorId = _stmt.getText(_columnIndexOfTranslatorId)
                    val _tmpLastKnownSeason: Int
                    _tmpLastKnownSeason = _stmt.getLong(_columnIndexOfLastKnownSeason).toInt()
                    val _tmpLastKnownEpisode: Int
                    _tmpLastKnownEpisode = _stmt.getLong(_columnIndexOfLastKnownEpisode).toInt()
                    val _tmpLastEpisodeName: String
                    _tmpLastEpisodeName = _stmt.getText(_columnIndexOfLastEpisodeName)
                    val _tmpSubscribedAt: Long
                    _tmpSubscribedAt = _stmt.getLong(_columnIndexOfSubscribedAt)
                    val _tmpLastCheckedAt: Long
                    _tmpLastCheckedAt = _stmt.getLong(_columnIndexOfLastCheckedAt)
                    val _tmpHasUnseenUpdate: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfHasUnseenUpdate).toInt()
                    _tmpHasUnseenUpdate = _tmp != 0
                    val _tmpLastNotifiedSeason: Int
                    _tmpLastNotifiedSeason = _stmt.getLong(_columnIndexOfLastNotifiedSeason).toInt()
                    val _tmpLastNotifiedEpisode: Int
                    _tmpLastNotifiedEpisode = _stmt.getLong(_columnIndexOfLastNotifiedEpisode).toInt()
                    _item =
                        SeriesSubscriptionEntity(
                            id = _tmpId,
                            title = _tmpTitle,
                            imageUrl = _tmpImageUrl,
                            url = _tmpUrl,
                            type = _tmpType,
                            numericPostId = _tmpNumericPostId,
                            translatorId = _tmpTranslatorId,
                            lastKnownSeason = _tmpLastKnownSeason,
                            lastKnownEpisode = _tmpLastKnownEpisode,
                            lastEpisodeName = _tmpLastEpisodeName,
                            subscribedAt = _tmpSubscribedAt,
                            lastCheckedAt = _tmpLastCheckedAt,
                            hasUnseenUpdate = _tmpHasUnseenUpdate,
                            lastNotifiedSeason = _tmpLastNotifiedSeason,
                            lastNotifiedEpisode = _tmpLastNotifiedEpisode,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns null when no row has the given `id`, and otherwise builds the first matching row
     * into an entity.
     */
    override suspend fun getSubscriptionById(id: String): SeriesSubscriptionEntity? {
        // `LIMIT 1` stops SQLite after the first match, so at most one row is ever stepped.
        val _sql: String = "SELECT * FROM series_subscriptions WHERE id = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The single `?` is parameter 1. Binding `id` as a value rather than splicing it
                // into the SQL keeps quote characters in the id from changing the query.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
                val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfNumericPostId: Int = getColumnIndexOrThrow(_stmt, "numericPostId")
                val _columnIndexOfTranslatorId: Int = getColumnIndexOrThrow(_stmt, "translatorId")
                val _columnIndexOfLastKnownSeason: Int = getColumnIndexOrThrow(_stmt, "lastKnownSeason")
                val _columnIndexOfLastKnownEpisode: Int = getColumnIndexOrThrow(_stmt, "lastKnownEpisode")
                val _columnIndexOfLastEpisodeName: Int = getColumnIndexOrThrow(_stmt, "lastEpisodeName")
                val _columnIndexOfSubscribedAt: Int = getColumnIndexOrThrow(_stmt, "subscribedAt")
                val _columnIndexOfLastCheckedAt: Int = getColumnIndexOrThrow(_stmt, "lastCheckedAt")
                val _columnIndexOfHasUnseenUpdate: Int = getColumnIndexOrThrow(_stmt, "hasUnseenUpdate")
                val _columnIndexOfLastNotifiedSeason: Int = getColumnIndexOrThrow(_stmt, "lastNotifiedSeason")
                val _columnIndexOfLastNotifiedEpisode: Int = getColumnIndexOrThrow(_stmt, "lastNotifiedEpisode")
                val _result: SeriesSubscriptionEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpImageUrl: String
                    _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
                    val _tmpUrl: String
                    _tmpUrl = _stmt.getText(_columnIndexOfUrl)
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    val _tmpNumericPostId: String
                    _tmpNumericPostId = _stmt.getText(_columnIndexOfNumericPostId)
                    val _tmpTranslatorId: String
                    _tmpTranslatorId = _stmt.getText(_columnIndexOfTranslatorId)
                    val _tmpLastKnownSeason: Int
                    _tmpLastKnownSeason = _stmt.getLong(_columnIndexOfLastKnownSeason).toInt()
                    val _tmpLastKnownEpisode: Int
                    _tmpLastKnownEpisode = _stmt.getLong(_columnIndexOfLastKnownEpisode).toInt()
                    val _tmpLastEpisodeName: String
                    _tmpLastEpisodeName = _stmt.getText(_columnIndexOfLastEpisodeName)
                    val _tmpSubscribedAt: Long
                    _tmpSubscribedAt = _stmt.getLong(_columnIndexOfSubscribedAt)
                    val _tmpLastCheckedAt: Long
                    _tmpLastCheckedAt = _stmt.getLong(_columnIndexOfLastCheckedAt)
                    val _tmpHasUnseenUpdate: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfHasUnseenUpdate).toInt()
                    _tmpHasUnseenUpdate = _tmp != 0
                    val _tmpLastNotifiedSeason: Int
                    _tmpLastNotifiedSeason = _stmt.getLong(_columnIndexOfLastNotifiedSeason).toInt()
                    val _tmpLastNotifiedEpisode: Int
                    _tmpLastNotifiedEpisode = _stmt.getLong(_columnIndexOfLastNotifiedEpisode).toInt()
                    _result =
                        SeriesSubscriptionEntity(
                            id = _tmpId,
                            title = _tmpTitle,
                            imageUrl = _tmpImageUrl,
                            url = _tmpUrl,
                            type = _tmpType,
                            numericPostId = _tmpNumericPostId,
                            translatorId = _tmpTranslatorId,
                            lastKnownSeason = _tmpLastKnownSeason,
                            lastKnownEpisode = _tmpLastKnownEpisode,
                            lastEpisodeName = _tmpLastEpisodeName,
                            subscribedAt = _tmpSubscribedAt,
                            lastCheckedAt = _tmpLastCheckedAt,
                            hasUnseenUpdate = _tmpHasUnseenUpdate,
                            lastNotifiedSeason = _tmpLastNotifiedSeason,
                            lastNotifiedEpisode = _tmpLastNotifiedEpisode,
                        )
                } else {
                    // No matching row leaves the result null, which callers see as "no such
                    // subscription".
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Answers membership without loading the row's columns, which is cheaper than
     * `getSubscriptionById(id) != null`.
     */
    override suspend fun isSubscribed(id: String): Boolean {
        // `EXISTS` yields one row holding a single integer, 1 if a row with the id is present and
        // 0 if not, so the value is read from column 0 rather than by name.
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM series_subscriptions WHERE id = ? LIMIT 1)"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                val _result: Boolean
                if (_stmt.step()) {
                    val _tmp: Int
                    // The 0/1 integer becomes a boolean the same way the `hasUnseenUpdate` flag
                    // does.
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp != 0
                } else {
                    _result = false
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The same existence check as `isSubscribed`, but as a `Flow`, so an observer sees the value
     * flip after `insertSubscription` or `deleteSubscriptionById` writes the table. Any other
     * change to the table re-runs the check too, even when the result stays the same.
     */
    override fun isSubscribedFlow(id: String): Flow<Boolean> {
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM series_subscriptions WHERE id = ? LIMIT 1)"
        // Because this flow watches the whole table, it is re-queried even when an unrelated row
        // changes.
        return createFlow(__db, false, arrayOf("series_subscriptions")) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                val _result: Boolean
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp != 0
                } else {
                    _result = false
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * An id with no matching row deletes nothing and raises no error. Flows watching the table are
     * still re-queried after the write.
     */
    override suspend fun deleteSubscriptionById(id: String): Unit =
        performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _sql: String = "DELETE FROM series_subscriptions WHERE id = ?"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                // `step()` executes the DELETE. Its boolean result is ignored because a DELETE
                // returns no rows.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }

    /**
     * Overwrites only the last-known season, episode, episode name, check time and unseen flag.
     * `subscribedAt`, `lastNotifiedSeason`, `lastNotifiedEpisode` and the descriptive columns stay
     * as they were. An unknown id updates zero rows without error.
     */
    override suspend fun updateEpisodeProgress(
        id: String,
        season: Int,
        episode: Int,
        episodeName: String,
        checkedAt: Long,
        hasUpdate: Boolean,
    ): Unit = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
        val _sql: String = "UPDATE series_subscriptions SET lastKnownSeason = ?, lastKnownEpisode = ?, lastEpisodeName = ?, lastCheckedAt = ?, hasUnseenUpdate = ? WHERE id = ?"
        // Parameters are bound in the order the `?` marks appear in the SQL: five SET values
        // first, then `id` for the WHERE clause as parameter 6.
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            // For example, season 3 and episode 7 are bound as 3L and 7L at parameters 1 and 2.
            _stmt.bindLong(_argIndex, season.toLong())
            _argIndex = 2
            _stmt.bindLong(_argIndex, episode.toLong())
            _argIndex = 3
            _stmt.bindText(_argIndex, episodeName)
            _argIndex = 4
            _stmt.bindLong(_argIndex, checkedAt)
            _argIndex = 5
            // `hasUpdate` is stored as 1 or 0, the same encoding that the insert adapter and the
            // read paths use.
            val _tmp: Int = if (hasUpdate) 1 else 0
            _stmt.bindLong(_argIndex, _tmp.toLong())
            _argIndex = 6
            _stmt.bindText(_argIndex, id)
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * Touches only `lastCheckedAt`. It records that a check ran without changing the episode
     * progress or the unseen flag.
     */
    override suspend fun updateCheckedTime(
        id: String,
        checkedAt: Long,
    ): Unit = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
        val _sql: String = "UPDATE series_subscriptions SET lastCheckedAt = ? WHERE id = ?"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, checkedAt)
            _argIndex = 2
            _stmt.bindText(_argIndex, id)
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * Clears the unseen-update flag for one subscription by writing the literal 0, so no boolean
     * needs binding. An id with no matching row changes nothing.
     */
    override suspend fun markSeen(id: String): Unit =
        performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _sql: String = "UPDATE series_subscriptions SET hasUnseenUpdate = 0 WHERE id = ?"
            // The only bound value is `id` at parameter 1, because the new flag value is fixed in
            // the SQL.
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }

    /**
     * The list is empty because every entity field maps straight to SQLite text or integer
     * storage, so no type converter classes are needed.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
