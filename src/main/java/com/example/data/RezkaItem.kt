package com.example.data

import java.io.Serializable

/** A card of the catalogue: a film, series, cartoon or anime. rating "Офлайн" marks a downloaded item. */
data class RezkaItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val imageUrl: String,
    val rating: String = "",
    val url: String,
    val type: RezkaType
) : Serializable
