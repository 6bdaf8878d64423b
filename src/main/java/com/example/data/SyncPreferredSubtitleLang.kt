/*
 * Forwards a synced preferred subtitle language string unchanged to RezkaService.
 */
package com.example.data

fun syncPreferredSubtitleLang(remoteSubLang: String) {
    RezkaService.setPreferredSubtitleLang(remoteSubLang)
}
