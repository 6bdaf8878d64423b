package com.example.data

/** How SafeDns resolves the site's hosts; [title] names the mode in settings and test results. */
enum class DnsPreference(val title: String) {
    AUTO("Авто"),
    SYSTEM("Системный DNS"),
    LEGACY_SAFE("Классический DoH"),
    CUSTOM("Свой DNS")
}
