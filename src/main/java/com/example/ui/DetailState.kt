package com.example.ui

import com.example.data.RezkaDetail

/** The open title's page: loading, loaded, or failed with a message. */
sealed class DetailState {
    object Loading : DetailState()
    data class Success(val detail: RezkaDetail) : DetailState()
    data class Error(val message: String) : DetailState()
}
