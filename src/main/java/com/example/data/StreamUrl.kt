package com.example.data

import java.io.Serializable

/**
 * One quality of a film's or episode's video: its link, the same video as a plain MP4 file
 * ([directMp4Url], "" when there is none), other servers' copies, and its subtitle tracks.
 */
data class StreamUrl(
    val url: String,
    val quality: String,
    val directMp4Url: String = "",
    val backupUrls: List<String> = emptyList(),
    val subtitles: List<SubtitleTrack> = emptyList()
) : Serializable

/** A subtitle file (WebVTT) in one language. */
data class SubtitleTrack(val url: String, val language: String, val label: String) : Serializable
