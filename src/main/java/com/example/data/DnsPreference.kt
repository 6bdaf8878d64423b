package com.example.data

/** How SafeDns resolves the site's hosts. */
enum class DnsPreference { AUTO, SYSTEM, LEGACY_SAFE, CUSTOM }
