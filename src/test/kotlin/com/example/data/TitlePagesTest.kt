/*
 * Checks how RezkaService reads a title page, each voice-over's episodes, paged comments and a
 * person's profile from pages served by a SiteStub. The SiteStub is started once for the class and
 * closed after the last test. Each test first runs init, then points the service at the SiteStub's
 * base URL, and empties seasonEpisodesCache so that no test sees episode lists cached by another.
 * The last test checks the cookie handling of the service's HTTP client against a local
 * HttpServer.
 */
package com.example.data

import com.example.SiteStub
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A title's page, its voice-overs' episodes, its comments and a person's page, from the stand-in site. */
@RunWith(RobolectricTestRunner::class)
class TitlePagesTest {
    companion object {
        private lateinit var site: SiteStub
        @BeforeClass @JvmStatic fun startSite() { site = SiteStub() }
        @AfterClass @JvmStatic fun stopSite() { site.close() }
    }

    @Before
    fun start() {
        // init runs before setMirror, so the mirror is set on a service that is already
        // initialised.
        RezkaService.init(RuntimeEnvironment.getApplication())
        RezkaService.setMirror(site.baseUrl)
        // The cache is cleared under the same lock the test body takes when it edits the cache.
        synchronized(RezkaService.seasonEpisodesCache) { RezkaService.seasonEpisodesCache.clear() }
    }

    /**
     * Turns the seasons into their episode counts, in order. For example, seasons of 9 and 10
     * episodes give [9, 10].
     */
    private fun episodesPerSeason(seasons: List<Season>) = seasons.map { it.episodes.size }

    @Test
    fun aSeriesPageGivesVoiceOversAndEachOnesEpisodes() = runBlocking {
        val detail = RezkaService.getDetail("${site.baseUrl}/series/action/41-uchastok-u-reki.html")
        assertEquals(listOf("41", "Участок у реки", "8.2"), listOf(detail.numericPostId, detail.title, detail.rating))
        // The page names two voice-overs, with ids 2 and 3, and its default seasons hold 9 and 10
        // episodes.
        assertEquals(listOf("2", "3"), detail.translators.map { it.id })
        assertEquals(listOf(9, 10), episodesPerSeason(detail.seasons))
        assertTrue(detail.trailerId != null && detail.isReleased && detail.persons.isNotEmpty())
        // The second voice-over's own page lacks the last episode and is premium.
        val second = detail.translators[1]
        val fromPage = RezkaService.getEpisodesForTranslator("41", second.id, second.url)
        assertEquals(listOf(9, 9), episodesPerSeason(fromPage))
        assertTrue(fromPage.flatMap { it.episodes }.all { it.translatorId == "3" })
        // Entries are keyed as postId_translatorId, so voice-over 3 of post 41 is stored under
        // 41_3.
        assertEquals(true, RezkaService.translatorPremiumCache["41_3"])
        // Without a page the AJAX list answers, and with neither the default list stands in.
        synchronized(RezkaService.seasonEpisodesCache) { RezkaService.seasonEpisodesCache.remove("41_3") }
        // Removing 41_3 first means this call reaches the site instead of returning the list the
        // page fetch just cached.
        assertEquals(listOf(9, 9), episodesPerSeason(RezkaService.getEpisodesForTranslator("41", "3", "")))
        assertEquals(listOf(9, 10), episodesPerSeason(RezkaService.getEpisodesForTranslator("41", "77", "")))
    }

    @Test
    fun commentsPageThroughTheNavigation() = runBlocking {
        // Comment pages start at 1. Post 2's 12 comments come as 5, 5 and 2, and hasMore is false
        // only on the third page.
        val pages = (1..3).map { RezkaService.getComments("2", it) }
        assertEquals(listOf(5, 5, 2), pages.map { it.comments.size })
        assertEquals(listOf(true, true, false), pages.map { it.hasMore })
        assertEquals(listOf(3, 12), listOf(pages[0].totalPages, pages[0].totalCommentsCount))
        // At least one reply is nested two levels deep.
        assertTrue(pages.flatMap { it.comments }.any { it.indent == 2 })
        val single = RezkaService.getComments("41", 1)
        assertEquals(listOf(1, 3), listOf(single.totalPages, single.totalCommentsCount))
        // Post 5 has no comments, so page 1 comes back empty rather than failing.
        assertEquals(0, RezkaService.getComments("5", 1).comments.size)
    }

    @Test
    fun aPersonsPageHasTheirTitlesByCareerSection() = runBlocking {
        val person = getPersonProfile("${site.baseUrl}/person/10-olga-vetrova/")
        assertEquals("Ольга Ветрова", person.name)
        assertEquals(listOf("Актёр" to 13, "Режиссёр" to 2), person.careerSections.map { it.title to it.items.size })
    }

    @Test
    fun theSiteClientSendsACookieOnlyOnItsPathAndASecureOneNotOverHttp() {
        val cookiesSent = mutableMapOf<String, String>()
        // Port 0 lets the system choose a free port, which is read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            cookiesSent[exchange.requestURI.path] = exchange.requestHeaders.getFirst("Cookie").orEmpty()
            if (exchange.requestURI.path == "/login") {
                exchange.responseHeaders.add("Set-Cookie", "session=1; Path=/")
                exchange.responseHeaders.add("Set-Cookie", "zone=2; Path=/account")
                exchange.responseHeaders.add("Set-Cookie", "token=3; Path=/; Secure")
            }
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            // The order matters: /login sets the three cookies, and the next two requests show
            // which of them come back.
            for (path in listOf("/login", "/account/favourites", "/")) {
                RezkaService.client.newCall(okhttp3.Request.Builder().url("http://127.0.0.1:${server.address.port}$path").build()).execute().close()
            }
            // zone is scoped to /account, so only /account/favourites gets it. token is Secure, so
            // neither path gets it over plain http.
            assertEquals("session=1; zone=2", cookiesSent["/account/favourites"])
            assertEquals("session=1", cookiesSent["/"])
        } finally {
            server.stop(0)
        }
    }
}
