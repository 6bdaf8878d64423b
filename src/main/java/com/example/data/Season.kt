package com.example.data

import java.io.Serializable

/** A season of a series with its episodes, as one translator voices them. */
data class Season(val id: Int, val name: String, val episodes: List<Episode>) : Serializable

/** An episode: its number ([id]), its label, its season and the translator whose list holds it. */
data class Episode(val id: String, val name: String, val seasonId: Int, val translatorId: String) : Serializable

/** A voice-over of a title; [url] is its own page on the site, "" when it has none. */
data class Translator(val id: String, val name: String, val url: String) : Serializable
