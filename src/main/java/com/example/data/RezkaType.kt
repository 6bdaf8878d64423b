package com.example.data

/** The catalogue's types; pathSegment is the site's section path, title the label. Names are stored. */
enum class RezkaType(val pathSegment: String, val title: String) {
    MOVIE("films", "Фильмы"),
    SERIES("series", "Сериалы"),
    CARTOON("cartoons", "Мультфильмы"),
    ANIME("animation", "Аниме")
}
