/*
 * Maps the app's languages to server tags and picks a terms or privacy page for each language.
 * getDefaultLanguage matches the system language against the tags, and getLanguage turns a stored
 * tag back into an enum value. Each of the three link functions uses an exhaustive when without an
 * else branch, so adding a Language value fails to compile until every link function covers it.
 */
package com.garlenex.fourSecure.register

import com.garlenex.fourSecure.helpers.Helper

/**
 * Languages offered by the registration and service-plan pages; value is the language tag sent to
 * the server (the same tags getLanguage reads back).
 */
enum class Language(val value: String) {
    English("en-GB"),
    French("fr-FR"),
    German("de-DE"),
    Spanish("es-ES"),
    Italian("it-IT"),
    Danish("da-DK"),
    Finnish("fi-FI"),
    Polish("pl-PL"),
    Dutch("nl-NL")
}

fun getDefaultLanguage(): Language {
    val systemLang = Helper.getDefaultLanguage()
    // Substring match in declaration order, so a system value such as "de" selects German through
    // "de-DE", and the first tag containing the value wins.
    for (l in Language.values()) if (l.value.contains(systemLang)) return l
    // Used when no tag contains the system language.
    return Language.English
}

fun getLanguage(data: String): Language {
    // Exact, case-sensitive match: "en-GB", any unknown tag and a lowercase variant such as
    // "de-de" all give English.
    return when (data) {
        "de-DE" -> Language.German
        "fr-FR" -> Language.French
        "it-IT" -> Language.Italian
        "da-DK" -> Language.Danish
        "fi-FI" -> Language.Finnish
        "pl-PL" -> Language.Polish
        "nl-NL" -> Language.Dutch
        "es-ES" -> Language.Spanish
        else -> Language.English
    }
}

fun getBasicTosLink(language: Language): String {
    // German uses the page without a language parameter, while every other language adds its own L
    // value.
    return when (language) {
        Language.English -> "https://alarm-vendor.example/index.php?id=2147&L=1"
        Language.French -> "https://alarm-vendor.example/index.php?id=2147&L=7"
        Language.German -> "https://alarm-vendor.example/index.php?id=2147"
        Language.Spanish -> "https://alarm-vendor.example/index.php?id=2147&L=4"
        Language.Italian -> "https://alarm-vendor.example/index.php?id=2147&L=15"
        Language.Danish -> "https://alarm-vendor.example/index.php?id=2148&L=1"
        Language.Finnish -> "https://alarm-vendor.example/index.php?id=2147&L=12"
        Language.Polish -> "https://alarm-vendor.example/index.php?id=2147&L=3"
        Language.Dutch -> "https://alarm-vendor.example/index.php?id=2147&L=11"
    }
}

fun getPremiumTosLink(language: Language): String {
    // Same layout as getBasicTosLink, but for the premium terms page.
    return when (language) {
        Language.English -> "https://alarm-vendor.example/index.php?id=2153&L=1"
        Language.French -> "https://alarm-vendor.example/index.php?id=2153&L=7"
        Language.German -> "https://alarm-vendor.example/index.php?id=2153"
        Language.Spanish -> "https://alarm-vendor.example/index.php?id=2153&L=4"
        Language.Italian -> "https://alarm-vendor.example/index.php?id=2153&L=15"
        Language.Danish -> "https://alarm-vendor.example/index.php?id=2157&L=1"
        Language.Finnish -> "https://alarm-vendor.example/index.php?id=2153&L=12"
        Language.Polish -> "https://alarm-vendor.example/index.php?id=2153&L=3"
        Language.Dutch -> "https://alarm-vendor.example/index.php?id=2153&L=11"
    }
}

fun getPrivacyLink(language: Language): String {
    // Privacy page for each language, chosen the same way as the terms links.
    return when (language) {
        Language.English -> "https://alarm-vendor.example/index.php?id=2140&L=1"
        Language.French -> "https://alarm-vendor.example/index.php?id=2140&L=7"
        Language.German -> "https://alarm-vendor.example/index.php?id=2140"
        Language.Spanish -> "https://alarm-vendor.example/index.php?id=2140&L=4"
        Language.Italian -> "https://alarm-vendor.example/index.php?id=2140&L=15"
        Language.Danish -> "https://alarm-vendor.example/index.php?id=2146&L=1"
        Language.Finnish -> "https://alarm-vendor.example/index.php?id=2140&L=12"
        Language.Polish -> "https://alarm-vendor.example/index.php?id=2140&L=3"
        Language.Dutch -> "https://alarm-vendor.example/index.php?id=2140&L=11"
    }
}
