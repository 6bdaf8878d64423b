/*
 * Robolectric tests that start playback from a title's page and work the player's on-screen
 * controls. They cover resume, syncing progress to an account, episode switching and auto-next,
 * quality, speed, subtitles, resize and voice-over, stream fallback, locking, picture-in-picture
 * and an external player. Each test clicks Compose texts, advances the clock with playFor, and
 * checks either the ExoPlayer that findPlayerView reaches or the watch-history rows read through
 * the DAO. The top-level helpers findPlayerView and registerVideoDecoder are also used outside
 * this class, and registerVideoDecoder must run before any playback starts.
 */
package com.example.ui

import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.MainActivity
import com.example.SiteStub
import com.example.SiteUiTest
import com.example.clickText
import com.example.closeMainActivity
import com.example.data.RezkaService
import com.example.data.StreamUrl
import com.example.data.WatchHistoryEntity
import com.example.layOut
import com.example.screenTexts
import com.example.startMainActivity
import com.example.ui.screens.startPlaybackStreams
import com.example.waitOnScreen
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.time.Duration

/** Playback from a title's page through the player, against the stand-in site's 60 s clip. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1000dp")
class PlaybackTest : SiteUiTest() {
    @Before
    fun start() {
        // Every test here plays video, so the decoder is registered before startClean.
        registerVideoDecoder()
        startClean()
    }


    /**
     * All history rows for one item id, read from the test thread.
     */
    private fun history(itemId: String) = runBlocking { db.watchHistoryDao().getAllHistoryByItemId(itemId) }

    private fun openFromSearch(query: String, title: String) {
        viewModel.commitSearchQuery(query)
        // clickText returns false until the result is on screen, so the wait repeats the click
        // itself until it lands.
        waitFor("search result", { clickText(view, title) }) { it }
        waitFor("its page", { viewModel.detailState.value }) { it is DetailState.Success && it.detail.title == title }
    }

    /** Lets [seconds] of the clock pass, a half second at a time, for the player's own thread. */
    private fun playFor(seconds: Int) = repeat(seconds * 2) {
        // Each step moves the main looper's clock by 500 ms, then sleeps 30 ms of real time so the
        // player's thread can catch up. playFor(4) is 8 steps, about 240 ms of real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(30)
    }

    /**
     * Waits for a PlayerView that holds an ExoPlayer; the !! holds because the wait returns only a
     * non-null player.
     */
    private fun player(): ExoPlayer = waitFor("player view", { findPlayerView(view)?.player as? ExoPlayer }) { it != null }!!

    /**
     * The current item's URI as text. With no item, calling toString on null gives "null".
     */
    private fun playingUrl() = player().currentMediaItem?.localConfiguration?.uri.toString()

    /**
     * Writes one history row for item 41 with the id "41_<season>_<episode>". The value after 19
     * counts the episode across seasons, with nine in season 1, so season 2's episode 3 gives 9 +
     * 3 = 12.
     */
    private fun saveEpisode(season: Int, episode: Int, progressMs: Long) = runBlocking {
        db.watchHistoryDao().insertHistory(WatchHistoryEntity(
            "41_${season}_$episode", "41", "Участок у реки", "", "", "${site.baseUrl}/series/drama/41-u.html", "2", "Дубляж",
            season, "$episode", progressMs, 60_000, 19, (if (season == 2) 9 else 0) + episode, 2, false, System.currentTimeMillis()
        ))
    }

    @Test
    fun aFilmPlaysAndResumesWhereItWasLeftAndHistoryShowsIt() {
        openFromSearch("Ночной", "Ночной экспресс")
        waitFor("play", { clickText(view, "Смотреть") }) { it }
        // The "720p" quality label shows once the player's controls are up.
        waitFor("player", { screenTexts(view) }) { "720p" in it }
        playFor(4)
        assertTrue(clickText(view, "Назад"))
        // Four seconds of clock must have stored more than 3000 ms of progress for item 3.
        val saved = waitFor("saved", { history("3").singleOrNull()?.progressMs ?: 0L }) { it > 3000 }
        waitFor("history tab", { clickText(view, "История") }) { it }
        waitFor("history card", { clickText(view, "Ночной экспресс") }) { it }
        waitFor("play again", { clickText(view, "Смотреть") }) { it }
        // Opened again from the history tab, the player must start at or after the saved position.
        assertTrue("starts at $saved", waitFor("resumed", { player().currentPosition }) { it > 0 } >= saved)
    }

    @Test
    fun theLastPositionOfAWatchReachesTheAccount() {
        val sync = SiteStub("stubs/sync/sync.py")
        try {
            // The sync server's address goes into the same settings store the app reads, before
            // the account is registered against it.
            RezkaService.putSetting("sync_server", sync.baseUrl)
            var registered = false
            // register reports through its callback, and the next wait holds until that callback
            // reports success.
            viewModel.register("pavel", "secret", "") { ok, _ -> registered = ok }
            waitFor("account", { registered }) { it }
            openFromSearch("Ночной", "Ночной экспресс")
            click("Смотреть")
            waitFor("player", { screenTexts(view) }) { "720p" in it }
            playFor(4)
            assertTrue(clickText(view, "Назад"))
            // Reads item 3's progress for the account from the sync server's control answer, or
            // null while it has none.
            fun accountRow() = JSONObject(sync.control("account?name=pavel")).getJSONObject("history").optJSONObject("3")?.getLong("progressMs")
            // The position that the app stored, within the 30 s spacing of the account's pushes.
            waitOnScreen(view, "the account's row", { accountRow() to history("3").singleOrNull()?.progressMs }, 40) { (pushed, saved) -> pushed == saved && pushed!! > 3000 }
        } finally {
            // The sync server is closed even when an assertion fails.
            sync.close()
        }
    }

    @Test
    fun anEpisodePlaysThenTheNextThePreviousAndAutoNext() {
        // Episode 9 of season 1 is stored at 50 s, so reopening it resumes near its end.
        saveEpisode(1, 9, 50_000)
        openFromSearch("Участок", "Участок у реки")
        waitFor("episode", { clickText(view, "Серия 9") }) { it }
        waitFor("its player", { screenTexts(view) }) { "Сезон 1, серия 9" in it && "720p" in it }
        // Going to the next episode from season 1's last one crosses into season 2, episode 1.
        assertTrue(clickText(view, "Следующая серия"))
        waitFor("next", { screenTexts(view) }) { "Сезон 2, серия 1" in it && "720p" in it }
        assertTrue(clickText(view, "Предыдущая серия"))
        waitFor("previous, resumed near its end", { screenTexts(view) }) { "Сезон 1, серия 9" in it && "720p" in it }
        // From the 50 s resume, eleven seconds of clock bring up the "Следующая серия через"
        // countdown. Six more let it run out and open season 2, episode 1.
        playFor(11)
        waitFor("countdown", { screenTexts(view) }) { it.any { t -> t.startsWith("Следующая серия через") } }
        playFor(6)
        waitFor("auto-next", { screenTexts(view) }) { "Сезон 2, серия 1" in it }
        // The finished episode's row keeps a progress of at least 59 000 ms.
        assertTrue(history("41").any { it.season == 1 && it.episode == "9" && it.progressMs >= 59_000 })
    }

    @Test
    fun qualitySpeedSubtitlesResizeAndVoiceOverChange() {
        openFromSearch("Тихая", "Тихая гавань")
        waitFor("play", { clickText(view, "Смотреть") }) { it }
        // The quality button is labelled with the current quality, 720p, and opens the quality
        // panel.
        waitFor("player", { clickText(view, "720p") }) { it }
        waitFor("quality panel", { clickText(view, "360p") }) { it }
        // Choosing 360p replaces the stream, so the current item's URI changes to the 360p file.
        waitFor("360p", { playingUrl() }) { it.endsWith("/360p.mp4") }
        // The speed button is labelled with the current speed.
        assertTrue(clickText(view, "1.0x"))
        waitFor("speed panel", { clickText(view, "1.5x") }) { it }
        assertEquals(1.5f, player().playbackParameters.speed)
        assertTrue(clickText(view, "Субтитры"))
        waitFor("subtitle panel", { clickText(view, "Русские") }) { it }
        // Picking a subtitle language must leave text tracks enabled in the player's track
        // selection.
        assertTrue(C.TRACK_TYPE_TEXT !in player().trackSelectionParameters.disabledTrackTypes)
        assertTrue(clickText(view, "100%"))
        // The "100%" button changes the PlayerView's resize mode to the one this wait checks for.
        waitFor("zoom to fill", { findPlayerView(view)?.resizeMode }) { it == 4 }
        assertTrue(clickText(view, "Озвучка"))
        waitFor("voice-over panel", { clickText(view, "Студия Звук") }) { it }
        // The new voice-over loads another stream. Any exception while the URL is read counts as
        // an empty URL, and the wait goes on.
        waitFor("its stream", { runCatching { playingUrl() }.getOrDefault("") }) { it.contains("/1-3-0-0/") }
        // The film's history row records the name of the chosen voice-over.
        assertEquals("Студия Звук", history("1").single().translatorName)
    }

    @Test
    fun leavingTheTitleWhileAVoiceOversEpisodesLoadStartsNoPlayback() {
        openFromSearch("Участок", "Участок у реки")
        waitFor("episode", { clickText(view, "Серия 2") }) { it }
        waitFor("player", { clickText(view, "Озвучка") }) { it }
        // Emptying the episode cache under its own lock makes the voice-over change fetch episodes
        // from the site, which is then slowed by 2 s.
        synchronized(RezkaService.seasonEpisodesCache) { RezkaService.seasonEpisodesCache.clear() }
        site.control("slow?seconds=2")
        waitFor("voice-over panel", { clickText(view, "Студия Звук") }) { it }
        // The first back closes the player and the second leaves the title, both before the slowed
        // answer arrives.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("player closed", { viewModel.isPlayerActive.value }) { !it }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("title left", { screenTexts(view) }) { "Смотреть" !in it }
        // The 3 s sleep outlasts the 2 s delay, and playFor(1) then runs whatever the late answer
        // queued.
        Thread.sleep(3000) // the site's slowed answer comes after the page is gone
        playFor(1)
        assertEquals(false, viewModel.isPlayerActive.value)
    }

    @Test
    fun aFailingStreamFallsBackInOrderThenShowsItsErrorAndRetries() {
        // Every request whose path matches /media fails, so each stream in the fallback order gets
        // tried.
        site.control("failmedia?match=/media")
        openFromSearch("Ночной", "Ночной экспресс")
        waitFor("play", { clickText(view, "Смотреть") }) { it }
        waitFor("error", { screenTexts(view) }) { it.any { t -> t.startsWith("Сервер потока вернул ошибку") } && "Повторить" in it }
        // Each logged hit is cut to the part after the title's stream directory, with "backup" in
        // front when its line mentions backup.
        val tried = site.control("mediahits").lines().map { it.substringAfter("/3-4-0-0/").let { q -> if ("backup" in it) "backup $q" else q } }
        // distinct drops repeated tries, leaving the order: 720p, its direct link, the backup
        // 720p, then 480p and 360p.
        assertEquals(listOf("720p.mp4", "720p-direct.mp4", "backup 720p.mp4", "480p.mp4", "360p.mp4"), tried.distinct())
        // An empty match ends the failures, so Retry can start playback.
        site.control("failmedia?match=")
        assertTrue(clickText(view, "Повторить"))
        waitFor("playing", { player().isPlaying }) { it }
    }

    @Test
    fun theControlsLockAndUnlockByHoldingAndPictureInPictureStarts() {
        openFromSearch("Ночной", "Ночной экспресс")
        waitFor("play", { clickText(view, "Смотреть") }) { it }
        waitFor("player", { clickText(view, "Заблокировать") }) { it }
        // While the player is locked, only the unlock hint shows and the quality label is hidden.
        waitFor("locked", { screenTexts(view) }) { "Удерживайте, чтобы разблокировать" in it && "720p" !in it }
        // The press is held for 2300 ms of real time before it is released.
        hold(view, "Удерживайте, чтобы разблокировать", 2300)
        waitFor("unlocked", { screenTexts(view) }) { "720p" in it }
        assertTrue(clickText(view, "Картинка в картинке"))
        waitFor("picture-in-picture", { activity.isInPictureInPictureMode }) { it }
    }

    @Test
    fun theStreamGoesToAnExternalPlayerWhenOneIsChosen() {
        // The setting is stored before the title opens, so the play button must send an
        // ACTION_VIEW intent carrying the 720p stream.
        RezkaService.putSetting("selected_player", "external")
        openFromSearch("Ночной", "Ночной экспресс")
        waitFor("play", { clickText(view, "Смотреть") }) { it }
        val intent = waitFor("external player", { shadowOf(activity).nextStartedActivity }) { it != null }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.endsWith("/3-4-0-0/720p.mp4"))
    }

    @Test
    fun resumeNeedsTheSameEpisodeAwayFromItsEndAndTheEpisodeIndexCountsEarlierSeasons() {
        openFromSearch("Участок", "Участок у реки")
        val detail = (viewModel.detailState.value as DetailState.Success).detail
        // A catalogue item for the same series, built by hand for startPlaybackStreams.
        val item = com.example.data.RezkaItem("41", "Участок у реки", "", "", "", "${site.baseUrl}/series/drama/41-u.html", com.example.data.RezkaType.SERIES)
        // Calls startPlaybackStreams directly for one episode, with fresh state holders, and
        // returns the start position it wrote. The start holder begins at -1, so a -1 result means
        // nothing was written. The stream list must not be empty.
        fun startAt(season: Int, episode: String): Long {
            val start = mutableStateOf(-1L)
            val streams = mutableStateOf<List<StreamUrl>?>(null)
            runBlocking {
                startPlaybackStreams(
                    detail, item, episode, viewModel, season, null, activity, true, detail.translators.first(), false, "", "", true, activity,
                    mutableStateOf(detail.seasons), mutableStateOf(true), mutableStateOf(emptyList()), mutableStateOf(""), mutableStateOf(""),
                    mutableStateOf(0L), mutableStateOf(true), mutableStateOf("auto"), mutableStateOf("internal"), start, mutableIntStateOf(0),
                    streams, mutableStateOf(true)
                )
            }
            assertTrue(streams.value!!.isNotEmpty())
            return start.value
        }
        saveEpisode(2, 3, 30_000)
        // The same episode, saved at 30 s, resumes there.
        assertEquals(30_000L, startAt(2, "3"))
        // Another episode of the same season starts from 0.
        assertEquals(0L, startAt(2, "4"))
        // Saved at 56 000 ms of the 60 000 ms stored for it, the episode starts over at 0.
        saveEpisode(2, 3, 56_000)
        assertEquals(0L, startAt(2, "3"))
        // Season 1 has nine episodes: episode 3 of season 2 is the 12th of 19.
        val entry = waitFor("saved", { history("41").singleOrNull { it.season == 2 && it.episode == "3" } }) { it?.progressMs == 0L }!!
        assertEquals(12 to 19, entry.episodeIndex to entry.totalEpisodes)
    }

    @Test
    fun progressSavesAreStoredInTheOrderTheyWereMade() {
        // Ten rounds of 30 quick saves for item 99, each marked "<round>-<n>" in the voice-over
        // name. All of them share one row, and each round's wait needs that row to end on the 30th
        // save, so a save that lands after a later one fails the test.
        for (round in 1..10) {
            (1..30).forEach { viewModel.saveWatchProgress("99", "Фильм", "", "", "", "1", "$round-$it", 0, "", it * 1000L, 6_000_000, 1, 1, 1) }
            waitFor("the last save", { history("99").singleOrNull()?.translatorName }) { it == "$round-30" }
        }
    }
}

/**
 * Depth-first search of the view tree. It returns the view itself when it is a PlayerView,
 * otherwise the first one found among the children in order, or null.
 */
internal fun findPlayerView(v: View): PlayerView? {
    if (v is PlayerView) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) findPlayerView(v.getChildAt(i))?.let { return it }
    return null
}

/** Presses on the node under [view] whose texts hold [text] and keeps the finger down for [ms] real milliseconds. */
private fun hold(view: View, text: String, ms: Long) {
    // Lays out the Compose root under view and searches its unmerged semantics tree depth-first
    // for a node whose texts include exactly text.
    val root = layOut(view)
    fun find(node: SemanticsNode): SemanticsNode? =
        node.takeIf { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            ?: node.children.firstNotNullOfOrNull(::find)
    // The !! fails the test when no node has the text. The press lands on the centre of that
    // node's bounds, in root coordinates.
    val center = find(root.semanticsOwner.unmergedRootSemanticsNode)!!.boundsInRoot.center
    val target = (root as View)
    val downTime = SystemClock.uptimeMillis()
    // The up event below reuses downTime, so the down and up events form one gesture.
    target.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, center.x, center.y, 0))
    // For ms of wall time, each step advances the main looper by 16 ms and sleeps 16 ms, so the
    // shadow clock and real time move together while the finger stays down.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(16)
    }
    target.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, center.x, center.y, 0))
}

/**
 * An H.264 decoder that passes samples through, registered with Robolectric's codec shadows: the
 * host has no video decoders (media3's Robolectric test utilities, which do this, are not served here).
 */
fun registerVideoDecoder() {
    // This one name ties the codec-list entry to the decoder registered below.
    val name = "test.avc.decoder"
    // Capabilities for a decoding AVC codec up to 1920×1080, High profile at level 5.1, with
    // flexible YUV 4:2:0 output.
    val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)).setIsEncoder(false)
        .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
        }))
        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build())
    // The two 200 000 values are the codec's input and output buffer sizes, in bytes.
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(200_000, 200_000) { input, output -> output.put(input) })
}
