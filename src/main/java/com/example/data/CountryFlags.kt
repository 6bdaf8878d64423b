package com.example.data

/** Country names as the site writes them in a card's info line, with their flags. */
object CountryFlags {
    private val flags = mapOf(
        "США" to "🇺🇸", "Россия" to "🇷🇺", "Великобритания" to "🇬🇧", "Франция" to "🇫🇷", "Германия" to "🇩🇪",
        "Италия" to "🇮🇹", "Испания" to "🇪🇸", "Япония" to "🇯🇵", "Южная Корея" to "🇰🇷", "Китай" to "🇨🇳",
        "Канада" to "🇨🇦", "Индия" to "🇮🇳", "Украина" to "🇺🇦", "Турция" to "🇹🇷", "Австралия" to "🇦🇺"
    )

    /** The known countries among the comma-separated parts of [info]. */
    fun extractCountries(info: String): List<String> = info.split(",").map { it.trim() }.filter { it in flags }

    /** [info] with a flag before each known country. */
    fun formatWithFlags(info: String): String =
        info.split(",").joinToString(", ") { part -> part.trim().let { p -> flags[p]?.let { "$it $p" } ?: p } }
}
