package com.sollemex.fieldwatch.field

/**
 * Splitting a resource's contact and access text into the separate fields
 * the record keeps, and joining them back; and kinds of contact.
 */
object ResourceFields {

    /**
     * Which of the types this app reads a contact line is.
     *
     * Decided from the text alone.
     */
    enum class Kind { PHONE, WEB, EMAIL, OTHER }

    /**
     * A record's contact and access text, split into the fields the record keeps.
     *
     * Each is the lines given to that field, newline-joined, ready to store.
     */
    data class Fields(
        val phones: String,
        val otherContact: String,
        val address: String,
        val hours: String,
        val eligibility: String,
        val otherAccess: String,
    )

    /**
     * What a line is.
     *
     * A line matching SHORT_LINE counts as a phone, as does one with a
     * phone number and no URL.
     */
    fun kindOf(line: String): Kind {
        val value = line.trim()
        return when {
            SHORT_LINE.matches(value) -> Kind.PHONE
            ResourceImport.PHONE.containsMatchIn(value) && !ResourceImport.URL.containsMatchIn(value) ->
                Kind.PHONE
            ResourceImport.EMAIL.containsMatchIn(value) && !ResourceImport.URL.containsMatchIn(value) ->
                Kind.EMAIL
            ResourceImport.URL.containsMatchIn(value) -> Kind.WEB
            else -> Kind.OTHER
        }
    }

    private fun lines(block: String): List<String> =
        block.replace("\r", "").lines().map { it.trim() }.filter { it.isNotEmpty() }

    /** The value of a labelled line, whatever the case of its label. */
    private fun valueOf(line: String, label: String): String? =
        if (line.length > label.length &&
            line.startsWith(label, ignoreCase = true) &&
            line[label.length] == ':'
        ) line.substring(label.length + 1).trim() else null

    /**
     * A stored contact and access text, split into the record's fields:
     * contact lines by their kind, access lines by their label.
     */
    fun split(contact: String, accessNotes: String): Fields {
        val phones = mutableListOf<String>()
        val otherContact = mutableListOf<String>()
        for (line in lines(contact)) {
            if (kindOf(line) == Kind.PHONE) phones += line else otherContact += line
        }

        val address = mutableListOf<String>()
        val hours = mutableListOf<String>()
        val eligibility = mutableListOf<String>()
        val otherAccess = mutableListOf<String>()
        for (line in lines(accessNotes)) {
            val location = valueOf(line, ADDRESS)
            val time = valueOf(line, HOURS)
            val criteria = valueOf(line, ELIGIBILITY)
            when {
                location != null -> address += location
                time != null -> hours += time
                criteria != null -> eligibility += criteria
                else -> otherAccess += line
            }
        }

        return Fields(
            phones = phones.joinToString("\n"),
            otherContact = otherContact.joinToString("\n"),
            address = address.joinToString("\n"),
            hours = hours.joinToString("\n"),
            eligibility = eligibility.joinToString("\n"),
            otherAccess = otherAccess.joinToString("\n"),
        )
    }

    fun contact(phones: String, other: String): String = (lines(phones) + lines(other)).joinToString("\n")

    fun access(address: String, hours: String, eligibility: String, other: String): String =
        (lines(address).map { "$ADDRESS: $it" } +
            lines(hours).map { "$HOURS: $it" } +
            lines(eligibility).map { "$ELIGIBILITY: $it" } +
            lines(other)).joinToString("\n")

    /** The number in a contact line, with its extension, or null when none is found. */
    fun telUri(line: String): String? {
        val value = line.trim()
        if (SHORT_LINE.matches(value)) return "tel:" + value
        val match = ResourceImport.PHONE.find(value)
            ?: return ResourceImport.SHORT_CODE.find(value)?.let { "tel:" + it.groupValues[1] }
        val ext = EXT.find(match.value)
        val number = if (ext != null) match.value.substring(0, ext.range.first) else match.value
        val plus = if (number.trim().startsWith("+")) "+" else ""
        val digits = number.filter { it.isDigit() }
        val extension = ext?.let { "," + it.groupValues[1] } ?: ""
        return "tel:" + plus + digits + extension
    }

    /** A contact line as a URL a browser will open. */
    fun webUri(line: String): String =
        (ResourceImport.URL.find(line)?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '\'', '"') ?: line.trim()).let {
            if (it.startsWith("http://", ignoreCase = true) ||
                it.startsWith("https://", ignoreCase = true)
            ) it else "https://$it"
        }

    fun emailOf(line: String): String? = ResourceImport.EMAIL.find(line)?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '\'', '"')

    /**
     * The offline text record, with the parts turned off omitted.
     */
    fun text(
        title: String,
        category: String,
        detail: String,
        contact: String,
        accessNotes: String,
        checkedDate: String,
        details: Boolean,
        location: Boolean,
        contacts: Boolean,
        access: Boolean,
    ): String {
        fun cleanText(value: String): String = if (location) value else withoutLocation(value)

        val output = StringBuilder()
        // A title that was wholly a location comes back blank and is shown
        // as "Resource".
        output.append(cleanText(title).trim().ifBlank { "Resource" }).append('\n').append(category).append('\n')
        if (details) cleanText(detail).trim().takeIf { it.isNotBlank() }?.let { output.appendLine(it) }
        val fields = split(contact, accessNotes)
        if (location) lines(fields.address).forEach { output.appendLine("$ADDRESS: $it") }
        if (contacts) {
            lines(cleanText(fields.phones)).forEach { output.appendLine("Phone: $it") }
            lines(cleanText(fields.otherContact)).forEach {
                val label = when (kindOf(it)) {
                    Kind.WEB -> "Web"
                    Kind.EMAIL -> "Email"
                    else -> "Contact"
                }
                output.appendLine("$label: $it")
            }
        }
        if (access) {
            lines(cleanText(fields.hours)).forEach { output.appendLine("$HOURS: $it") }
            lines(cleanText(fields.eligibility)).forEach { output.appendLine("$ELIGIBILITY: $it") }
            // Unlabelled access lines go under a label of their own.
            lines(cleanText(fields.otherAccess)).forEach { output.appendLine("Access: $it") }
        }
        output.append(
            if (checkedDate.isBlank()) "Not checked yet. "
            else "Last checked (user supplied): $checkedDate. ",
        )
        output.append("Confirm current availability before travelling.")
        return output.toString()
    }

    /**
     * A text without its addresses, map links or coordinates.
     *
     * Lines labelled as a location are dropped. Elsewhere each location is
     * replaced by a mark, and a line left with nothing but marks is dropped.
     */
    fun withoutLocation(text: String): String {
        val block = ArrayList<String>()
        for (line in text.replace("\r", "").lines()) {
            if (ADDRESS_LABEL.containsMatchIn(line)) {
                continue  // a labelled location line
            }
            val kept = line
                .replace(MAP_LINK) { LEFT_OUT }
                .replace(ResourceImport.STREET) { LEFT_OUT }
                .replace(ResourceImport.LOCALITY) { LEFT_OUT }
                .replace(COORDINATES) { LEFT_OUT }
                .replace(REPEATED, LEFT_OUT)
            // Strip the marks out before asking whether anything was left.
            val substantial = kept.replace(LEFT_OUT, "").any { it.isLetterOrDigit() }
            if (kept != line && !substantial) {
                continue
            }
            block += kept
        }
        return block.joinToString("\n")
    }

    private const val LEFT_OUT = "[location left out]"
    private const val ADDRESS = "Address"
    private const val HOURS = "Hours"
    private const val ELIGIBILITY = "Eligibility"

    // Short lines taken as phone entries and passed on as written.
    private val SHORT_LINE = Regex("""\d{3,6}""")
    private val EXT = Regex("""(?i)[\s,]*(?:extension|ext\.?|x)\s*(\d{1,6})""")

    /** A line labelled as a location. */
    private val ADDRESS_LABEL =
        Regex("""(?i)^\s*(?:address|street address|location|where|directions|cross streets?|map)\s*:""")

    // A map link, with its query string left on; a geo: URI counts as one.
    private val MAP_LINK = Regex(
        """(?i)\bgeo:\S+|(?:https?://)?(?:www\.)?(?:maps\.google\.[a-z.]+|google\.[a-z.]+/maps|""" +
            """maps\.app\.goo\.gl|goo\.gl/maps|maps\.apple\.com|openstreetmap\.org|bing\.com/maps|waze\.com)\S*""",
    )

    private val COORDINATES = Regex("""[-+]?\d{1,2}\.\d{3,}°?\s*[NS]?\s*,\s*[-+]?\d{1,3}\.\d{3,}°?\s*[EW]?\b""")

    // A run of marks is one mark.
    private val REPEATED = Regex("""\[location left out](?:[\s,]*\[location left out])+""")
}
