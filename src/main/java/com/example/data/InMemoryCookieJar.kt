package com.example.data

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * A simple in-memory CookieJar implementation for OkHttp.
 * Cookies are kept per host and sent back on later requests to the same host,
 * which keeps auth cookies such as anubis tokens and dle_user_id across calls.
 */
class InMemoryCookieJar : CookieJar {
    /**
     * Keyed by the exact request host, so a cookie is only sent back to that host, not to other
     * subdomains. The lists are copy-on-write so loads can iterate while a save is changing them.
     */
    private val cookieStore = ConcurrentHashMap<String, MutableList<Cookie>>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        val storeList = cookieStore.getOrPut(host) {
            CopyOnWriteArrayList()
        }
        
        // An already-expired cookie with the same name still replaces the stored one, and is then
        // filtered out on load.
        synchronized(storeList) {
            for (c in cookies) {
                // Remove conflicting keys with same name to overwrite
                storeList.removeAll { it.name == c.name }
                storeList.add(c)
            }
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val host = url.host
        // OkHttp gives session cookies a far-future expiresAt, so they pass this filter.
        val currentMillis = System.currentTimeMillis()
        val storeList = cookieStore[host] ?: return emptyList()
        
        // Filter out expired cookies, and those whose path or secure flag doesn't fit the url
        return storeList.filter { c ->
            c.expiresAt > currentMillis && c.matches(url)
        }
    }

    fun clear() {
        cookieStore.clear()
    }
    
    // Check if we have auth cookies set for the given host
    fun hasAuthCookie(host: String): Boolean {
        val cookies = cookieStore[host] ?: return false
        val now = System.currentTimeMillis()
        return cookies.any { it.expiresAt > now && (it.name == "dle_user_id" || it.name.contains("anubis")) }
    }
}
