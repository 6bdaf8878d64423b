/*
 * Forwards a SeriesBadgeMode value unchanged to RezkaService.setSeriesBadgeMode.
 */
package com.example.data

import com.example.ui.util.SeriesBadgeMode

fun syncSeriesBadgeMode(parsedMode: SeriesBadgeMode) {
    RezkaService.setSeriesBadgeMode(parsedMode)
}
