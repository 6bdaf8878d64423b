/*
 * Forwards a synced card grid mode string unchanged to RezkaService.setCardGridMode.
 */
package com.example.data

fun syncCardGridMode(remoteGridMode: String) {
    RezkaService.setCardGridMode(remoteGridMode)
}
