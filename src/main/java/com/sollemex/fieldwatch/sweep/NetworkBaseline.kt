/*
 * Keeps a user's list of trusted access points and compares Wi-Fi scans against it. `trust` adds a
 * normalized entry and caps the list. `encode` and `decode` turn the list into a note and back,
 * with a marker line and one tab-separated line per entry. `connectedTrustable` builds an entry
 * from the joined access point, `compare` turns scan differences into REVIEW or NOTE findings, and
 * `summary` words the outcome. Addresses go through `address` on every path, so saved and scanned
 * addresses compare as equal lowercase strings.
 */
package com.sollemex.fieldwatch.sweep

/**
 * Compares a Wi-Fi scan against access points the user marked as their own. It only reports differences
 * and never labels a network genuine.
 */
object NetworkBaseline {

    /**
     * One saved access point. `bssid` holds the normalized form from `address`, because `compare`
     * matches it by plain equality.
     */
    data class Trusted(
        val ssid: String,
        val bssid: String,
        val secured: Boolean,
    )

    /**
     * REVIEW is used for joining through an unmarked access point and for an open one using a name
     * saved as encrypted; NOTE is used for other unmarked access points using a saved name.
     */
    enum class Level { REVIEW, NOTE }

    data class Result(val level: Level, val title: String, val evidence: Evidence)

    /** Upper bound on the saved list; when trusting a new one, the oldest entries drop first. */
    const val MAX_TRUSTED = 50

    const val PLATFORM = "Sweep trusted networks"

    /**
     * `decode` searches for a line exactly equal to this; the explanatory text before it is
     * ignored.
     */
    private const val MARK = "#fieldwatch-trusted-networks-v1"

    /**
     * Six lowercase hex pairs joined by colons; `matches` needs the whole string to fit, so input
     * is lowercased first.
     */
    private val MAC_PATTERN = Regex("([0-9a-f]{2}:){5}[0-9a-f]{2}")

    /**
     * Trims and lowercases, then returns null for anything off-pattern or equal to either listed
     * value. For example " AA:BB:CC:DD:EE:FF " gives "aa:bb:cc:dd:ee:ff", while a dash-separated
     * form gives null.
     */
    fun address(raw: String?): String? {
        val value = raw?.trim()?.lowercase()
        return value?.takeIf { MAC_PATTERN.matches(it) && it != "02:00:00:00:00:00" && it != "00:00:00:00:00:00" }
    }

    /**
     * Returns `existing` unchanged when the address is invalid, the cleaned name is empty, or the
     * same name and address pair is already saved. `takeLast` drops from the front, so adding a
     * 51st entry removes the first one.
     */
    fun trust(existing: List<Trusted>, ap: Trusted): List<Trusted> {
        val next = ap.copy(ssid = clean(ap.ssid), bssid = address(ap.bssid) ?: return existing)
        if (next.ssid.isEmpty()) return existing
        if (existing.any { it.ssid == next.ssid && it.bssid == next.bssid }) return existing
        return (existing + next).takeLast(MAX_TRUSTED)
    }

    /**
     * Each entry becomes "ap", name, address and "secured" or "open", separated by tabs. The name
     * is cleaned again so it cannot split fields or lines, and `trimEnd` drops the final newline.
     */
    fun encode(trusted: List<Trusted>): String = buildString {
        append("Wi-Fi access points you marked as your own: name, address and whether it was encrypted.")
        append(" Delete this note, or use Forget trusted access points, to start over.\n")
        append(MARK).append('\n')
        trusted.forEach { ap ->
            append("ap").append('\t').append(clean(ap.ssid)).append('\t')
            append(ap.bssid).append('\t').append(if (ap.secured) "secured" else "open").append('\n')
        }
    }.trimEnd()

    /**
     * Returns null when the marker line is missing, which is not the same as an empty list. Lines
     * with fewer than four fields, a tag other than "ap", a blank name or an invalid address are
     * skipped. Any fourth field other than "secured" reads as open. `take` keeps the first 50, the
     * opposite end from `trust`.
     */
    fun decode(text: String): List<Trusted>? {
        val lines = text.lines()
        val header = lines.indexOf(MARK).takeIf { it >= 0 } ?: return null
        return lines.drop(header + 1).mapNotNull { line ->
            val fields = line.split('\t')
            if (fields.size < 4 || fields[0] != "ap" || fields[1].isBlank() || address(fields[2]) == null) {
                null
            } else Trusted(fields[1], address(fields[2])!!, fields[3] == "secured")
        }.take(MAX_TRUSTED)
    }

    /**
     * Returns an entry only if the joined address is valid, the name is not blank, and that
     * address appears in the scan. The encryption flag comes from the matching scan entry.
     */
    fun connectedTrustable(scan: List<AccessPoint>, ssid: String?, bssid: String?): Trusted? {
        val joined = address(bssid) ?: return null
        if (ssid.isNullOrBlank()) return null
        val match = scan.firstOrNull { address(it.bssid) == joined } ?: return null
        return Trusted(ssid = ssid, bssid = joined, secured = !match.open)
    }

    /**
     * Compare the observed scan to saved trusted access points. Findings are for review, not confirmation:
     * the same router name or a shared address prefix may have ordinary causes.
     */
    fun compare(
        scan: List<AccessPoint>,
        connectedSsid: String?,
        connectedBssid: String?,
        trusted: List<Trusted>,
    ): List<Result> {
        // With nothing saved, there is nothing to compare, so no findings are returned.
        if (trusted.isEmpty()) return emptyList()
        val results = mutableListOf<Result>()
        val trustedAddresses = trusted.map { it.bssid }.toSet()
        val joined = address(connectedBssid)
        // A blank name counts as not joined.
        val name = connectedSsid?.takeUnless { it.isNullOrBlank() }
        val marked = trusted.map { it.ssid }.toSet()
        val scope = "Only access points in range during this scan were compared, against " +
            "${trusted.size} you marked. A match does not show a network is genuine, and a trusted one out " +
            "of range says nothing."

        // Joined to a marked name through an access point that is not marked.
        if (name != null && name in marked && joined != null && joined !in trustedAddresses) {
            results += Result(
                Level.REVIEW,
                "You are on \"$name\" through an access point you have not marked",
                Evidence(
                    "The phone is joined to \"$name\" through $joined, which is not one of " +
                        "the ${trusted.count { it.ssid == name }} you marked for that name.",
                    "Often ordinary: the router's other band, an extender or mesh unit, or a " +
                        "replaced router. It could also be another device using the same name." +
                        weakHint(joined, trusted.filter { it.ssid == name }),
                    scope,
                    "Check it is yours (router label or app). If it is, trust it from here; if " +
                        "you do not know it, leave the network and use mobile data for anything private.",
                ),
            )
        }

        // `different` holds scan entries with this name whose address is valid and not saved under
        // any name. Scan entries with invalid addresses never count.
        marked.forEach { savedName ->
            val savedAddresses = trusted.filter { it.ssid == savedName }
            // Access points in range using the saved name from an address that is not marked.
            val different = scan.filter { ap ->
                ap.ssid == savedName && address(ap.bssid)?.let { it !in trustedAddresses } == true
            }
            // Moves on to the next saved name.
            if (different.isEmpty()) return@forEach

            // An open access point using a name that was marked as encrypted.
            val markedSecured = savedAddresses.any { it.secured }
            val openOne = different.filter { it.open }
            if (markedSecured && openOne.isNotEmpty()) {
                results += Result(
                    Level.REVIEW,
                    "\"$savedName\" is also offered without encryption",
                    Evidence(
                        "${openOne.size} access point(s) in range use the name \"$savedName\" " +
                            "with no encryption, while the one you marked is encrypted.",
                        "Often a guest network or a setting on the same router. It could also " +
                            "be a device offering the name to attract connections." +
                            weakHint(address(openOne.first().bssid), savedAddresses),
                        scope,
                        "Do not join the open one. If you want to be sure, compare the address " +
                            "with the router's label.",
                    ),
                )
            }

            // One note per saved name for the remaining unmarked access points, when not joined to that name.
            val remainder = different.filter { !(it.open && markedSecured) }
            val unjoined = remainder.filter { address(it.bssid) != joined || name != savedName }
            // Whenever this note is raised, `name` differs from `savedName`, so `unjoined` holds
            // every `remainder` entry.
            if (unjoined.isNotEmpty() && name != savedName) {
                results += Result(
                    Level.NOTE,
                    "\"$savedName\" is also seen from an access point you have not marked",
                    Evidence(
                        "${unjoined.size} access point(s) in range use the name \"$savedName\" " +
                            "besides the ones you marked, and the phone is not joined to it now.",
                        "Common: neighbouring buildings with the same default name, a second " +
                            "band, an extender." +
                            weakHint(address(unjoined.first().bssid), savedAddresses),
                        scope,
                        "Nothing needs doing unless you are about to join it; then check which " +
                            "access point you are joining.",
                    ),
                )
            }
        }
        return results
    }

    /**
     * The cases are checked in order, so with no trusted entries the results are ignored.
     */
    fun summary(trusted: List<Trusted>, results: List<Result>): String = when {
        trusted.isEmpty() ->
            "No access points marked as yours yet. Join your own network, run the survey, then trust the one you are on."
        results.isEmpty() ->
            "Compared against ${trusted.size} access point(s) you marked: no differences were observed in this scan. That does not show any network is genuine."
        else ->
            "Compared against ${trusted.size} access point(s) you marked: ${results.size} difference(s) to look at."
    }

    /** A weak, clearly-labelled hint: the first three octets of the address can suggest a common maker without proving origin. */
    private fun weakHint(address: String?, savedAddresses: List<Trusted>): String {
        // The returned sentence starts with a space so it can be appended directly; a null address
        // adds nothing.
        if (address == null) return ""
        // Eight characters cover three octets and their two colons, for example "aa:bb:cc".
        val prefix = address.take(8)
        return if (savedAddresses.any { it.bssid.take(8) == prefix })
            " Its address begins like one you marked, which is common for one maker's equipment and only a weak hint."
        else ""
    }

    /**
     * Turns tab, LF and CR into spaces, then trims and caps the name at 64 characters. This keeps
     * a name to one field on one line in `encode`.
     */
    private fun clean(value: String): String = value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim().take(64)
}
