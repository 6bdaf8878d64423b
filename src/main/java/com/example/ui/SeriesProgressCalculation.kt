/*
 * Carries an episode index, watched and total counts, a progress fraction and a fully-watched flag
 * that defaults to false.
 */
package com.example.ui

data class SeriesProgressCalculation(
    val absoluteEpisodeIndex: Int,
    val watchedEpisodesCount: Int,
    val totalEpisodesCount: Int,
    val totalProgressFraction: Float,
    val isFullyWatched: Boolean = false
)
