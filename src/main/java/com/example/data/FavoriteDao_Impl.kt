/*
 * Runs each FavoriteDao query as SQL on a connection the database hands out. Inserts go through
 * one adapter that binds the entity's eight fields. The delete prepares and binds its own
 * statement, and the list query maps every row back to a FavoriteEntity by column name.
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

/**
 * Room-backed implementation of FavoriteDao over the favorites table. Writes run writable and
 * inside a transaction; the Flow re-queries whenever the table is invalidated.
 */
@Suppress("ktlint:standard:filename")
public class FavoriteDao_Impl(
    private val __db: RoomDatabase,
) : FavoriteDao {
    private val __insertAdapterOfFavoriteEntity: EntityInsertAdapter<FavoriteEntity> =
        object : EntityInsertAdapter<FavoriteEntity>() {
            // OR REPLACE carries the DAO's REPLACE strategy. The placeholders follow this column
            // list, so bind indexes 1 to 8 must keep its order.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `favorites` (`id`,`title`,`subtitle`,`imageUrl`,`rating`,`url`,`type`,`timestamp`) VALUES (?,?,?,?,?,?,?,?)"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: FavoriteEntity,
            ) {
                // Indexes are one-based and match the column list. Every field is non-null, so
                // bindText and bindLong need no null branch.
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.title)
                statement.bindText(3, entity.subtitle)
                statement.bindText(4, entity.imageUrl)
                statement.bindText(5, entity.rating)
                statement.bindText(6, entity.url)
                statement.bindText(7, entity.type)
                statement.bindLong(8, entity.timestamp)
            }
        }

    override suspend fun insertFavorite(favorite: FavoriteEntity): Unit =
        performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            __insertAdapterOfFavoriteEntity.insert(_connection, favorite)
        }

    /**
     * Emits the whole table newest first, and again after any write to favorites.
     */
    override fun getAllFavorites(): Flow<List<FavoriteEntity>> {
        val _sql: String = "SELECT * FROM favorites ORDER BY timestamp DESC"
        // Only the favorites table is observed, so a change to another table does not re-run this
        // query.
        return createFlow(__db, false, arrayOf("favorites")) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Columns are looked up by name, so their order in SELECT * does not matter, and a
                // missing column throws.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
                val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
                val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
                val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _result: MutableList<FavoriteEntity> = mutableListOf()
                // step returns false past the last row, so an empty table emits an empty list.
                while (_stmt.step()) {
                    val _item =
                        FavoriteEntity(
                            id = _stmt.getText(_columnIndexOfId),
                            title = _stmt.getText(_columnIndexOfTitle),
                            subtitle = _stmt.getText(_columnIndexOfSubtitle),
                            imageUrl = _stmt.getText(_columnIndexOfImageUrl),
                            rating = _stmt.getText(_columnIndexOfRating),
                            url = _stmt.getText(_columnIndexOfUrl),
                            type = _stmt.getText(_columnIndexOfType),
                            timestamp = _stmt.getLong(_columnIndexOfTimestamp),
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                // finally closes the statement even when reading a row throws.
                _stmt.close()
            }
        }
    }

    override suspend fun deleteFavoriteById(id: String): Unit =
        performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _sql: String = "DELETE FROM favorites WHERE id = ?"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, id)
                // An id with no row deletes nothing and raises no error.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }

    public companion object {
        /**
         * No type converters are needed, since every field is a String or a Long.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
