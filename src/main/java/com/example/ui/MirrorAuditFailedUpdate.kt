/*
 * Sets the mirror audit to Failed with a message that depends on whether the system clock is
 * judged out of sync.
 */
package com.example.ui

import com.example.data.NetworkSecurityEngine
import com.example.data.RezkaService

class MirrorAuditFailedUpdate(
    private val isFirstLaunch: Boolean, private val viewModel: RezkaViewModel
) {
    suspend operator fun invoke() {
        // On first launch the audit is recorded as done even though no mirror was found.
        if (isFirstLaunch) {
            RezkaService.markFirstLaunchAuditDone()
        }
        
        // Если системные часы сбиты, показываем ошибку синхронизации времени
        val isClockWrong = NetworkSecurityEngine.isSystemClockDesynchronized()
        // A wrong clock gets the date-and-time advice. Any other failure gets the
        // no-working-mirror message.
        val errorMsg = if (isClockWrong) {
            "На телевизоре сбиты дата и время (рассинхронизация системных часов).\n\nИз-за этого защищенное подключение к зеркалам отклоняется системой.\nОткройте «Настройки ТВ» -> «Дата и время» и включите «Использовать время сети» или установите актуальную дату."
        } else {
            "Не найдено ни одного работающего зеркала... :(\nПроверьте доступ в интернет на телевизоре или укажите рабочий адрес зеркала в настройках."
        }
        viewModel._mirrorAuditState.value = MirrorAuditUiState.Failed(errorMsg)
    }
}
