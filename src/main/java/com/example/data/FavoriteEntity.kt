package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A saved favourite; type holds RezkaType.name. */
@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val id: String,
    val title: String,
    val subtitle: String,
    val imageUrl: String,
    val rating: String,
    val url: String,
    val type: String,
    val timestamp: Long = System.currentTimeMillis()
)
