/*
 * Fetches one page of reviews for a post with an AJAX GET, then turns the JSON's "comments" and
 * "navigation" HTML fragments into a CommentsResult through the RezkaService parsers. Every
 * failure path (an empty extracted id, a non-success status, a blank body or a caught exception)
 * returns an empty list for the requested page with 1, false and 0; cancellation is rethrown
 * instead.
 */
package com.example.data

import android.util.Log

import java.util.concurrent.CancellationException

import okhttp3.Request

import org.json.JSONObject

/**
 * Загрузка списка отзывов: GET `/ajax/get_comments/` с `news_id`, `cstart`.
 *
 * `type`/`comment_id` передаются литеральным `0`.
 */

suspend fun getComments(numericPostId: String, page: Int, refererUrl: String): CommentsResult {

    val id = RezkaService.extractNumericId(numericPostId)

    if (id.isEmpty()) {

        return CommentsResult(emptyList(), page, 1, false, 0)

    }



    // The t value is the current time in milliseconds, so each request URL differs from the last.
    val url = java.lang.StringBuilder()

        .append(RezkaService.currentBaseUrl)

        .append("/ajax/get_comments/")

        .append("?t=").append(System.currentTimeMillis())

        .append("&news_id=").append(id)

        .append("&cstart=").append(page)

        .append("&type=0&comment_id=0&skin=hdrezka")

        .toString()



    // Referer — страница фильма, если передана, иначе базовый URL.

    val safeRef = if (refererUrl.isNotEmpty()) refererUrl else RezkaService.currentBaseUrl

    val req = Request.Builder()

        .url(url)

        .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36")

        .header("Accept", "application/json, text/javascript, */*; q=0.01")

        .header("X-Requested-With", "XMLHttpRequest")

        .header("Referer", safeRef)

        .build()



    return try {

        // use closes the response on every path, including the early returns inside the block.
        RezkaService.client.newCall(req).execute().use { resp ->

            if (!resp.isSuccessful) return CommentsResult(emptyList(), page, 1, false, 0)

            val body = resp.body?.string().orEmpty()

            if (body.isBlank()) return CommentsResult(emptyList(), page, 1, false, 0)



            val json = JSONObject(body)

            val htmlFrag = json.optString("comments", "")

            val navHtml = json.optString("navigation", "")

            val comments = RezkaService.parseCommentsHtml(htmlFrag, RezkaService.currentBaseUrl)

            // The navigation parser gets the requested page and the parsed comment count, and its
            // triple fills the last three result fields in order.
            val nav = RezkaService.parseCommentsNavigation(navHtml, page, comments.size)

            CommentsResult(

                comments,

                page,

                nav.first,

                nav.second,

                nav.third

            )

        }

    } catch (e: Exception) {

        // Rethrowing keeps coroutine cancellation from being turned into an empty result.
        if (e is CancellationException) throw e

        Log.e("RezkaService", "Ошибка загрузки отзывов для $id на стр $page: ${e.message}")

        CommentsResult(emptyList(), page, 1, false, 0)

    }

}
