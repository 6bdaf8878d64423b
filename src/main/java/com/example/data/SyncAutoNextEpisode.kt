/*
 * Forwards a synced auto-next-episode flag unchanged to RezkaService.setAutoNextEpisode.
 */
package com.example.data

fun syncAutoNextEpisode(remoteAutoNext: Boolean) {
    RezkaService.setAutoNextEpisode(remoteAutoNext)
}
