/*
 * Catalog screen state: loading, items (maybe empty), or an error.
 */
package com.example.ui

import com.example.data.RezkaItem

sealed class CatalogState {
    object Loading : CatalogState()
    data class Success(val items: List<RezkaItem>) : CatalogState()
    data class Error(val message: String) : CatalogState()
}
