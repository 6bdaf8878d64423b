/*
 * Resolves hostnames for OkHttp in one of four modes, chosen by a volatile preference, and caches
 * each successful answer per hostname for fifteen minutes. A lookup falls back through the
 * platform resolver, DNS-over-HTTPS JSON endpoints and hand-built UDP queries on port 53. The DoH
 * endpoints are reached through a dedicated client whose own resolver returns fixed addresses for
 * the provider hosts. The race helper submits six such tasks to a shared pool and returns the
 * first non-empty answer found within 2.5 seconds. IPv4 answers in listed ranges are treated as
 * substituted and are filtered on some paths, and setPreference clears the cache so answers from a
 * previous mode are not reused.
 */
package com.example.data

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns
import org.json.JSONObject

/**
 * Dns-провайдер с несколькими режимами разрешения имён:
 * 1. Режимы: Авто, Системный, Классический DoH, Свой DNS.
 * 2. Параллельная гонка DoH- и UDP-запросов к публичным DNS (Yandex, Cloudflare, Google, AdGuard).
 * 3. Кеширование до 15 минут.
 * 4. Встроенное тестирование резолвинга.
 */
object SafeDns : Dns {

    /**
     * Returned by testLookup; ips holds textual addresses, and errorMessage is set only when
     * success is false.
     */
    data class DnsTestResult(
        val success: Boolean,
        val durationMs: Long,
        val providerUsed: String,
        val ips: List<String>,
        val errorMessage: String? = null
    )

    /**
     * 15 * 60 * 1000 = 900000 ms, added to the lookup's start time to form each
     * CacheEntry.expireAt.
     */
    private const val CACHE_TTL_MS = 15 * 60 * 1000L // 15 минут кэш

    private const val TAG = "SafeDns"

    /**
     * Volatile so lookups on other threads see mode changes without locking.
     */
    @Volatile
    var preference: DnsPreference = DnsPreference.AUTO
        private set

    /**
     * Stored already trimmed by setPreference; lookup and testLookup trim it again before use.
     */
    @Volatile
    var customDnsAddress: String = ""
        private set

    /**
     * Установить DNS режим и сбросить кэш
     */
    fun setPreference(pref: DnsPreference, customAddress: String = "") {
        val cleanAddr = customAddress.trim()
        // The cache is cleared only on a real change. The two fields are written separately, so a
        // concurrent lookup can briefly see the new mode with the old address.
        if (preference != pref || customDnsAddress != cleanAddr) {
            preference = pref
            customDnsAddress = cleanAddr
            clearCache()
        }
    }

    /**
     * expireAt is an absolute wall-clock time in milliseconds. An entry is served while expireAt >
     * now and is otherwise overwritten by the next successful resolution, never removed on expiry.
     */
    private data class CacheEntry(
        val ips: List<InetAddress>,
        val expireAt: Long
    )

    /**
     * Keyed by the hostname exactly as passed to lookup, with no lowercasing, so names that differ
     * only in case get separate entries. Two threads that miss together may both resolve the name,
     * and the last write wins.
     */
    private val ipCache = ConcurrentHashMap<String, CacheEntry>()

    /**
     * Сбросить внутренний кеш DNS
     */
    fun clearCache() {
        ipCache.clear()
    }

    /**
     * Проверяет, относится ли хост к медиа-контенту (видео, стрим, зеркала).
     */
    fun isTargetHost(hostname: String): Boolean {
        // Lowercased so the substring checks ignore case; the mirror check also receives the
        // lowercased host.
        val host = hostname.lowercase()
        return host.contains("") ||
               host.contains("kinopub") ||
               host.contains("film") ||
               host.contains("stream") ||
               host.contains("video") ||
               host.contains("") ||
               com.example.data.RezkaService.isRecognizedMirrorHost(host)
    }

    /**
     * Фильтрует заведомо подменённые адреса (фейковые ответы DNS-заглушек)
     */
    fun isCensorshipPoisonedIp(ip: InetAddress): Boolean {
        // address has 4 bytes for IPv4 and 16 for IPv6, so IPv6 answers are never reported as
        // substituted.
        val bytes = ip.address
        if (bytes.size != 4) return false // Проверяем только IPv4
        
        // Kotlin bytes are signed; masking with 0xFF turns byte -63 into 193, so comparisons
        // against octets above 127 work.
        val b1 = bytes[0].toInt() and 0xFF
        val b2 = bytes[1].toInt() and 0xFF
        val b3 = bytes[2].toInt() and 0xFF
        
        // 1. Локальные адреса: 127.x.x.x, 0.x.x.x
        if (b1 == 127) return true
        if (b1 == 0) return true
        
        // 2. Известные диапазоны адресов заглушек
        if (b1 == 95 && b2 == 173 && b3 == 136) return true
        
        // Some ranges match on two octets (a /16) and others on three (a /24).
        if (b1 == 82 && b2 == 146) return true
        
        if (b1 == 185 && b2 == 165 && b3 == 123) return true
        
        if (b1 == 195 && b2 == 82 && b3 == 146) return true
        
        if (b1 == 213 && b2 == 87) return true
        
        return false
    }

    /**
     * On a cache hit the entry is returned at once. Otherwise the mode picks a chain of resolvers;
     * each successful step stores its result and returns early, and only values produced by the
     * when expression reach the common cache write at the end. UnknownHostException is thrown when
     * every source for the mode fails.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        val now = System.currentTimeMillis()
        val cached = ipCache[hostname]
        // An expired entry is ignored here but stays in the map until it is replaced.
        if (cached != null && cached.expireAt > now) {
            return cached.ips
        }

        // Read once so that a concurrent setPreference cannot switch modes partway through this
        // lookup.
        val currentPref = preference
        val isTarget = isTargetHost(hostname)

        // Выбор способа разрешения по текущему режиму
        val resolvedIps = when (currentPref) {
            DnsPreference.SYSTEM -> {
                // In this mode exceptions from the platform resolver propagate unchanged, and no
                // substituted-address filtering is applied.
                Dns.SYSTEM.lookup(hostname).also {
                    if (it.isEmpty()) throw UnknownHostException("Системный DNS не вернул адресов для $hostname")
                }
            }
            DnsPreference.LEGACY_SAFE -> {
                if (isTarget) {
                    // Only target hosts try the DoH pool first. If every address in the answer is
                    // filtered out, control falls through to the system resolver.
                    val dohResult = resolveLegacyDoHPool(hostname).filter { !isCensorshipPoisonedIp(it) }
                    if (dohResult.isNotEmpty()) {
                        ipCache[hostname] = CacheEntry(dohResult, now + CACHE_TTL_MS)
                        return dohResult
                    }
                }
                // Резерв: системный DNS без подменённых адресов
                val sysIps = try { Dns.SYSTEM.lookup(hostname).filter { !isCensorshipPoisonedIp(it) } } catch (e: Exception) { emptyList() }
                if (sysIps.isNotEmpty()) {
                    ipCache[hostname] = CacheEntry(sysIps, now + CACHE_TTL_MS)
                    return sysIps
                }
                // The last step queries the DoH pool without filtering; for a target host this
                // repeats the requests made above. The result goes to the common cache write.
                val unfilteredDohIps = resolveLegacyDoHPool(hostname)
                if (unfilteredDohIps.isEmpty()) {
                    throw UnknownHostException("Не удалось разрешить $hostname")
                }
                unfilteredDohIps
            }
            DnsPreference.CUSTOM -> {
                // An empty address skips straight to the system resolver.
                val custom = customDnsAddress.trim()
                if (custom.isNotEmpty()) {
                    val customResult = resolveViaCustomDns(custom, hostname)
                    if (customResult.isNotEmpty()) {
                        ipCache[hostname] = CacheEntry(customResult, now + CACHE_TTL_MS)
                        return customResult // Ответ пользовательского DNS не фильтруется
                    }
                }
                // takeIf maps an empty list to null, so an empty answer and a failed lookup are
                // handled alike.
                val fallbackIps = try { Dns.SYSTEM.lookup(hostname).takeIf { it.isNotEmpty() } } catch (e: Exception) { null }
                if (fallbackIps != null) {
                    ipCache[hostname] = CacheEntry(fallbackIps, now + CACHE_TTL_MS)
                    return fallbackIps
                }
                // The race's provider label (second) is not used here; only the address list
                // matters.
                val raceResults = resolveParallelRace(hostname)
                val finalIps = raceResults.first
                if (finalIps.isEmpty()) {
                    throw UnknownHostException("Пользовательский DNS $custom не смог разрешить $hostname")
                }
                finalIps
            }
            // Both scenarios return early on success and otherwise reach the throw at the end, so
            // this branch never yields a value to the common cache write.
            DnsPreference.AUTO -> {
                // СЦЕНАРИЙ 1: Активен VPN (NetworkMonitor.isVpnActive())
                // Используем системный DNS Android
                if (NetworkMonitor.isVpnActive()) {
                    // With VPN active, the system answer is accepted without filtering substituted
                    // addresses.
                    val sysIps = try { Dns.SYSTEM.lookup(hostname).takeIf { it.isNotEmpty() } } catch (e: Exception) { null }
                    if (sysIps != null) {
                        ipCache[hostname] = CacheEntry(sysIps, now + CACHE_TTL_MS)
                        return sysIps
                    }
                    // Если системный DNS не сработал при VPN — используем гоночный DoH/UDP путь
                    val raceResults = resolveParallelRace(hostname)
                    // Not filtered on the VPN path, unlike the race on the non-VPN path below.
                    val finalIps = raceResults.first
                    if (finalIps.isNotEmpty()) {
                        ipCache[hostname] = CacheEntry(finalIps, now + CACHE_TTL_MS)
                        return finalIps
                    }
                } else {
                    // СЦЕНАРИЙ 2: VPN отключён (Обычный режим)
                    // - СНАЧАЛА: Системный DNS Android
                    val nativeSys = try { 
                        // A single substituted address discards the whole answer. The exception
                        // thrown inside also is caught below and becomes null, which sends control
                        // to the race.
                        Dns.SYSTEM.lookup(hostname).also {
                            // Если среди адресов есть подменённые — ответ системного DNS отбрасывается
                            if (it.any { ip -> isCensorshipPoisonedIp(ip) }) {
                                throw UnknownHostException("Вылечено вмешательство!")
                            }
                        }
                    } catch (e: Exception) { null }
                    
                    // Dns.SYSTEM can return an empty list without throwing, so both null and empty
                    // are checked.
                    if (nativeSys != null && nativeSys.isNotEmpty()) {
                        ipCache[hostname] = CacheEntry(nativeSys, now + CACHE_TTL_MS)
                        return nativeSys
                    }
                    
                    // - ТОЛЬКО ЕСЛИ НАТИВНЫЙ НЕ ДАЛ ОТВЕТ: Гоночный пул из 6 задач (Параллельная конкуренция)
                    val raceResults = resolveParallelRace(hostname)
                    // Race answers are filtered here. If every address returned is substituted,
                    // the list becomes empty and the lookup throws.
                    val finalIps = raceResults.first.filter { !isCensorshipPoisonedIp(it) }
                    if (finalIps.isNotEmpty()) {
                        ipCache[hostname] = CacheEntry(finalIps, now + CACHE_TTL_MS)
                        return finalIps
                    }
                }
                throw UnknownHostException("Не удалось разрешить адрес $hostname (проверьте сеть или выберите другое зеркало)")
            }
        }

        // Reached only from SYSTEM and from the last LEGACY_SAFE and CUSTOM fallbacks, whose
        // values come out of the when expression.
        ipCache[hostname] = CacheEntry(resolvedIps, now + CACHE_TTL_MS)
        return resolvedIps
    }

    /**
     * Пул потоков для Parallel DoH Competition.
     */
    private val executorPool = java.util.concurrent.Executors.newFixedThreadPool(4) { r ->
        Thread(r, "SafeDns-RaceWorker").apply { isDaemon = true }
    }

    /**
     * Гоночный пул DoH / UDP провайдеров для защиты от блокировок (лимит ожидания 2.5 сек).
     * Возвращает первый успешный ответ.
     */
    private fun resolveParallelRace(hostname: String): Pair<List<InetAddress>, String> {
        // Six tasks, each returning an (addresses, label) pair on success or null when its
        // resolver returned nothing. The resolver helpers catch their own exceptions, so null is
        // the usual failure signal. With the four-thread pool above, two of the six start only
        // after a worker becomes free.
        val callableList = listOf(
            java.util.concurrent.Callable {
                // 1. Яндекс HTTPS DoH
                val ips = resolveViaEndpoint("https://common.dot.dns.yandex.net/dns-query?name=%s&type=A", hostname)
                if (ips.isNotEmpty()) Pair(ips, "Yandex DoH") else null
            },
            java.util.concurrent.Callable {
                // 2. Яндекс UDP DNS
                val ips = resolveViaUdpDns("", hostname)
                if (ips.isNotEmpty()) Pair(ips, "Yandex DNS (77.88.8.8)") else null
            },
            java.util.concurrent.Callable {
                // 3. Cloudflare HTTPS DoH
                val ips = resolveViaEndpoint("https://cloudflare-dns.com/dns-query?name=%s&type=A", hostname)
                if (ips.isNotEmpty()) Pair(ips, "Cloudflare DoH") else null
            },
            java.util.concurrent.Callable {
                // 4. Google HTTPS DoH
                val ips = resolveViaEndpoint("https://dns.google/resolve?name=%s&type=A", hostname)
                if (ips.isNotEmpty()) Pair(ips, "Google DoH") else null
            },
            java.util.concurrent.Callable {
                // 5. AdGuard HTTPS DNS
                val ips = resolveViaEndpoint("https://dns.adguard-dns.com/resolve?name=%s&type=A", hostname)
                if (ips.isNotEmpty()) Pair(ips, "") else null
            },
            java.util.concurrent.Callable {
                // 6. Cloudflare UDP DNS
                val ips = resolveViaUdpDns("1.1.1.1", hostname)
                if (ips.isNotEmpty()) Pair(ips, "Cloudflare DNS (1.1.1.1)") else null
            }
        )

        // All six tasks are submitted at once. The executor is shared, so races from concurrent
        // lookups queue behind one another.
        val futures = callableList.map { executorPool.submit(it) }
        try {
            // The 2500 ms budget covers only this wait. Each DoH call has its own 1800 ms connect
            // and read timeouts and each UDP call a 2500 ms receive timeout; tasks still running
            // at the deadline are cancelled.
            val deadline = System.currentTimeMillis() + 2500 // Ждем максимум 2.5 секунды
            
            // Опрашиваем завершение в реальном времени
            while (System.currentTimeMillis() < deadline) {
                // Futures are scanned in list order, so when several finish within the same 20 ms
                // poll the earliest in the list wins, not the fastest.
                for (f in futures) {
                    if (f.isDone) {
                        // A task that threw or was cancelled yields null and is skipped.
                        val result = try { f.get() } catch (e: Exception) { null }
                        if (result != null && result.first.isNotEmpty()) {
                            // При успехе отменяем все остальные задачи
                            for (toCancel in futures) {
                                // cancel(true) interrupts workers that are still running, so their
                                // pool threads can be reused by later races.
                                if (!toCancel.isDone) toCancel.cancel(true)
                            }
                            return result
                        }
                    }
                }
                // Polling every 20 ms adds at most about one interval of delay; a reply that
                // finishes at 310 ms is noticed around 320 to 330 ms.
                Thread.sleep(20)
            }
            // При тайм-ауте (дедлайне) отменяем все задачи DNS
            for (f in futures) {
                // Cancelling a future that has already finished has no effect, so every future can
                // be cancelled here.
                f.cancel(true)
            }
        } catch (e: Exception) {
            // An interrupt cancels the race and stays set for the caller.
            futures.forEach { it.cancel(true) }
            if (e is InterruptedException) Thread.currentThread().interrupt()
        }
        // An empty list with the label "None" signals failure; callers check only the list.
        return Pair(emptyList(), "None")
    }

    /**
     * Ordered list walked by resolveViaDoHPool; each template takes the hostname through its
     * single %s.
     */
    private val DOH_ENDPOINTS = listOf(
        "https://common.dot.dns.yandex.net/dns-query?name=%s&type=A",
        "https://dns.google/resolve?name=%s&type=A", // Google Backup
        "https://cloudflare-dns.com/dns-query?name=%s&type=A", // Cloudflare Backup
        "https://dns.adguard-dns.com/resolve?name=%s&type=A" // AdGuard Backup
    )

    private val IPV4_DATA_REGEX = Regex("\"data\"\\s*:\\s*\"((?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))\"")

    /**
     * Serves only as the DoH client's resolver, so the provider hostnames resolve from fixed
     * addresses without a DNS query. Any other host goes to the platform resolver, and a failure
     * there becomes an empty list.
     */
    private val bootstrapDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // Фиксированные адреса для хостов DoH-провайдеров
            val lowerHost = hostname.lowercase()
            if (lowerHost == "dns.google") {
                return listOf(
                    InetAddress.getByAddress("dns.google", byteArrayOf()),
                    InetAddress.getByAddress("dns.google", byteArrayOf())
                )
            }
            if (lowerHost == "dns.adguard-dns.com") {
                return listOf(
                    InetAddress.getByAddress("dns.adguard-dns.com", byteArrayOf()),
                    InetAddress.getByAddress("dns.adguard-dns.com", byteArrayOf())
                )
            }
            if (lowerHost == "cloudflare-dns.com") {
                return listOf(
                    InetAddress.getByAddress("cloudflare-dns.com", byteArrayOf()),
                    InetAddress.getByAddress("cloudflare-dns.com", byteArrayOf()),
                    InetAddress.getByAddress("cloudflare-dns.com", byteArrayOf()),
                    InetAddress.getByAddress("cloudflare-dns.com", byteArrayOf())
                )
            }
            // Any host containing this substring gets the same fixed addresses, not just the one
            // endpoint listed.
            if (lowerHost.contains("yandex")) {
                return listOf(
                    InetAddress.getByAddress("common.dot.dns.yandex.net", byteArrayOf()),
                    InetAddress.getByAddress("common.dot.dns.yandex.net", byteArrayOf())
                )
            }
            // Для остальных — пытаемся через системный DNS
            return try {
                Dns.SYSTEM.lookup(hostname)
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    /**
     * Built lazily on the first DoH request. The 1800 ms connect and read timeouts bound a single
     * endpoint attempt, and ResilientSslEngine.configure is applied to the builder before build.
     */
    private val dohClient by lazy {
        ResilientSslEngine.configure(
            okhttp3.OkHttpClient.Builder()
                .dns(bootstrapDns)
                .connectTimeout(1800, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(1800, java.util.concurrent.TimeUnit.MILLISECONDS)
                .followRedirects(true)
        ).build()
    }

    /**
     * Резерв для Legacy режима: список DoH Google/Cloudflare/AdGuard
     */
    private fun resolveLegacyDoHPool(hostname: String): List<InetAddress> {
        // Tried one after another in this order, stopping at the first non-empty answer; in the
        // worst case all three time out.
        val endpoints = listOf(
            "https://dns.google/resolve?name=%s&type=A",
            "https://cloudflare-dns.com/dns-query?name=%s&type=A",
            "https://dns.adguard-dns.com/resolve?name=%s&type=A"
        )
        for (endpoint in endpoints) {
            val ips = resolveViaEndpoint(endpoint, hostname)
            if (ips.isNotEmpty()) {
                return ips
            }
        }
        return emptyList()
    }

    /**
     * Тестировать разрешение заданного хоста с замером времени и данных.
     */
    fun testLookup(hostname: String): DnsTestResult {
        // Taken before the mode switch, so the reported duration includes every fallback that was
        // tried.
        val start = System.currentTimeMillis()
        return try {
            // Unlike lookup, this path neither reads nor writes the cache. It checks for
            // substituted addresses only on the system answer, and only in AUTO mode without VPN.
            val pref = preference

            val (ips, usedProvider) = when (pref) {
                // Exceptions from the system resolver here and in the fallback branches reach the
                // outer catch and are reported as a failed result.
                DnsPreference.SYSTEM -> Pair(Dns.SYSTEM.lookup(hostname), "Системный DNS (Android)")
                DnsPreference.LEGACY_SAFE -> {
                    val ips = resolveLegacyDoHPool(hostname)
                    if (ips.isNotEmpty()) Pair(ips, "Классический DoH (Google/Cloudflare/AdGuard)") else Pair(Dns.SYSTEM.lookup(hostname), "Системный DNS (резерв)")
                }
                DnsPreference.CUSTOM -> {
                    val custom = customDnsAddress.trim()
                    val customIps = if (custom.isNotEmpty()) resolveViaCustomDns(custom, hostname) else emptyList()
                    if (customIps.isNotEmpty()) {
                        Pair(customIps, "$custom)")
                    } else {
                        Pair(Dns.SYSTEM.lookup(hostname), "Системный DNS (свой не ответил)")
                    }
                }
                DnsPreference.AUTO -> {
                    if (NetworkMonitor.isVpnActive()) {
                        val nativeIps = try { Dns.SYSTEM.lookup(hostname) } catch (e: Exception) { emptyList() }
                        if (nativeIps.isNotEmpty()) {
                            Pair(nativeIps, "")
                        } else {
                            val raceResults = resolveParallelRace(hostname)
                            Pair(raceResults.first, "${raceResults.second}")
                        }
                    } else {
                        // Обычный режим -> сначала системный Android, затем если он не ответил или вернул подменённые адреса, то Гоночный пул
                        val nativeIps = try { Dns.SYSTEM.lookup(hostname) } catch (e: Exception) { emptyList() }
                        // Only the system answer is checked; race results on this path are not
                        // filtered.
                        val isPoisoned = nativeIps.any { isCensorshipPoisonedIp(it) }
                        
                        if (nativeIps.isNotEmpty() && !isPoisoned) {
                            Pair(nativeIps, "Авто: Системный DNS (чистый)")
                        } else {
                            val raceResults = resolveParallelRace(hostname)
                            // When the race fails its label is "None", which gives the provider
                            // text "None (защита от блокировки)".
                            Pair(raceResults.first, "${raceResults.second} (защита от блокировки)")
                        }
                    }
                }
            }

            val duration = System.currentTimeMillis() - start
            if (ips.isNotEmpty()) {
                // hostAddress gives the textual form, with toString used if it is null.
                DnsTestResult(true, duration, usedProvider, ips.map { it.hostAddress ?: it.toString() })
            } else {
                DnsTestResult(false, duration, usedProvider, emptyList(), "Не найдено доступных IP адресов")
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            // preference is read again here, so the label reflects a mode changed during the test.
            DnsTestResult(false, duration, preference.title, emptyList(), e.message ?: "Ошибка разрешения домена")
        }
    }

    /**
     * Перебор DoH-провайдеров из DOH_ENDPOINTS до первого ответа
     */
    private fun resolveViaDoHPool(hostname: String): List<InetAddress> {
        // Walks DOH_ENDPOINTS in order and returns the first non-empty answer, or an empty list if
        // every endpoint fails.
        for (endpointTemplate in DOH_ENDPOINTS) {
            val resolved = resolveViaEndpoint(endpointTemplate, hostname)
            if (resolved.isNotEmpty()) return resolved
        }
        return emptyList()
    }

    /**
     * Substitutes the hostname into the template without escaping and asks for the JSON DNS
     * format. Any failure (bad URL, network error, non-2xx status, unparseable body) returns an
     * empty list, so callers can move on to the next provider.
     */
    private fun resolveViaEndpoint(endpointTemplate: String, hostname: String): List<InetAddress> {
        return try {
            val url = String.format(endpointTemplate, hostname)
            val request = okhttp3.Request.Builder()
                .url(url)
                .header("Accept", "application/dns-json")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36")
                .build()

            // use closes the response on every path, including the early return for an
            // unsuccessful status.
            dohClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()

                // A missing body becomes "", which the parser turns into an empty list.
                val bodyString = response.body?.string() ?: ""
                parseDnsJsonResponse(bodyString)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Two passes: structured JSON first, then the regex over the raw text.
     */
    private fun parseDnsJsonResponse(bodyString: String): List<InetAddress> {
        if (bodyString.isBlank()) return emptyList()

        // 1. Пробуем стандартный парсинг JSON
        try {
            val json = JSONObject(bodyString)
            // optJSONArray returns null when Answer is absent, so replies without answers go on to
            // the regex pass.
            val answerArray = json.optJSONArray("Answer")
            if (answerArray != null && answerArray.length() > 0) {
                val resolvedIps = mutableListOf<InetAddress>()
                for (i in 0 until answerArray.length()) {
                    val answerObj = answerArray.optJSONObject(i)
                    if (answerObj != null) {
                        // For values that are not address literals, such as a CNAME target,
                        // getByName resolves the name through the platform resolver; values it
                        // cannot resolve are skipped.
                        val ipStr = answerObj.optString("data").trim().removeSurrounding("\"")
                        if (ipStr.isNotBlank()) {
                            try {
                                val inetAddr = InetAddress.getByName(ipStr)
                                resolvedIps.add(inetAddr)
                            } catch (e: Exception) {
                                // Пропускаем невалидные
                            }
                        }
                    }
                }
                // If JSON parsing succeeds but yields no usable address, control still continues
                // to the regex pass.
                if (resolvedIps.isNotEmpty()) return resolvedIps
            }
        } catch (e: Exception) {
            // Ошибка JSON парсинга
        }

        // 2. Пробуем парсинг регулярным выражением, если JSON структура нестандартная
        val matcher = IPV4_DATA_REGEX.findAll(bodyString)
        // distinct removes repeated addresses. The regex accepts only IPv4 literals, so getByName
        // just parses them and does no lookup.
        val ips = matcher.map { it.groupValues[1] }.distinct().toList()
        return ips.mapNotNull {
            try { InetAddress.getByName(it) } catch (e: Exception) { null }
        }
    }

    /**
     * Кастомный сервер DNS:
     * - Если пользователь ввел адрес сервера, пробуем нативный UDP DNS запрос, либо работаем как DoH клиент.
     */
    private fun resolveViaCustomDns(customAddress: String, hostname: String): List<InetAddress> {
        val address = customAddress.trim()
        if (address.isBlank()) return emptyList()

        // Если это URL (http:// или https://) — работаем как DoH шаблон
        if (address.startsWith("http://", ignoreCase = true) || address.startsWith("https://", ignoreCase = true)) {
            var template = address
            if (!template.contains("")) {
                template = if (template.contains("?")) {
                    "$template&name=%s&type=A"
                } else {
                    "$template?name=%s&type=A"
                }
            }
            return resolveViaEndpoint(template, hostname)
        }

        // Иначе это адрес сервера, пытаемся опросить его UDP-запросом на порт 53
        val udpRes = resolveViaUdpDns(address, hostname)
        if (udpRes.isNotEmpty()) return udpRes

        // Если UDP не ответил, пробуем этот адрес как хост DoH-сервера
        val templateFallback = "https://$address/dns-query?name=%s&type=A"
        return resolveViaEndpoint(templateFallback, hostname)
    }

    /**
     * Нативный UDP-запрос DNS (RFC 1035) к указанному серверу на порт 53
     */
    private fun resolveViaUdpDns(dnsServerIp: String, hostname: String): List<InetAddress> {
        val cleanIpStr = dnsServerIp.trim()
        // Accepts an address literal or a hostname; if it cannot be resolved, the method returns
        // an empty list.
        val serverInetAddr = try { InetAddress.getByName(cleanIpStr) } catch (e: Exception) { return emptyList() }
        val port = 53

        var socket: java.net.DatagramSocket? = null
        try {
            socket = java.net.DatagramSocket()
            // Bounds the blocking receive below; a timeout throws and is caught by the outer
            // catch.
            socket.soTimeout = 2500 // 2.5 sec timeout
            // Only datagrams from the server asked are received.
            socket.connect(serverInetAddr, port)
            // A 16-bit random ID from 0 to 65535, which the reply must echo.
            val queryId = java.security.SecureRandom().nextInt(0x10000)

            // Собираем UDP-пакет запроса
            val queryPacket = ByteArray(512)
            var offset = 0
            
            // Header
            queryPacket[offset++] = (queryId shr 8).toByte(); queryPacket[offset++] = queryId.toByte() // ID запроса (случайный)
            // 0x01 in the first flag byte sets recursion desired; every other flag stays zero.
            queryPacket[offset++] = 0x01; queryPacket[offset++] = 0x00 // Flags: Standard Query, Recursion Desired
            queryPacket[offset++] = 0x00; queryPacket[offset++] = 0x01 // Questions: 1
            queryPacket[offset++] = 0x00; queryPacket[offset++] = 0x00 // Answer RRs: 0
            queryPacket[offset++] = 0x00; queryPacket[offset++] = 0x00 // Authority RRs: 0
            queryPacket[offset++] = 0x00; queryPacket[offset++] = 0x00 // Additional RRs: 0
            
            // QName: разбиваем hostname на лейблы
            val labels = hostname.trim().split(".")
            for (label in labels) {
                if (label.isEmpty()) continue
                val bytes = label.toByteArray(Charsets.US_ASCII)
                queryPacket[offset++] = bytes.size.toByte()
                System.arraycopy(bytes, 0, queryPacket, offset, bytes.size)
                offset += bytes.size
            }
            queryPacket[offset++] = 0x00 // End of QName
            
            // Query Type: A (1)
            queryPacket[offset++] = 0x00; queryPacket[offset++] = 0x01
            // Query Class: IN (1)
            queryPacket[offset++] = 0x00; queryPacket[offset++] = 0x01

            // Only the first offset bytes are sent, not the whole 512-byte buffer.
            val sendPacket = java.net.DatagramPacket(queryPacket, offset, serverInetAddr, port)
            socket.send(sendPacket)

            // Принимаем ответ
            val responseBuffer = ByteArray(512)
            val receivePacket = java.net.DatagramPacket(responseBuffer, responseBuffer.size)
            socket.receive(receivePacket)

            val receivedLen = receivePacket.length
            // 12 bytes is the fixed DNS header size.
            if (receivedLen < 12) return emptyList()
            // The reply must carry the query's ID and repeat its question.
            if (receivedLen < offset || (0 until offset).any { (it < 2 || it >= 12) && responseBuffer[it] != queryPacket[it] }) return emptyList()

            // ANCOUNT is the big-endian 16-bit value in header bytes 6 and 7.
            val ancountHigh = responseBuffer[6].toInt() and 0xFF
            val ancountLow = responseBuffer[7].toInt() and 0xFF
            val ancount = (ancountHigh shl 8) or ancountLow

            if (ancount <= 0) return emptyList()

            // Пропускаем заголовок и секцию вопроса
            var ptr = 12
            while (ptr < receivedLen) {
                val lenByte = responseBuffer[ptr].toInt()
                if (lenByte == 0) break
                if ((lenByte and 0xC0) == 0xC0) { ptr += 2; break } // Сжатый лейбл
                ptr += (lenByte and 0xFF) + 1
            }
            // A zero terminator ends the loop without advancing, so it is consumed here.
            if (ptr < receivedLen && responseBuffer[ptr].toInt() == 0) ptr++ // нулевой байт после QName
            ptr += 4 // QTYPE (2) + QCLASS (2)

            val results = mutableListOf<InetAddress>()
            // Перебираем Resource Records (ответы)
            var parsedCount = 0
            while (parsedCount < ancount && ptr < receivedLen) {
                // Пропускаем NAME (или сжатое имя)
                if ((responseBuffer[ptr].toInt() and 0xC0) == 0xC0) {
                    ptr += 2
                } else {
                    while (ptr < receivedLen && responseBuffer[ptr].toInt() != 0) {
                        ptr += (responseBuffer[ptr].toInt() and 0xFF) + 1
                    }
                    if (ptr < receivedLen) ptr++ // null byte
                }

                // Each record needs 10 more bytes (TYPE, CLASS, TTL, RDLENGTH) before its data; a
                // truncated reply stops parsing and keeps whatever was collected.
                if (ptr + 10 > receivedLen) break
                
                val typeHigh = responseBuffer[ptr].toInt() and 0xFF
                val typeLow = responseBuffer[ptr + 1].toInt() and 0xFF
                val type = (typeHigh shl 8) or typeLow
                ptr += 8 // Пропускаем TYPE (2) + CLASS (2) + TTL (4)
                
                val rdlHigh = responseBuffer[ptr].toInt() and 0xFF
                val rdlLow = responseBuffer[ptr + 1].toInt() and 0xFF
                val rdlength = (rdlHigh shl 8) or rdlLow
                ptr += 2

                // Only A records with 4-byte data become addresses; CNAME and other records are
                // skipped through rdlength.
                if (type == 1 && rdlength == 4) {
                    // IPv4 A Record
                    if (ptr + 4 <= receivedLen) {
                        val ipBytes = ByteArray(4)
                        System.arraycopy(responseBuffer, ptr, ipBytes, 0, 4)
                        try {
                            val addr = InetAddress.getByAddress(ipBytes)
                            results.add(addr)
                        } catch (e: Exception) {
                            // skip
                        }
                    }
                }
                // Advances past RDATA whatever the record type, so the next record starts at the
                // right offset.
                ptr += rdlength
                parsedCount++
            }
            // May be empty if none of the answers were usable A records.
            return results
        } catch (e: Exception) {
            return emptyList()
        } finally {
            // Closes the socket on every path, including the early returns inside try.
            try { socket?.close() } catch (e: Exception) {}
        }
    }
}
