/*
 * Pairs a RezkaItem with an optional translatorId (null by default) in one Serializable value.
 */
package com.example.data

import java.io.Serializable

data class ParsedRezkaLink(
    val item: RezkaItem,
    val translatorId: String? = null
) : Serializable
