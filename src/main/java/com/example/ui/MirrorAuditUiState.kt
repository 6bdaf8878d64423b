package com.example.ui

/** The mirror audit as the screens show it: nothing running, a mirror being checked, or no mirror found. */
sealed class MirrorAuditUiState {
    object Idle : MirrorAuditUiState()

    data class Checking(
        val checked: Int,
        val total: Int,
        val currentMirror: String,
        val lastResult: String = "",
        val status: String = "",
        val isSuccess: Boolean = false,
        val message: String = ""
    ) : MirrorAuditUiState()

    data class Failed(val message: String) : MirrorAuditUiState()
}
