/*
 * Sorts decoded QR text into a Kind and pairs it with fixed wording: what it holds, what that can
 * mean, what was not checked and what to do next. describe is the single entry point. It trims the
 * text and tests lowercase prefixes in a fixed order, and the first match wins. Wi-Fi configs go
 * through wifi and parseWifi to read the name, security and hidden flag, and every other kind
 * except links is built by simple. The object holds only constants.
 */
package com.sollemex.fieldwatch.sweep

/**
 * Decodes what a QR code **contains**. It never follows the content: no URL is fetched,
 * no network is contacted, no app is launched, and no contact or event is written from
 * here. The payload is turned into an [Evidence] with its coverage caveat, and the caller
 * decides what to store.
 *
 * A QR code can point at a phishing page, carry an unusual URI, a prepared SMS that costs
 * money, or a Wi-Fi profile that joins a hostile network. So nothing arriving by QR becomes
 * an action this tool takes on the user's behalf.
 */
object QrPayload {

    /**
     * A 700-character payload is shown as its first 600 characters plus an ellipsis, so shown can
     * reach 601 characters; the ellipsis appears only when text was cut.
     */
    const val MAX_SHOWN = 600

    private const val COVERAGE =
        "Only the text inside the code was read. Nothing was opened, joined, dialled or sent, " +
            "and the code was not compared with where it was printed."
    /**
     * Ends every meaning: the link case writes it directly, simple appends it after a space, and
     * wifi adds it last.
     */
    private const val STICKER =
        "A printed code can be a sticker placed over the real one, so check that it sits where " +
            "it belongs."

    /** What a payload looks like. */
    enum class Kind {
        LINK, WIFI, PHONE, SMS, MAIL, LOCATION, CONTACT, TEXT, OTHER
    }

    /**
     * link is filled only for LINK and holds the whole trimmed text, never the truncated shown
     * copy.
     */
    data class Described(
        val kind: Kind,
        val evidence: Evidence,
        /** The payload as shown to the user: bounded, otherwise unmodified. */
        val shown: String,
        /** The http(s) link, present only when there is one. */
        val link: String? = null,
    )

    fun describe(raw: String): Described {
        val shown = raw.trim().let { if (it.length > MAX_SHOWN) it.take(MAX_SHOWN) + "…" else it }
        val lower = raw.trim().lowercase()
        /**
         * Order matters because the scheme test near the end accepts almost any scheme; run first,
         * it would turn http links and tel numbers into OTHER.
         */
        return when {
            lower.startsWith("http://") || lower.startsWith("https://") -> Described(
                Kind.LINK,
                Evidence(
                    observation = "The code holds a web link.",
                    interpretation = "Most codes on posters, menus and parking meters are links. " +
                        STICKER,
                    coverage = COVERAGE,
                    nextAction = "Read the link check below before opening it, and open it only " +
                        "if the place that showed the code is one you trust.",
                ),
                shown,
                link = raw.trim(),
            )
            lower.startsWith("wifi:") -> wifi(raw.trim(), shown)
            lower.startsWith("tel:") -> simple(
                Kind.PHONE, "The code holds a phone number to call.",
                "A code can be used to get you to ring a number that costs money or reaches " +
                    "someone else.",
                "Compare the number with one you already know before calling.", shown,
            )
            lower.startsWith("sms:") || lower.startsWith("smsto:") ||
                lower.startsWith("mms:") || lower.startsWith("mmsto:") -> simple(
                Kind.SMS,
                "The code holds a text message to send, with a number and maybe wording.",
                "A code can prepare a message so that one tap sends it, which may subscribe you " +
                    "to a paid service or reveal your number.",
                "Do not send it unless you know who the number belongs to.", shown,
            )
            lower.startsWith("mailto:") -> simple(
                Kind.MAIL, "The code holds an email address, and possibly a subject and body.",
                "Sending it tells the recipient your address.",
                "Check the address, and what the draft says, before sending.", shown,
            )
            lower.startsWith("geo:") -> simple(
                Kind.LOCATION, "The code holds map coordinates.",
                "It points at a place; it does not say anything about that place.",
                "Look at the place on a map before travelling to it.", shown,
            )
            lower.startsWith("begin:vcard") || lower.startsWith("mecard:") -> simple(
                Kind.CONTACT, "The code holds a contact card (a name and details).",
                "Saving it adds an entry to your contacts; nothing happens until you save it.",
                "Save it only if you expected it.", shown,
            )
            lower.contains(Regex("^[a-z][a-z0-9+.-]*:")) &&
                !lower.contains(' ') -> simple(
                Kind.OTHER, "The code holds a link of an unusual kind (\"${lower.substringBefore(':')}\"), " +
                    "which opens an app rather than a web page.",
                "Some apps use these for sign-in codes or special actions, and the effect " +
                    "depends on the app.",
                "Do not open it unless you know which app it is for and why.", shown,
            )
            else -> simple(
                Kind.TEXT, "The code holds plain text.",
                "It may be a label, a reference number or a message.",
                "Nothing needs doing unless the text asks you to do something.", shown,
            )
        }
    }

    /**
     * Builds every kind except LINK and WIFI, leaving link null and joining the sticker caveat to
     * meaning with one space.
     */
    private fun simple(
        kind: Kind,
        observation: String,
        meaning: String,
        nextStep: String,
        shown: String,
    ) = Described(
        kind,
        Evidence(observation, "$meaning $STICKER", COVERAGE, nextStep),
        shown,
    )

    /**
     * The caller has already matched the prefix in lowercase, so cutting five characters removes
     * it whatever its case.
     */
    private fun wifi(raw: String, shown: String): Described {
        // WIFI:T:WPA;S:name;P:password;H:false;;
        val fields = parseWifi(raw.substring("wifi:".length))
        val ssid = fields["S"].orEmpty().ifBlank { "(no name given)" }
        val security = fields["T"].orEmpty().uppercase()
        // The network counts as open when the T field is missing, empty or NOPASS in any case, as
        // in "WIFI:S:Cafe;;". The P field is never read, so the wording never repeats the
        // password.
        val open = security.isEmpty() || security == "NOPASS"
        // A missing H compares as null and gives false; only "true", in any case, marks the
        // network as hidden.
        val hidden = fields["H"].equals("true", ignoreCase = true)
        // For "WIFI:T:wpa;S:Home;P:x;H:true;;" this reads: named "Home" using WPA security and a
        // password (not repeated here); the network is hidden.
        val description = buildString {
            append("The code holds details for joining a Wi-Fi network named \"").append(ssid)
            append("\" ")
            append(
                if (open) "with no password (an open network)"
                else "using $security security and a password (not repeated here)",
            )
            if (hidden) append("; the network is hidden")
            append('.')
        }
        val meaning = buildString {
            if (open) append(
                "An open network does not encrypt traffic between your phone and the access " +
                    "point. ",
            )
            append(
                "Joining connects you to whichever network has that name, which can be a copy " +
                    "of one you know. $STICKER",
            )
        }
        return Described(
            Kind.WIFI, Evidence(
                description, meaning, COVERAGE,
                "Join only if you expect this network at this place; otherwise use your own " +
                    "data connection.",
            ), shown,
        )
    }

    /** Parses the body of a Wi-Fi config, honouring backslash escapes. */
    private fun parseWifi(body: String): Map<String, String> {
        // Reads key characters up to the first unescaped colon, then value characters up to an
        // unescaped semicolon. flush stores a pair only when the key is not empty, and a repeated
        // key overwrites the earlier one. "T:WPA;S:my\;net;P:a:b;;" gives T=WPA, S=my;net and
        // P=a:b, and the empty fields at the end are dropped.
        val fields = HashMap<String, String>()
        val key = StringBuilder()
        val value = StringBuilder()
        var inValue = false
        var i = 0
        fun flush() {
            if (key.isNotEmpty()) fields[key.toString()] = value.toString()
            key.setLength(0); value.setLength(0); inValue = false
        }
        while (i < body.length) {
            val c = body[i]
            when {
                // A backslash takes the next character literally and skips past it; a backslash
                // that is the last character is kept as-is by the else branch.
                c == '\\' && i + 1 < body.length -> {
                    (if (inValue) value else key).append(body[i + 1]); i++
                }
                c == ';' -> flush()
                c == ':' && !inValue -> inValue = true
                else -> (if (inValue) value else key).append(c)
            }
            i++
        }
        flush()
        return fields
    }
}
