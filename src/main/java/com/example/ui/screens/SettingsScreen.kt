package com.example.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.DnsPreference
import com.example.data.FirebaseSyncManager
import com.example.data.RezkaService
import com.example.data.RezkaType
import com.example.data.SafeDns
import com.example.data.SectionType
import com.example.ui.MirrorAuditUiState
import com.example.ui.RezkaViewModel
import com.example.ui.components.AuthDialog
import com.example.ui.components.AvatarPickerDialog
import com.example.ui.components.UserAvatar
import com.example.ui.components.VideoResizeMode
import com.example.ui.haptics.HapticEngine
import com.example.ui.haptics.HapticIntensity
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaTextGray
import com.example.ui.theme.CinemaTextWhite
import com.example.ui.util.SeriesBadgeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The Settings screen: the account, then each setting (stored by RezkaService, pushed to the
 * account), the mirror with its audit, DNS, diagnostics, caches and the check log.
 */
@Composable
fun SettingsScreen(viewModel: RezkaViewModel, modifier: Modifier = Modifier) {
    val singletons = SettingsScreenSlots
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    fun setting(key: String, default: String) = RezkaService.settingFlow(key, default)
    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    val change = viewModel::changeSetting
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        AccountRow(viewModel)

        Section("Каталог")
        val gridMode by viewModel.cardGridMode.collectAsState()
        var showGridDialog by remember { mutableStateOf(false) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Сетка карточек: ${if (gridMode == "auto") "по ширине экрана" else "$gridMode в ряд"}", color = CinemaTextWhite, modifier = Modifier.weight(1f))
            TextButton(onClick = { showGridDialog = true }) { Text("Изменить", color = CinemaPrimary) }
            TextButton(onClick = { change { RezkaService.setCardGridMode("auto") } }, content = singletons.resetGridButtonContent)
        }
        if (showGridDialog) GridDialog(gridMode, { mode -> change { RezkaService.setCardGridMode(mode) } }) { showGridDialog = false }
        val badge by viewModel.seriesBadgeMode.collectAsState()
        Options("Значок серий", SeriesBadgeMode.entries, { it.title }, badge) { change { RezkaService.setSeriesBadgeMode(it) } }
        val type by setting("default_catalog_type", RezkaType.MOVIE.name).collectAsState()
        Options("Раздел при запуске", RezkaType.entries, { it.title }, RezkaType.entries.firstOrNull { it.name == type }) {
            change { RezkaService.setDefaultCatalogType(it) }
        }
        val section by setting("default_catalog_section", SectionType.LATEST.name).collectAsState()
        Options("Подборка при запуске", SectionType.entries, { it.title }, SectionType.entries.firstOrNull { it.name == section }) {
            change { RezkaService.setDefaultCatalogSection(it) }
        }

        Section("Плеер")
        val qualities = listOf(
            QualityOption("auto", "Автовыбор", "лучшее доступное"), QualityOption("1080p", "1080p"),
            QualityOption("720p", "720p"), QualityOption("480p", "480p"), QualityOption("360p", "360p", "экономия трафика")
        )
        val quality by viewModel.defaultQuality.collectAsState()
        Options("Качество по умолчанию", qualities, { it.title }, qualities.firstOrNull { it.key == quality }) { change { RezkaService.setDefaultQuality(it.key) } }
        qualities.firstOrNull { it.key == quality }?.subtitle?.let { Text(it, color = CinemaTextGray, fontSize = 12.sp) }
        val askQuality by viewModel.isAskQuality.collectAsState()
        Toggle("Спрашивать качество перед просмотром", askQuality.toBoolean()) { on -> RezkaService.putSetting("ask_quality", on.toString()) }
        val resize by setting("default_resize_mode", VideoResizeMode.FIT.name).collectAsState()
        Options("Размер картинки", VideoResizeMode.entries, { it.shortLabel }, VideoResizeMode.entries.firstOrNull { it.name == resize }) {
            change { RezkaService.setDefaultResizeMode(it.name) }
        }
        val languages = listOf("" to "Без субтитров", "ru" to "Русские", "en" to "Английские", "uk" to "Украинские")
        val language by setting("preferred_subtitle_lang", "").collectAsState()
        Options("Субтитры", languages, { it.second }, languages.firstOrNull { it.first == language }) { change { RezkaService.setPreferredSubtitleLang(it.first) } }
        val scales = listOf(0.75f, 1f, 1.25f, 1.5f)
        val scale by setting("subtitle_text_scale", "").collectAsState()
        Options("Размер субтитров", scales, { "${(it * 100).toInt()}%" }, scales.firstOrNull { it == (scale.toFloatOrNull() ?: 1f) }) {
            change { RezkaService.setSubtitleTextScale(it) }
        }
        val autoNext by viewModel.autoNextEpisode.collectAsState()
        Toggle("Следующая серия автоматически", autoNext.toBoolean()) { on -> change { RezkaService.setAutoNextEpisode(on) } }
        val players = listOf("internal" to "Встроенный плеер", "external" to "Внешний плеер")
        val player by viewModel.selectedPlayer.collectAsState()
        Options("Плеер", players, { it.second }, players.firstOrNull { it.first == player }) { RezkaService.putSetting("selected_player", it.first) }

        Section("Устройство")
        val tvModes = listOf("auto" to "Автоматически", "on" to "Телевизор", "off" to "Телефон")
        val tvMode by setting("tv_mode", "auto").collectAsState()
        Options("Интерфейс", tvModes, { it.second }, tvModes.firstOrNull { it.first == tvMode }) { change { RezkaService.setTvModePreference(it.first) } }
        val haptics by setting("haptic_intensity", HapticIntensity.MEDIUM.key).collectAsState()
        Options("Вибрация", HapticIntensity.entries, { it.title }, HapticIntensity.entries.firstOrNull { it.key == haptics }) {
            RezkaService.putSetting("haptic_intensity", it.key)
            HapticEngine.get().intensity = it
        }

        Section("Зеркало")
        val typedMirror = remember { mutableStateOf(RezkaService.currentBaseUrl) }
        val mirrorInUse by setting("mirror", "").collectAsState()
        Text("Сейчас: ${mirrorInUse.ifEmpty { "не задано" }}", color = CinemaTextGray, fontSize = 13.sp)
        OutlinedTextField(typedMirror.value, { typedMirror.value = it }, label = { Text("Адрес зеркала") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { viewModel.applyMirror(typedMirror.value); toast("Зеркало сохранено") }, content = singletons.saveMirrorButtonContent)
            OutlinedButton(onClick = { viewModel.startMirrorAudit(isFirstLaunch = false, typedMirror = typedMirror.value) }, content = singletons.auditButtonContent)
        }
        MirrorAuditStatus(viewModel)

        Section("DNS")
        var dnsMode by remember { mutableStateOf(SafeDns.preference) }
        var dnsAddress by remember { mutableStateOf(SafeDns.customDnsAddress) }
        Options("Режим DNS", DnsPreference.entries, { it.title }, dnsMode) { dnsMode = it }
        if (dnsMode == DnsPreference.CUSTOM) {
            OutlinedTextField(dnsAddress, { dnsAddress = it }, label = { Text("Адрес DNS или DoH") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        Button(onClick = { viewModel.setDnsPreference(dnsMode, dnsAddress); toast("DNS: ${dnsMode.title}") }, content = singletons.applyDnsButtonContent)

        Section("Диагностика")
        val pingResult = remember { mutableStateOf<String?>(null) }
        val isPinging = remember { mutableStateOf(false) }
        val dnsResult = remember { mutableStateOf<String?>(null) }
        val isTestingDns = remember { mutableStateOf(false) }
        val sslResult = remember { mutableStateOf<String?>(null) }
        val isTestingSsl = remember { mutableStateOf(false) }
        val mirror = remember { mutableStateOf("") }
        Diagnostic("Пинг зеркала", isPinging, pingResult) {
            mirror.value = RezkaService.currentBaseUrl
            scope.launch { runPingTest(viewModel, mirror, isPinging, pingResult) }
        }
        Diagnostic("Проверка DNS", isTestingDns, dnsResult) { scope.launch { runDnsTest(viewModel, isTestingDns, dnsResult) } }
        Diagnostic("Проверка SSL", isTestingSsl, sslResult) { scope.launch(Dispatchers.IO) { runSslFallbackTest(sslResult, isTestingSsl) } }
        OutlinedButton(onClick = { RezkaService.clearCaches(); toast("Кэш очищен") }, content = singletons.clearCacheButtonContent)

        Section("Офлайн-библиотека")
        OfflineLibrary(viewModel)

        Section("Журнал проверок")
        val log by viewModel.logContent.collectAsState()
        LaunchedEffect(Unit) { viewModel.loadLogContent(context) }
        Text(log.ifBlank { "Журнал пуст" }.takeLast(2000), color = CinemaTextGray, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { viewModel.clearSeriesUpdateLog(context) { scope.launch { toast(it) } } }) { Text("Очистить журнал") }
            OutlinedButton(onClick = { viewModel.exportSeriesUpdateLog(context) { scope.launch { toast(it) } } }) { Text("Экспорт журнала") }
        }
    }
}

@Composable
private fun Section(title: String) =
    Text(title, color = CinemaPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 20.dp, bottom = 6.dp))

/** A setting with a few values, one chip each. */
@Composable
private fun <T> Options(title: String, values: List<T>, label: (T) -> String, selected: T?, onSelect: (T) -> Unit) {
    Text(title, color = CinemaTextWhite, modifier = Modifier.padding(top = 6.dp))
    ChipRow(values, label, { it == selected }, onClick = onSelect)
}

@Composable
private fun Toggle(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = CinemaTextWhite, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun Diagnostic(title: String, running: MutableState<Boolean>, result: MutableState<String?>, onRun: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = { running.value = true; result.value = null; onRun() }, enabled = !running.value) { Text(title) }
        Text(if (running.value) "Проверка..." else result.value.orEmpty(), color = CinemaTextGray, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

/** The audit's progress, or why it found no mirror. */
@Composable
internal fun MirrorAuditStatus(viewModel: RezkaViewModel) {
    when (val audit = viewModel.mirrorAuditState.collectAsState().value) {
        is MirrorAuditUiState.Checking -> Text(
            "Аудит: ${audit.checked}/${audit.total} ${audit.status.ifEmpty { audit.message.ifEmpty { audit.currentMirror } }}", color = CinemaTextGray, fontSize = 13.sp
        )
        is MirrorAuditUiState.Failed -> Text(audit.message, color = CinemaPrimary, fontSize = 13.sp)
        MirrorAuditUiState.Idle -> Unit
    }
}

/** The downloads: their count and size, each with its delete button, and "Очистить всё" with its confirmation. */
@Composable
private fun OfflineLibrary(viewModel: RezkaViewModel) {
    val singletons = SettingsScreenSlots
    val library by viewModel.offlineLibrary.collectAsState()
    val count by viewModel.offlineCount.collectAsState()
    val size by viewModel.offlineTotalSizeBytes.collectAsState()
    var confirmClear by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Файлов: $count • ${android.text.format.Formatter.formatShortFileSize(LocalContext.current, size)}", color = CinemaTextWhite, modifier = Modifier.weight(1f))
        if (library.isNotEmpty()) OutlinedButton(onClick = { confirmClear = true }, content = singletons.clearLibraryButtonContent)
    }
    library.forEach { media ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            val state = when (media.downloadStatus) { com.example.data.DownloadHelper.STATUS_DONE -> media.quality; com.example.data.DownloadHelper.STATUS_FAILED -> "ошибка"; else -> "загружается" }
            Text("${media.title} • ${media.subtitle} • $state", color = CinemaTextGray, fontSize = 13.sp, modifier = Modifier.weight(1f))
            androidx.compose.material3.IconButton(onClick = { viewModel.deleteOfflineMedia(media) }, content = singletons.deleteFileIcon)
        }
    }
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = singletons.clearLibraryDialogTitle,
            confirmButton = { Button(onClick = { viewModel.clearOfflineLibrary(); confirmClear = false }, content = singletons.confirmClearLibraryButtonContent) },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = singletons.clearLibraryCancelButtonContent) }
        )
    }
}

/** "Сетка карточек": a column count, fitting to the screen ("auto"), or a count of one's own. */
@Composable
private fun GridDialog(current: String, onApply: (String) -> Unit, onDismiss: () -> Unit) {
    val singletons = SettingsScreenSlots
    var mode by remember { mutableStateOf(current) }
    var custom by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = singletons.gridDialogTitle,
        text = {
            Column {
                ChipRow(listOf("auto", "2", "3", "4", "5", "6"), { if (it == "auto") "По ширине" else it }, { it == mode && !custom }) { mode = it; custom = false }
                Box(Modifier.clickable { custom = true }.padding(vertical = 8.dp)) { singletons.customGridEntry() }
                if (custom) OutlinedTextField(mode, { mode = it.filter(Char::isDigit).take(2) }, label = { Text("Карточек в ряд (1–10)") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = { if (mode == "auto" || RezkaService.parseCardGrid(mode) != null) onApply(mode); onDismiss() }, content = singletons.gridDialogApplyButtonContent)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = singletons.gridDialogCancelButtonContent) }
    )
}

/** The signed-in account with its avatar (tap to change it), or a sign-in button. */
@Composable
private fun AccountRow(viewModel: RezkaViewModel) {
    val user by FirebaseSyncManager.user.collectAsState()
    var showAuth by remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(user?.avatar.orEmpty(), 48.dp, Modifier.clickable(enabled = user != null) { showPicker = true })
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(user?.name ?: "Аккаунт", color = CinemaTextWhite, fontWeight = FontWeight.Bold)
            Text(message ?: if (user != null) "Синхронизация включена" else "Избранное, история и настройки на всех устройствах", color = CinemaTextGray)
        }
        if (user == null) Button(onClick = { showAuth = true }) { Text("Войти") }
        else TextButton(onClick = { showPicker = true }) { Text("Сменить аватар", color = CinemaPrimary) }
    }
    if (showAuth) AuthDialog(viewModel) { showAuth = false }
    if (showPicker) {
        AvatarPickerDialog(user?.avatar.orEmpty(), { viewModel.updateAvatar(it) { _, msg -> message = msg } }, { showPicker = false })
    }
}
