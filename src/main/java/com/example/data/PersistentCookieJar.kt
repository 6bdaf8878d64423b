package com.example.data

import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * A persistent CookieJar backed by SharedPreferences.
 *
 * Key points:
 *  - Cookies are stored and looked up by the host of the URL passed in.
 *  - Cookies are serialised once per saveFromResponse() call (a single bulk write).
 */
class PersistentCookieJar : CookieJar {

    /**
     * Null until attachPrefs; until then cookies live only in memory.
     */
    private var prefs: android.content.SharedPreferences? = null

    // host -> list of cookies
    private val cookieStore = ConcurrentHashMap<String, CopyOnWriteArrayList<Cookie>>()

    fun attachPrefs(preferences: android.content.SharedPreferences) {
        this.prefs = preferences
        // A host loaded here replaces whatever that host already held in memory.
        loadFromPrefs()
    }

    // ------------------------------------------------------------------
    // Persist / restore
    // ------------------------------------------------------------------

    private fun loadFromPrefs() {
        val p = prefs ?: return
        p.all.keys
            .filter { it.startsWith("cookie_host_") }
            .forEach { key ->
                val host = key.removePrefix("cookie_host_")
                val raw  = p.getString(key, null) ?: return@forEach
                val list = CopyOnWriteArrayList<Cookie>()
                raw.split("\n").filter { it.isNotBlank() }.forEach { line ->
                    val parts = line.split("|")
                    // Lines with fewer than four fields are skipped.
                    if (parts.size >= 4) {
                        val name    = parts[0]
                        // A value may hold "|" itself, so domain and expiry are the last two fields.
                        val value   = parts.subList(1, parts.size - 2).joinToString("|")
                        val domain  = parts[parts.size - 2]
                        // An unparseable expiry is treated as one day from now.
                        val expires = parts[parts.size - 1].toLongOrNull()
                            ?: (System.currentTimeMillis() + 86_400_000L)
                        if (expires > System.currentTimeMillis()) {
                            list.add(
                                Cookie.Builder()
                                    .name(name)
                                    .value(value)
                                    .domain(domain)
                                    .expiresAt(expires)
                                    .path("/")
                                    .build()
                            )
                        }
                    }
                }
                if (list.isNotEmpty()) cookieStore[host] = list
            }
    }

    private fun saveToPrefs(host: String) {
        val p = prefs ?: return
        val list = cookieStore[host] ?: return
        val now  = System.currentTimeMillis()
        val raw  = buildString {
            // Expired cookies are left out of the saved text but stay in memory.
            list.filter { it.expiresAt > now }.forEach { c ->
                append(c.name).append("|")
                append(c.value).append("|")
                append(c.domain).append("|")
                append(c.expiresAt).append("\n")
            }
        }
        // apply() writes asynchronously.
        p.edit().putString("cookie_host_$host", raw).apply()
    }

    // ------------------------------------------------------------------
    // CookieJar interface
    // ------------------------------------------------------------------

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        val list = cookieStore.getOrPut(host) { CopyOnWriteArrayList() }
        synchronized(list) {
            cookies.forEach { incoming ->
                list.removeAll { existing -> existing.name == incoming.name }
                list.add(incoming)
            }
        }
        // One single saveToPrefs call for ALL cookies from this response
        saveToPrefs(host)
    }

    /**
     * Returns the non-expired cookies stored for the host of [url] that match it (path, secure).
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now   = System.currentTimeMillis()
        // Exact host match; cookies stored under a parent or sub-domain are not returned.
        return cookieStore[url.host]?.filter { it.expiresAt > now && it.matches(url) } ?: emptyList()
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    fun clear() {
        cookieStore.clear()
        val p = prefs ?: return
        val editor = p.edit()
        // Only keys with the cookie prefix are removed; other preferences are kept.
        p.all.keys.filter { it.startsWith("cookie_host_") }.forEach { editor.remove(it) }
        editor.apply()
    }

    fun hasAuthCookie(host: String): Boolean {
        val list = cookieStore[host] ?: return false
        // Exact host only; expired cookies don't count.
        val now  = System.currentTimeMillis()
        return list.any { it.expiresAt > now && (it.name == "dle_user_id" || it.name.contains("anubis")) }
    }
}
