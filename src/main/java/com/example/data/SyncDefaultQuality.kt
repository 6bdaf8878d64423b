/*
 * Forwards a synced default quality string to RezkaService without checking it here.
 */
package com.example.data

fun syncDefaultQuality(remoteQuality: String) {
    RezkaService.setDefaultQuality(remoteQuality)
}
