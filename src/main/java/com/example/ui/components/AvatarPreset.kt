/*
 * Avatar preset that pairs an id with a label and an emoji.
 */
package com.example.ui.components

data class AvatarPreset(
    val id: String,
    val label: String,
    val emoji: String,
)
