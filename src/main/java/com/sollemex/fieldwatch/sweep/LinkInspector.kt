package com.sollemex.fieldwatch.sweep

import java.net.IDN
import java.net.URI

/**
 * Link inspector: plain logic that looks at a link and says, in plain
 * language, what stands out.
 *
 * It is a hint engine, not a verdict: the shape of a link is about the most
 * you can learn before opening it.
 */
object LinkInspector {

    private val TRACKING_EXACT = setOf(
        "fbclid", "gclid", "gbraid", "wbraid", "dclid", "msclkid",
        "yclid", "twclid", "ttclid", "igshid", "mc_cid", "mc_eid",
        "_ga", "_hsenc", "_hsmi", "ref_src", "ref_url",
        "oly_enc_id", "vero_id",
    )

    // Extension -> plain reason. Grouped so one entry can cover a family.
    private val RISKY_FILES: Map<Set<String>, String> = mapOf(
        setOf("apk", "xapk", "apks") to
            "The address ends in an Android install file: installing outside the official store can give an app broad access to the phone.",
        setOf("exe", "msi", "bat", "cmd", "com", "scr", "pif", "ps1", "vbs", "js", "jar", "hta", "sh", "dmg") to
            "The address ends in a program or script file, which runs code on a computer if opened.",
        setOf("zip", "rar", "7z", "tar", "gz", "iso") to
            "The address ends in an archive file: what is inside is not visible from the address.",
        setOf("doc", "docm", "xls", "xlsm", "ppt", "pptm") to
            "The address ends in an office document, which can carry macros.",
        setOf("pdf") to
            "The address ends in a PDF; it is a document, but PDF readers have had flaws that opened files could use.",
    )

    private val SHORTENERS = setOf(
        "bit.ly", "tinyurl.com", "t.co", "goo.gl", "ow.ly", "is.gd",
        "buff.ly", "rebrand.ly", "cutt.ly", "shorturl.at", "tiny.cc",
        "rb.gy", "t.ly", "s.id",
    )

    // Services that capture visitors' network address and device details.
    private val LOGGERS = setOf(
        "grabify.link", "iplogger.org", "iplogger.com", "iplogger.co",
        "iplogger.info", "iplogger.ru", "2no.co", "yip.su",
        "ezstat.ru", "iplis.ru", "02ip.ru", "blasze.tk",
        "whatstheirip.com", "canarytokens.com",
    )

    data class Report(
        val host: String?,
        /** Plain statements about what stands out in the link. */
        val notes: List<String>,
        /** The link exactly as given. */
        val original: String = "",
        /** A cleaned destination when the link carries trackers; null if it did not. */
        val cleaned: String? = null,
    )

    /** Rebuild the link without its tracking parameters, or null when it had none. */
    internal fun clean(text: String): String? {
        // Keep the fragment aside.
        val hash = text.indexOf('#')
        val main = if (hash >= 0) text.substring(0, hash) else text
        val frag = if (hash >= 0) text.substring(hash) else ""

        val q = main.indexOf('?')
        if (q < 0) return null
        val base = main.substring(0, q)
        val params = main.substring(q + 1).split('&')
        val kept = params.filter { p -> p.isNotEmpty() && !isTracking(p.substringBefore('=')) }
        if (kept.size == params.size) return null // nothing stripped
        val newQuery = if (kept.isEmpty()) "" else "?" + kept.joinToString("&")
        return base + newQuery + frag
    }

    private fun isTracking(name: String): Boolean {
        val n = name.lowercase()
        return n.startsWith("utm_") || n in TRACKING_EXACT
    }

    /**
     * The first anything-that-looks-like-a-link in [text], for when someone
     * pastes a whole message. Null when nothing link-shaped is present.
     */
    fun firstLink(text: String): String? {
        val s = text.trim()
        if (s.isEmpty()) return null
        Regex("(?i)\\b(?:[a-z][a-z0-9+.-]*://|www\\.)\\S+").find(s)?.let {
            return it.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '>', '"', '\'')
        }
        // A single bare domain-shaped token counts too.
        if (s.any { it.isWhitespace() }) return null
        if (s.contains('.') && !s.startsWith(".") && !s.endsWith(".")) return s
        return null
    }

    /** @param raw the link exactly as pasted (scheme may be missing). */
    fun inspect(raw: String): Report {
        val input = raw.trim()
        val notes = mutableListOf<String>()
        val withScheme = if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(input)) input else "https://$input"
        val uri = try {
            URI(withScheme.replace(" ", "%20"))
        } catch (e: Exception) {
            return Report(null, listOf("This does not parse as a link."), input)
        }

        val scheme = uri.scheme?.lowercase()
        when (scheme) {
            "https" -> {}
            "http" -> notes.add("Not encrypted (http): anyone on the network can read and change the page.")
            "market", "intent" -> notes.add("Opens an app or an install page rather than a web page.")
            else -> notes.add("Unusual link type \"$scheme\": it opens something other than a web page.")
        }

        val authority = uri.rawAuthority ?: return Report(null, notes + "No site name in this link.", input)
        if ('@' in authority) {
            notes.add("Contains \"@\": the part before it is decoration, the real site is after it.")
        }
        val rawHost = (uri.host ?: authority.substringAfterLast('@').substringBefore(':'))
            .lowercase().trimEnd('.')

        if (rawHost.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}")) || rawHost.startsWith("[")) {
            notes.add("Goes to a bare number address rather than a named site.")
        }

        // Internationalised names wearing a lookalike costume.
        val hasPunycode = rawHost.split('.').any { it.startsWith("xn--") }
        val hasNonAscii = rawHost.any { it.code > 127 }
        if (hasPunycode || hasNonAscii) {
            val unicode = try { IDN.toUnicode(rawHost) } catch (e: Exception) { rawHost }
            val ascii = try { IDN.toASCII(rawHost) } catch (e: Exception) { rawHost }
            notes.add("Uses non-English letters that can imitate another name: shown as \"$unicode\", actually \"$ascii\".")
        }

        val registrable = rawHost.split('.').takeLast(2).joinToString(".")
        if (rawHost in SHORTENERS || registrable in SHORTENERS) {
            notes.add("A link shortener: the real destination is hidden until it is opened.")
        }
        if (rawHost in LOGGERS || registrable in LOGGERS) {
            notes.add("A known visitor-logging service: opening it records your network address and device details for whoever made the link.")
        }

        val dots = rawHost.count { it == '.' }
        if (dots >= 4) {
            notes.add("Many name parts: the real site is the last two (\"$registrable\").")
        }

        if (Regex("(?i)(^|[?&])(lat|lon|gps|geo|location|track|uid|token)=").containsMatchIn(uri.rawQuery ?: "")) {
            notes.add("Carries a tracking or location marker in the address.")
        }

        if (uri.port != -1 && uri.port !in setOf(80, 443)) {
            notes.add("Uses an unusual port (${uri.port}).")
        }

        val path = (uri.rawPath ?: "").lowercase()
        val ext = path.substringAfterLast('/', "").substringAfterLast('.', "")
        RISKY_FILES.entries.firstOrNull { ext in it.key }?.let { notes.add(it.value) }

        if (notes.isEmpty()) notes.add(
            "Nothing unusual in the shape of this link. Any page can still record " +
                "your network address, browser and rough area when opened; it cannot " +
                "get exact location, camera or microphone unless you allow it."
        )

        return Report(rawHost, notes, input, clean(input))
    }
}
