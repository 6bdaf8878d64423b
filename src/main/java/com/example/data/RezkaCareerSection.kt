/*
 * Serializable value holding a titled section's stats text and its list of items.
 */
package com.example.data

import java.io.Serializable

data class RezkaCareerSection(
    val title: String,
    val stats: String = "",
    val items: List<RezkaItem> = emptyList()
) : Serializable
