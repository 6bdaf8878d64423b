package com.example.data

import java.io.Serializable

/**
 * A title's page: what it is, its info rows and people (name to page URL), its trailer, and for a
 * series its voice-overs and the default voice-over's seasons.
 */
data class RezkaDetail(
    val numericPostId: String,
    val url: String,
    val type: RezkaType,
    val title: String,
    val imageUrl: String,
    val rating: String,
    val description: String,
    val info: Map<String, String>,
    val persons: List<Pair<String, String>>,
    val trailerId: String?,
    val isReleased: Boolean,
    val translators: List<Translator>,
    val seasons: List<Season>
) : Serializable
