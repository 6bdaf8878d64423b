/*
 * A quality choice with its key, display title and an optional subtitle that defaults to null.
 */
package com.example.ui.screens

internal data class QualityOption(
    val key: String,
    val title: String,
    val subtitle: String? = null
)
