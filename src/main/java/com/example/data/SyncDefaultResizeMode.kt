/*
 * Forwards a synced default resize mode string to RezkaService without checking it here.
 */
package com.example.data

fun syncDefaultResizeMode(remoteResize: String) {
    RezkaService.setDefaultResizeMode(remoteResize)
}
