/*
 * Publishes a Checking audit state with the shared checked count, read at the moment of the call,
 * the total and the chunk's first host.
 */
package com.example.ui

import kotlin.jvm.internal.Ref

class MirrorAuditProgressUpdate(
    private val viewModel: RezkaViewModel, private val checkedCount: Ref.IntRef, private val totalCount: Int, private val firstHostInChunk: String
) {
    suspend operator fun invoke() {
        viewModel._mirrorAuditState.value = MirrorAuditUiState.Checking(checkedCount.element, totalCount, firstHostInChunk, message = "Проверка доступности...")
    }
}
