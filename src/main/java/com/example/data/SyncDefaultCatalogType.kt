/*
 * Passes the synced default catalog RezkaType straight to RezkaService.setDefaultCatalogType.
 */
package com.example.data

fun syncDefaultCatalogType(type: RezkaType) {
    RezkaService.setDefaultCatalogType(type)
}
