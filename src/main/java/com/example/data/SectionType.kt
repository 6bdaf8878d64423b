package com.example.data

/** A catalogue order; filter is the site's query value. */
enum class SectionType(val filter: String, val title: String) {
    LATEST("last", "Новинки"),
    POPULAR("popular", "Популярные"),
    WATCHING("watching", "Сейчас смотрят")
}
