package com.example.ui.screens

/**
 * subtitle is optional and stays null when not supplied.
 */
private data class QualityOption(
    val key: String,
    val title: String,
    val subtitle: String? = null
)
