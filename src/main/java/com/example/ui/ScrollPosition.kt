/*
 * Holds a scroll state as an item index and an offset, both zero by default.
 */
package com.example.ui

data class ScrollPosition(val index: Int = 0, val offset: Int = 0)
