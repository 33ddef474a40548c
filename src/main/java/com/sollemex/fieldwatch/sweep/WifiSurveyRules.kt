/*
 * Turns one Wi-Fi scan into advisory findings, appended in a fixed order: camera-like names,
 * nearby small-device names, names broadcast both open and encrypted, then nearby hidden networks.
 * Only an access point's ssid, level and open flag are read, and strength supplies the signal
 * wording for the name-based findings. The connected network's name changes only the wording and
 * kind of a twin finding.
 */
package com.sollemex.fieldwatch.sweep

object WifiSurveyRules {

    /** Camera-vendor naming. */
    private val CAMERA_NAMES = Regex(
        "(?i)^(ipc(am)?[-_ ]?\\w*|ip[-_ ]?cam\\w*|.*hd[-_ ]?wifi[-_ ]?cam.*|" +
            ".*wifi[-_ ]?cam.*|cam[-_]\\w+|mv\\d{6,}|lookcam.*|a9[-_]\\w+|" +
            "v380[-_ ]?\\w*|yi[-_ ]?\\w*cam\\w*|wyze[-_ ]?\\w*|blink[-_]\\w+|" +
            "ring[-_ ]setup.*|ring-[0-9a-f]{6}|ezviz[-_ ]\\w*|reolink[-_ ]?\\w*|" +
            "tapo[-_ ]cam\\w*|amcrest[-_ ]?\\w*|dvr[-_ ]?\\w*|nvr[-_ ]?\\w*|" +
            ".*spy[-_ ]?cam.*|care[-_ ]?cam\\w*)$"
    )

    /** Generic smart-home / ESP chip naming, sometimes used by cameras too. */
    private val GADGET_NAMES = Regex(
        "(?i)^(esp[-_]?[0-9a-f]{4,}|esp32.*|esp8266.*|smartlife[-_]\\w+|tuya[-_ ]?\\w*|" +
            "sonoff[-_]\\w+|shelly\\w*[-_][0-9a-f]+|tasmota[-_]\\w+)$"
    )

    /** Within this, a network is close enough to deserve the word "nearby". */
    const val NEAR_DBM = -60

    fun evaluate(points: List<AccessPoint>, connectedSsid: String?): List<WifiFinding> {
        val out = mutableListOf<WifiFinding>()
        // Blank names are left out of the name and twin checks; the hidden-network count later
        // reads the full list so that it still sees them.
        val named = points.filter { it.ssid.isNotBlank() }

        // 1. Camera-like names. Strength decides how loud the wording is,
        //    never whether it counts.
        for (ap in named.filter { CAMERA_NAMES.matches(it.ssid.trim()) }
            .distinctBy { it.ssid }.sortedByDescending { it.level }) {
            // Names are trimmed before matching but deduplicated on the raw ssid, so "cam_x" and
            // "cam_x " give two findings. distinctBy keeps the first scan entry for each name, so
            // the level reported is that entry's; the sort then lists the strongest names first,
            // for example -45 dBm before -70.
            out += WifiFinding(
                kind = "camera",
                title = "Network named like a camera: \"${ap.ssid}\"",
                detail = strength(ap.level) + ". Cameras broadcast a network like " +
                    "this while being set up or when they run without the building's " +
                    "Wi-Fi."
            )
        }

        // Unlike camera names, these count only at NEAR_DBM or stronger: -59 counts and -61 does
        // not. The list is unsorted, so findings follow the scan order, and a name that matches
        // both patterns produces both findings.
        for (ap in named.filter { GADGET_NAMES.matches(it.ssid.trim()) && it.level >= NEAR_DBM }
            .distinctBy { it.ssid }) {
            out += WifiFinding(
                kind = "gadget",
                title = "Small-device network close by: \"${ap.ssid}\"",
                detail = strength(ap.level) + ". A generic chip name used by smart " +
                    "plugs, sensors and home-made devices, including some cameras."
            )
        }

        // 2. Evil twin: the same name broadcast both open and encrypted. This
        //    is advisory only: a genuine venue can run a guest network with
        //    the same name.
        val bySsid = named.groupBy { it.ssid }
        for ((ssid, aps) in bySsid) {
            // Grouping is by exact ssid, so a twin needs at least one open and one encrypted entry
            // under the identical name.
            val hasOpen = aps.any { it.open }
            val hasEncrypted = aps.any { !it.open }
            if (hasOpen && hasEncrypted) {
                // A null connectedSsid never matches, so every twin is then reported with kind
                // "twin".
                val onUs = ssid == connectedSsid
                out += WifiFinding(
                    kind = if (onUs) "twin_connected" else "twin",
                    title = (if (onUs) "The network you are on" else "\"$ssid\"") +
                        " is also offered without encryption",
                    detail = "${aps.size} access points use the name \"$ssid\"; at " +
                        "least one is open. A copy of a trusted network is usually " +
                        "an open one with the same name. Guest networks can look " +
                        "like this too."
                )
            }
        }

        // 3. Strong hidden networks are worth a look around the room.
        val hiddenNear = points.count { it.ssid.isBlank() && it.level >= NEAR_DBM }
        // All close hidden networks share one finding, and the number in its title is their count.
        if (hiddenNear > 0) {
            out += WifiFinding(
                kind = "hidden",
                title = "$hiddenNear unnamed network(s) close by",
                detail = "A hidden name is a setting, common on business equipment. " +
                    "Close and unnamed in a rental room is worth a look around."
            )
        }
        return out
    }

    /**
     * The bands are: -50 and above is very strong, -60 to -51 is strong, -75 to -61 is moderate,
     * and anything lower is weak; so -60 reads as strong and -76 as weak.
     */
    fun strength(level: Int): String = when {
        level >= -50 -> "Very strong signal, likely within the room"
        level >= NEAR_DBM -> "Strong signal, likely close"
        level >= -75 -> "Moderate signal"
        else -> "Weak signal"
    }
}
