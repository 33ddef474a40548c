/*
 * Turns a device's signal type, scanner label and name into a verdict, a headline, a meaning and
 * optional advice. It also supplies wording for strength bands, time seen and list summaries.
 * explain branches first on the signal type and then on the label's prefix, so the exact label
 * text decides which tracker wording appears. band buckets RSSI into four levels that both
 * closeness and sortDevices reuse. sortDevices orders by the verdict's ordinal, so the declaration
 * order of BleVerdict decides which group is listed first.
 */
package com.sollemex.fieldwatch.ble

/** Turns scanner output into plain language grounded on what the radio actually reports. */
object BleExplainer {

    /**
     * Exposed for callers to show; explain never attaches it to an explanation.
     */
    const val SIGNAL_NOTE =
        "Signal strength is not distance: walls, bodies and pockets change it, so compare readings as you move."

    /**
     * Becomes the advice field of every LOOK explanation through look, while NOISE and UNKNOWN
     * explanations put null there instead.
     */
    private const val FIND_IT =
        "Tap to open the live view and walk slowly, comparing readings as you move; one reading proves " +
            "nothing. Check bags, pockets, coat linings and the car. If it keeps turning up in different " +
            "places, use Sweep, then Watch."

    /**
     * The label only steers the ALERT and NOISE wording, and the name only changes the UNKNOWN
     * headline.
     */
    fun explain(type: BleSignalType, label: String?, name: String? = null): BleExplanation {
        // A null label becomes an empty string, so every prefix test below fails and the catch-all
        // branch is taken.
        val note = label.orEmpty()
        // This when is exhaustive over the enum with no else branch, so a new BleSignalType value
        // will not compile until it gets its own branch here.
        return when (type) {
            BleSignalType.ALERT -> when {
                // Prefix tests run from top to bottom and the first match wins; they are
                // case-sensitive, so a label starting "Tile" gets the Tile headline but one
                // starting "tile" falls through to the generic one.
                note.startsWith("Find My format") -> look(
                    headline = "AirTag or Apple Find My item, away from its owner",
                    means = "An AirTag or other Apple Find My item that has been apart from its owner's " +
                        "iPhone for a while. Your own AirTag looks like this when your iPhone isn't with you."
                )
                note.startsWith("Tile") -> look(
                    headline = "Tile tracker",
                    means = "A Tile tag. Tiles do not say whether their owner is nearby, so every Tile shows " +
                        "here, including your own and other people's."
                )
                note.startsWith("Samsung SmartTag") -> look(
                    headline = "Samsung SmartTag",
                    means = "A Samsung SmartTag. It does not say whether its owner is nearby, so every " +
                        "SmartTag shows here."
                )
                note.startsWith("Chipolo") -> look(
                    headline = "Chipolo tracker",
                    means = "A Chipolo tag. It does not say whether its owner is nearby, so every Chipolo " +
                        "shows here."
                )
                note.startsWith("Google Find My Device") -> look(
                    headline = "Android Find My Device tag, away from its owner",
                    means = "A tag on Google's Find My Device network that says it is apart from its owner."
                )
                note.startsWith("Tracker standard") -> look(
                    headline = "Tracker tag, away from its owner",
                    means = "A tag using the shared anti-stalking format used by newer AirTags and Android " +
                        "tags. It says it is apart from its owner."
                )
                else -> look(
                    headline = "Tracker tag",
                    means = "An advertisement in a tracker format."
                )
            }
            // Ordinary advertisements carry null advice; for example, a label starting "AirPrint"
            // gives the headline "Ordinary: printer".
            BleSignalType.NOISE -> BleExplanation(
                BleVerdict.ORDINARY,
                "Ordinary: ${ordinary(note)}",
                "Nothing to do.",
                null
            )
            // With name "Buds" the headline is Unrecognized: "Buds"; a null or blank name gives
            // "Unrecognized device".
            BleSignalType.UNKNOWN -> BleExplanation(
                BleVerdict.UNKNOWN,
                "Unrecognized" +
                    if (name.isNullOrBlank()) " device" else ": \"$name\"",
                "The app can't name this one. Most are earbuds, watches, fitness bands, cars or " +
                    "smart-home gadgets. Unrecognized does not mean suspicious.",
                null
            )
        }
    }

    /**
     * The shared builder for every ALERT case: it prefixes the headline with "Look at this: " and
     * attaches FIND_IT, so all tracker rows carry the same verdict and advice.
     */
    private fun look(headline: String, means: String) = BleExplanation(
        BleVerdict.LOOK,
        "Look at this: $headline",
        means,
        FIND_IT
    )

    /** Common, harmless advertisements, described broadly. */
    private fun ordinary(note: String): String = when {
        note.startsWith("Apple Nearby") -> "iPhone, iPad, Mac or Apple Watch"
        note.startsWith("AirPlay") -> "TV or speaker you can cast to"
        note.startsWith("AirPrint") -> "printer"
        note.startsWith("Apple short Find My") -> "Apple item near its owner"
        note.startsWith("Eddystone") -> "shop or venue beacon"
        // Unlike the prefix tests above, this matches anywhere in the label, but those tests run
        // first; a label "Apple short Find My, near its owner" still reads as an Apple item near
        // its owner.
        note.contains("near its owner") -> "tracker tag with its owner nearby"
        else -> "common device"
    }

    /** A signal-strength band in words. It describes loudness, not distance. */
    fun closeness(rssi: Int): String = when (band(rssi)) {
        // Uses band, so the wording follows the same thresholds as the sort; for example, -60 is
        // band 1, "Strong signal".
        0 -> "Very strong signal"
        1 -> "Strong signal"
        2 -> "Moderate signal"
        else -> "Weak signal"
    }

    /** "Around for 1 h 20 min (heard 14 times)", judged from the first and last sighting. */
    fun around(firstSeenMillis: Long, lastSeenMillis: Long, seenCount: Int): String {
        // A last sighting earlier than the first clamps to zero, and integer division drops
        // partial minutes, so 119,999 ms counts as 1 minute.
        val minutes = ((lastSeenMillis - firstSeenMillis).coerceAtLeast(0) / 60_000).toInt()
        // An hour or more splits into hours and leftover minutes, so 80 minutes gives "1 h 20
        // min".
        val span = when {
            minutes < 1 -> "under a minute"
            minutes == 1 -> "1 minute"
            minutes < 60 -> "$minutes minutes"
            else -> "${minutes / 60} h ${minutes % 60} min"
        }
        // Only exactly one is singular; zero prints as "0 times".
        val heard = if (seenCount == 1) "1 time" else "$seenCount times"
        return "Around for $span (heard $heard)"
    }

    /** One-line counts per group, joined with a middle dot. */
    fun summary(look: Int, unknown: Int, ordinaryHidden: Int, ordinaryShown: Int): String {
        // Parts keep a fixed order and empty groups are left out, except the first, which is
        // always present; (2, 0, 5, 0) gives "2 to look at · 5 ordinary hidden".
        val parts = ArrayList<String>()
        parts += if (look == 0) "No tracker tags heard" else "$look to look at"
        if (unknown > 0) parts += "$unknown unrecognized"
        if (ordinaryHidden > 0) parts += "$ordinaryHidden ordinary hidden"
        if (ordinaryShown > 0) parts += "$ordinaryShown ordinary"
        return parts.joinToString(" · ")
    }

    /** Most urgent first; within a group, strongest first, then oldest first, then by address. */
    fun sortDevices(devices: List<BleDevice>): List<BleDevice> = devices
        .sortedWith(
            compareBy<BleDevice>(
                { explain(it.signalType, it.signalLabel, it.name).verdict.ordinal },
                { band(it.rssi) },
                { it.firstSeenMillis },
                { it.address }
            )
        )

    /**
     * Each threshold is an inclusive lower bound, checked from the strongest down: -55 is band 0,
     * -56 is band 1, -80 is band 2 and -81 is band 3. A lower band means a stronger signal, which
     * is why an ascending sort lists strong signals first.
     */
    fun band(rssi: Int): Int = when {
        rssi >= -55 -> 0
        rssi >= -67 -> 1
        rssi >= -80 -> 2
        else -> 3
    }

    /** Legend explaining how to read the device list, in plain language. */
    const val LEGEND =
        "How to read this list\n\n" +
            "LOOK AT THIS (yellow): a tracker tag, such as an AirTag, Tile, SmartTag or Android tag. " +
            "Most are harmless: your own tag, a companion's keys, someone else's bag. It matters when the " +
            "same one keeps turning up as you move from place to place.\n\n" +
            "Unrecognized: something the app can't name. Most are earbuds, watches, fitness bands, cars " +
            "or smart-home gadgets. Unrecognized does not mean suspicious.\n\n" +
            "Ordinary (hidden unless you tap \"Show all formats\"): phones, laptops, TVs, speakers, " +
            "printers, venue beacons, and tracker tags that say their owner is with them.\n\n" +
            "Signal strength is not distance. Very strong, strong, moderate and weak describe how loud " +
            "the signal is at this moment. Walls, bodies and pockets weaken it, so a tag in a bag can " +
            "read weaker than one across the room. What helps is comparing: as you move, a signal that " +
            "stays strong everywhere you go, or gets stronger as you approach one spot, is worth following.\n\n" +
            "Finding one: tap the row to open the live view and walk slowly, holding the phone still for " +
            "a few seconds at each spot because readings jump. Check bags, pockets, coat linings and the " +
            "car (wheel arches, under seats, boot, bumpers).\n\n" +
            "If it keeps turning up: start Sweep, then Watch. It tells you when the same tag has been " +
            "heard as you moved. Then open Sweep, then Protocols.\n\n" +
            "One scan proves nothing either way. Tags change their address every so often, so one tag can " +
            "appear as several rows, and a tag can also be missed."
}
