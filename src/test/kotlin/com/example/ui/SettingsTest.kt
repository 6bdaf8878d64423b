/*
 * Robolectric tests of the settings tab. Each test starts the app on a SiteUiTest site with that
 * tab open, works its controls through Compose texts and semantics actions, and then checks
 * RezkaService, SafeDns, HapticEngine or the screen. The first test checks the choices again after
 * the activity is closed and reopened. The mirror, DNS and TLS tests run against extra SiteStub
 * servers opened with use, so each server closes when its block ends. typeInto and cardsInFirstRow
 * read the semantics tree that layOut returns.
 */
package com.example.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.MainActivity
import com.example.SiteStub
import com.example.SiteUiTest
import com.example.clickText
import com.example.closeMainActivity
import com.example.data.DnsPreference
import com.example.data.RezkaService
import com.example.data.SafeDns
import com.example.data.SeriesUpdateLogger
import com.example.isSelected
import com.example.layOut
import com.example.screenTexts
import com.example.startMainActivity
import com.example.ui.haptics.HapticEngine
import com.example.ui.haptics.HapticIntensity
import com.example.waitOnScreen
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h3000dp")
class SettingsTest : SiteUiTest() {

    @Before
    fun start() {
        // The site's controls are reset before each test's app starts on it.
        site.control("reset")
        open()
    }

    /**
     * Starts the app on the given mirror, the shared site by default, and retries the tab click
     * until the Settings tab is there.
     */
    private fun open(mirror: String = site.baseUrl) {
        startOnSite(mirror)
        waitFor("settings tab", { clickText(view, "Настройки") }) { it }
    }

    private fun texts() = screenTexts(view)

    /** How many of the catalogue's cards share the first card's row. */
    private fun cardsInFirstRow(): Int {
        // The titles of the loaded catalogue, or an empty set while it is not Success.
        val titles = (activity.viewModel.catalogState.value as? CatalogState.Success)?.items.orEmpty().map { it.title }.toSet()
        val tops = mutableListOf<Float>()
        fun walk(node: SemanticsNode) {
            // Each node showing one of those titles adds its top edge, and the walk visits the
            // unmerged tree depth-first.
            if (node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text in titles }) tops += node.boundsInRoot.top
            node.children.forEach(::walk)
        }
        walk(layOut(view).semanticsOwner.unmergedRootSemanticsNode)
        // Cards that share the smallest top form the first row, so with three columns three tops
        // tie. An empty list gives a null minimum, so the count is 0.
        return tops.count { it == tops.minOrNull() }
    }

    @Test
    fun eachSettingTakesEffectAndSurvivesARestart() {
        // The grid dialog's choice of 3 is applied before the other settings are clicked.
        click("Изменить")
        val dialog = waitFor("grid dialog", { ShadowDialog.getLatestDialog() }) { it != null }.window!!.decorView
        waitOnScreen(dialog, "3", { clickText(dialog, "3") }) { it }
        assertTrue(clickText(dialog, "Применить"))
        // Each label is one choice on the settings screen. The last one, "Выключена", turns
        // haptics off, as the next assertion checks.
        for (choice in listOf("Не показывать", "Сериалы", "Популярные", "480p", "Растянуть", "Русские", "125%", "Внешний плеер", "Телефон", "Выключена")) click(choice)
        click("Спрашивать качество перед просмотром")
        click("Следующая серия автоматически")
        assertEquals(HapticIntensity.OFF, HapticEngine.get().intensity)
        closeMainActivity()
        // The intensity is set to MEDIUM in memory after the activity closes, so OFF after
        // reopening must come from the stored setting.
        HapticEngine.get().intensity = HapticIntensity.MEDIUM
        open()
        for (choice in listOf("Не показывать", "Сериалы", "Популярные", "480p", "Растянуть", "Русские", "125%", "Внешний плеер", "Телефон", "Выключена")) {
            waitFor(choice, { isSelected(view, choice) }) { it }
        }
        // The stored values read back as 3 columns, quality asked before playing, and no automatic
        // next episode.
        assertEquals(listOf("3", "true", "false"), listOf("card_grid_mode", "ask_quality", "auto_next_episode").map { RezkaService.getSetting(it, "") })
        assertEquals(HapticIntensity.OFF, HapticEngine.get().intensity)
        // The catalogue opens at series, three cards a row, with no series badge on them.
        click("Каталог")
        val viewModel = activity.viewModel
        // The catalogue opens at the type and section chosen above.
        assertEquals(com.example.data.RezkaType.SERIES to com.example.data.SectionType.POPULAR, viewModel.currentType.value to viewModel.currentSection.value)
        waitFor("three columns", { cardsInFirstRow() }) { it == 3 }
        waitFor("series cards", { texts() }) { "Участок у реки" in it && it.count { t -> t == "Сериалы" } == 1 }
        // The external player gets the 480p stream, once its quality is chosen.
        viewModel.commitSearchQuery("Ночной")
        click("Ночной экспресс")
        click("Смотреть")
        // Because quality is asked first, a dialog comes up before playback; the wait accepts only
        // one that lists 480p.
        val dialog2 = waitFor("quality asked", { ShadowDialog.getLatestDialog()?.window?.decorView?.takeIf { v -> "480p" in screenTexts(v) } }) { it != null }!!
        assertTrue(clickText(dialog2, "480p"))
        val intent = waitFor("external player", { shadowOf(activity).nextStartedActivity }) { it != null }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // With the external player chosen, the picked 480p stream becomes the intent's data.
        assertTrue(intent.dataString!!.endsWith("/480p.mp4"))
    }

    @Test
    fun theAuditPrefersAMirrorWhoseStreamWorksOrFailsWithItsMessage() {
        // One server serves the catalogue but fails every /media request, while the other works.
        // The app starts on the first, the second's address is typed in, and the audit must make
        // the second the current base URL.
        SiteStub().use { catalogueOnly ->
            SiteStub().use { working ->
                catalogueOnly.control("failmedia?match=/media")
                closeMainActivity(); open(catalogueOnly.baseUrl)
                waitFor("mirror field", { clickText(view, "Адрес зеркала") }) { it }
                typeInto("Адрес зеркала", working.baseUrl)
                click("Провести аудит")
                waitFor("found", { RezkaService.currentBaseUrl }) { it == working.baseUrl }
            }
        }
        // With a mirror where the test expects no site, the audit must report that no working
        // mirror was found.
        closeMainActivity(); open("http://127.0.0.1:9")
        click("Провести аудит")
        waitFor("failure", { texts() }) { it.any { t -> t.startsWith("Не найдено ни одного работающего зеркала") } }
    }

    @Test
    fun aMirrorSetByHandIsUsedAndThePingReportsEachFailure() {
        SiteStub().use { other ->
            typeInto("Адрес зеркала", other.baseUrl + "/")
            click("Сохранить и применить")
            assertEquals(other.baseUrl, RezkaService.currentBaseUrl)
            waitFor("the mirror in use", { texts() }) { "Сейчас: ${other.baseUrl}" in it }
            click("Пинг зеркала")
            waitFor("ok", { texts() }) { it.any { t -> t.startsWith("Отклик:") && t.endsWith("(Каталог доступен)") } }
            // Each control makes the server fail in one way, and the ping must show the matching
            // message. A reset restores the server before the next case.
            for ((control, message) in listOf(
                "status?code=403" to "Недоступно: HTTP 403: Доступ заблокирован (Cloudflare / WAF)",
                "status?code=503" to "Недоступно: HTTP 503: Сервер недоступен или включена защита",
                "botcheck?count=1" to "Недоступно: Заблокировано защитой от ботов (Cloudflare / DDoS-Guard)",
                "slow?seconds=10" to "Недоступно: Таймаут подключения (сервер не отвечает или заблокирован по IP/SNI)"
            )) {
                other.control(control)
                click("Пинг зеркала")
                waitFor(control, { texts() }) { message in it }
                other.control("reset")
            }
        }
    }

    @Test
    fun theDnsTestAsksTheChosenResolverAndAModeChangeClearsTheDnsCache() {
        SiteStub("stubs/doh/doh.py").use { doh ->
            RezkaService.setMirror("http://mirror.example:8080")
            click("Свой DNS")
            // The DoH address is a template whose %s takes the host name.
            typeInto("Адрес DNS или DoH", "${doh.baseUrl}/dns-query?name=%s&type=A")
            click("Применить DNS")
            assertEquals(DnsPreference.CUSTOM, SafeDns.preference)
            click("Проверка DNS")
            waitFor("answer", { texts() }) { it.any { t -> t.startsWith("Отклик:") && t.endsWith("IP: 192.0.2.10") } }
            // SafeDns returns the same address that the DNS check reported.
            assertEquals("192.0.2.10", SafeDns.lookup("mirror.example").single().hostAddress)
            doh.control("answer?name=mirror.example&ip=192.0.2.20")
            // After the server's answer changes, the old address still comes back, from SafeDns's
            // cache.
            assertEquals("192.0.2.10", SafeDns.lookup("mirror.example").single().hostAddress)
            // Switching to SYSTEM and back to CUSTOM clears that cache, so the new answer is
            // fetched.
            activity.viewModel.setDnsPreference(DnsPreference.SYSTEM, "")
            activity.viewModel.setDnsPreference(DnsPreference.CUSTOM, "${doh.baseUrl}/dns-query?name=%s&type=A")
            assertEquals("192.0.2.20", SafeDns.lookup("mirror.example").single().hostAddress)
            // The preference is left at AUTO when the test ends.
            activity.viewModel.setDnsPreference(DnsPreference.AUTO, "")
        }
    }

    @Test
    fun theSslTestReportsEachTlsStepAndCachesAndTheLogReset() {
        // A self-signed certificate for the loopback address, written with its key to PEM files
        // for the TLS server.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        val cert = File.createTempFile("cert", ".pem").apply { writeText(certificate.certificatePem()) }
        val key = File.createTempFile("key", ".pem").apply { writeText(certificate.privateKeyPkcs8Pem()) }
        SiteStub("stubs/site/site.py", "--tls", cert.path, key.path).use { https ->
            RezkaService.setMirror(https.baseUrl)
            click("Проверка SSL")
            // The app has no reason to trust this certificate, so either an unverified-certificate
            // report or a failed-handshake report is accepted.
            waitFor("report", { texts() }) { it.any { t -> t.startsWith("Современный TLS: сертификат не подтверждён") || t.startsWith("Современный TLS: рукопожатие не удалось") } }
        }
        // A cache entry is put in so the reset has something to remove.
        RezkaService.catalogCache["x"] = emptyList()
        click("Сброс кэша")
        assertTrue(RezkaService.catalogCache.isEmpty())
        // A playback error is logged before the restart, and the reopened screen's log must show
        // it.
        SeriesUpdateLogger.logPlaybackError(activity, "Фильм", "", "http://x/720p.mp4", "ERROR_CODE_IO_BAD_HTTP_STATUS", 2004, "404", "Все авто-фоллбэки исчерпаны.")
        closeMainActivity(); open()
        waitFor("log", { texts() }) { it.any { t -> "Ошибка воспроизведения: Фильм" in t } }
        click("Экспорт журнала")
        // Export confirms with a toast that starts "Журнал сохранён: ".
        waitFor("exported", { ShadowToast.getTextOfLatestToast() }) { it?.startsWith("Журнал сохранён: ") == true }
        click("Очистить журнал")
        waitFor("cleared", { texts() }) { "Журнал пуст" in it }
    }

    /** Types [text] into the text field labelled [label]. */
    private fun typeInto(label: String, text: String) {
        // Finds, depth-first, the first node that can take SetText and whose texts include the
        // label. Callers pass the merged root, where a field's label is read from the field's own
        // node.
        fun find(node: SemanticsNode): SemanticsNode? =
            node.takeIf { n -> n.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.SetText) != null &&
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } } ?: node.children.firstNotNullOfOrNull(::find)
        val node = waitFor(label, { find(layOut(view).semanticsOwner.rootSemanticsNode) }) { it != null }!!
        // The text is set through the node's SetText action rather than by key events.
        node.config[androidx.compose.ui.semantics.SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
        // Waits until the field's editable text reads back as the typed text.
        waitFor("typed $text", { find(layOut(view).semanticsOwner.rootSemanticsNode)?.config?.getOrNull(SemanticsProperties.EditableText)?.text }) { it == text }
    }
}
