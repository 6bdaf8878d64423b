/*
 * Passes the synced default catalog SectionType straight to RezkaService.setDefaultCatalogSection.
 */
package com.example.data

fun syncDefaultCatalogSection(type: SectionType) {
    RezkaService.setDefaultCatalogSection(type)
}
