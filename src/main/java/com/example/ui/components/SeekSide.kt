/*
 * Three-valued choice: no side, the left side or the right side.
 */
package com.example.ui.components

internal enum class SeekSide { NONE, LEFT, RIGHT }
