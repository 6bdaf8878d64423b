package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The app's database (schema version 9); RezkaDatabase_Impl is its implementation. */
@Database(
    entities = [FavoriteEntity::class, WatchHistoryEntity::class, SeriesSubscriptionEntity::class, OfflineMediaEntity::class],
    version = 9
)
abstract class RezkaDatabase : RoomDatabase() {
    abstract fun favoriteDao(): FavoriteDao
    abstract fun watchHistoryDao(): WatchHistoryDao
    abstract fun seriesSubscriptionDao(): SeriesSubscriptionDao
    abstract fun offlineMediaDao(): OfflineMediaDao

    companion object {
        @Volatile private var instance: RezkaDatabase? = null

        /** The one database of the process; Room finds RezkaDatabase_Impl by name, beside this class. */
        fun open(context: Context): RezkaDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, RezkaDatabase::class.java, "rezka.db")
                .build().also { instance = it }
        }
    }
}
