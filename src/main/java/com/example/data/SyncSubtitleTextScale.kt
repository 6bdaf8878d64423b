/*
 * Forwards a synced subtitle text scale to RezkaService and passes a null scale through as it is.
 */
package com.example.data

fun syncSubtitleTextScale(remoteSubScale: Float?) {
    RezkaService.setSubtitleTextScale(remoteSubScale)
}
