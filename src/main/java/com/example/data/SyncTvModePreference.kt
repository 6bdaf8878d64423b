/*
 * Forwards a synced TV mode preference string unchanged to RezkaService.setTvModePreference.
 */
package com.example.data

fun syncTvModePreference(remoteTvMode: String) {
    RezkaService.setTvModePreference(remoteTvMode)
}
