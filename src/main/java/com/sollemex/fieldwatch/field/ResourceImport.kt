package com.sollemex.fieldwatch.field

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Reads a document's text or table into suggested field resources.
 *
 * Pure and platform-free: it only reads what it is given and returns
 * suggestions; nothing is saved here.
 */
object ResourceImport {

    /** One suggested resource. */
    data class Item(
        val category: NeedCategory,
        val title: String,
        val detail: String,
        /** Contacts found for the entry, one per line. */
        val contact: String,
        val accessNotes: String,
        /** Verification date seen in the document ("checked"/"last verified"), as ISO yyyy-MM-dd; empty = unknown. */
        val checkedDate: String = "",
    )

    /** What the parser read, for telling the user what arrived. */
    class Result(
        val items: List<Item>,
        val skipped: Int,
        val notes: List<String>,
        val mode: String,
    )

    /** Largest text the import accepts. */
    const val MAX_PASTE_CHARS = 200_000
    const val MAX_ITEMS = 500
    private const val MAX_TITLE = 160
    private const val MAX_DETAIL = 3000

    // ---------- Text vocabulary ----------

    private val ANCHOR = Regex("""^(?:#|\[)?(\d{1,5})(?:[.):\]]|(?<=#\d{1,5}))(?:\s+(.*))?$""")
    private val LIST = Regex("""^[-*+•◦▪‣●○■–]\s+(.+)$""")
    private val HEADING = Regex("""^#{1,6}\s+(.+?)(?:\s+#+)?$""")
    internal val URL = Regex("""(?i)\b(?:https?://|www\.)[^\s<>"]+""")

    /** A placeholder line that gives no access details of its own. */
    private val NO_INFORMATION = Regex("(?i)^access details:\\s*see (?:the )?source.*$")
    private val URL_LINE = Regex("""(?i)^(?:(?:website|web|url|link|online)\s*:?\s*)?(?:https?://|www\.)\S+$""")
    internal val EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
    internal val PHONE = Regex("""(?<![\w+])(?:(?:\+?1[\s.-]?)?(?:\(\d{3}\)\s?|\d{3}[\s.-]?)\d{3}[\s.-]?\d{4}|\d{3}[\s.-]\d{4}|\+\d{1,3}(?:[\s.-]?\(?\d{1,4}\)?){2,5})(?i:[\s,]*(?:extension|ext\.?|x)\s*\d{1,6})?(?!\d)""")
    private val FAX_BEFORE = Regex("""(?i)\bfax\b[^\p{L}\d]*$""")
    /** A short service number after "call", "dial" or "text"; the number is group 1. */
    internal val SHORT_CODE = Regex("(?i)\\b(?:call|dial|text)\\s+(211|311|511|811|911|988)\\b")

    private val ACCESS_LABEL = Regex("(?i)^(?:availability|access details|access|hours|opening hours|open|address|location|schedule|when|walk-?in|appointment)\\b[:\\s]")
    private val ACCESS_FORM = Regex("(?i)(?:\\b\\d{1,2}(?::\\d{2})?\\s*(?:am|pm|a\\.m\\.|p\\.m\\.)|\\bnoon\\b|\\bmidnight\\b|\\bwalk-?ins?\\b|\\bby appointment\\b|\\bhours\\b|\\b\\d{2,5}\\s+[A-Z][A-Za-z]+\\s+(?:St|Street|Ave|Avenue|Rd|Road|Blvd|Dr|Drive|Ln|Lane|Way|Ct|Court)\\b)")
    /** A house number, a street name and a street-type word, with optional direction and unit; or a PO box. */
    internal val STREET = Regex("""\b\d{1,6}[A-Z]?(?:-\d{1,4})?\s+(?:(?:[NSEW]|NE|NW|SE|SW|North|South|East|West)\.?\s+)?(?:[A-Z0-9][A-Za-z0-9.'’-]*\s+){1,4}?(?:St|Street|Ave|Avenue|Rd|Road|Blvd|Boulevard|Dr|Drive|Ln|Lane|Way|Ct|Court|Pl|Place|Pkwy|Parkway|Hwy|Highway|Cir|Circle|Ter|Terrace|Sq|Square|Trl|Trail|Loop|Pike|Plaza|Row)\b\.?(?:\s+(?:N|S|E|W|NE|NW|SE|SW)\b\.?)?(?:,?\s+(?:Suite|Ste\.?|Unit|Apt\.?|Room|Rm\.?|Floor|Fl\.?|#)\s*[A-Za-z0-9-]+)?|\b(?:P\.?\s?O\.?|Post Office)\s+Box\s+\d+""")
    internal val LOCALITY = Regex("""\b(?:[A-Z][\p{L}.'’-]*\s+){0,3}[A-Z][\p{L}.'’-]*,\s*(?:AL|AK|AZ|AR|CA|CO|CT|DE|DC|FL|GA|HI|ID|IL|IN|IA|KS|KY|LA|ME|MD|MA|MI|MN|MS|MO|MT|NE|NV|NH|NJ|NM|NY|NC|ND|OH|OK|OR|PA|PR|RI|SC|SD|TN|TX|UT|VT|VA|WA|WV|WI|WY)\b(?:\.?\s+\d{5}(?:-\d{4})?)?""")
    /** An explicit address label; the label is group 1, the value group 2. */
    internal val ADDRESS_LABEL = Regex("""(?i)^(address|street address|location|where)\s*:\s*(.+)$""")

    private val DATE_NOTE = Regex("""(?i)(?:last\s+)?(?:checked|verified|updated)\s*[:\-]?\s*(\d{4}-\d{2}-\d{2}|\d{1,2}/\d{1,2}/\d{2,4}|[A-Z][a-z]+\.? \d{1,2},? \d{4})""")

    /**
     * Category keywords. A hit in the title or heading counts three times a
     * hit in the detail; on a tie the earlier entry wins.
     */
    private val KEYWORDS: List<Pair<NeedCategory, Regex>> = listOf(
        NeedCategory.SAFETY to Regex("\\b(?:violence|abuse|assault|domestic|trafficking|stalking|suicid|988\\b|hotline|protective order|victim|safety)", RegexOption.IGNORE_CASE),
        NeedCategory.HOUSING to Regex("\\b(?:housing|rent(?:al|er|s)?\\b|evict|landlord|tenant|homeless|section 8|lease\\b|mortgage|utilit|liheap|heating)", RegexOption.IGNORE_CASE),
        NeedCategory.SLEEP to Regex("\\b(?:shelter|overnight|respite|beds?\\b|warming|cooling center|sleep)", RegexOption.IGNORE_CASE),
        NeedCategory.FOOD to Regex("\\b(?:food|pantr|meal|grocer|kitchen|caf[eé]\\b|hunger|hungry|nutrition|snap\\b|ebt\\b|wic\\b|produce\\b|feeding)", RegexOption.IGNORE_CASE),
        NeedCategory.MENTAL_HEALTH to Regex("\\b(?:mental|behavioral|counsel|therap|psychiatr|substance|addiction|recovery|detox|peer support|support group)", RegexOption.IGNORE_CASE),
        NeedCategory.MEDICATION to Regex("\\b(?:medic|pharmac|prescription|clinic|health|dental|hospital|nurse|doctor|hiv\\b|vaccin)", RegexOption.IGNORE_CASE),
        NeedCategory.TRANSPORT to Regex("\\b(?:bus(?:es)?\\b|transit|transport|rides?\\b|riders?\\b|fare|nemt|taxi|paratransit|gas card)", RegexOption.IGNORE_CASE),
        NeedCategory.PHONE to Regex("\\b(?:phone|lifeline|internet|broadband|wi-?fi|hotspot|cellular|charging|charger|data plan)", RegexOption.IGNORE_CASE),
        NeedCategory.LEGAL to Regex("\\b(?:legal|lawyer|attorney|court\\b|expunge|record sealing|immigration|tenant rights)", RegexOption.IGNORE_CASE),
        NeedCategory.MONEY to Regex("\\b(?:tax(?:es)?\\b|benefits?\\b|financial|budget|debt|bank(?:ing)?\\b|cash assistance|emergency assistance|tanf\\b|ssi\\b|ssdi\\b|unemployment)", RegexOption.IGNORE_CASE),
        NeedCategory.WORK to Regex("\\b(?:jobs?\\b|employ|career|resume|workforce|hiring|apprentic|vocational|job training|ged\\b|adult education|literacy)", RegexOption.IGNORE_CASE),
        NeedCategory.CLOTHING to Regex("\\b(?:cloth|coats?\\b|shoes|showers?\\b|laundry|hygiene|toiletr|haircut)", RegexOption.IGNORE_CASE),
        NeedCategory.FAMILY to Regex("\\b(?:child|kids?\\b|youth|parent|famil|infant|baby|babies|diaper|pregnan|daycare|school supplies)", RegexOption.IGNORE_CASE),
        NeedCategory.DOCUMENTS to Regex("\\b(?:birth certificate|state id\\b|photo id\\b|id card|identification|social security card|driver'?s licen|vital records|mail service|mailing address)", RegexOption.IGNORE_CASE),
    )
    private val LABEL = Regex("""^[A-Z][\p{L}'’ /&-]{1,30}:(?:\s|$)""")

    // ---------- Entry points ----------

    internal fun parse(doc: DocText.Doc): Result {
        val notes = doc.notes.toMutableList()
        return when (doc) {
            is DocText.Table -> fromTable(doc.rows, notes, "a table")
            is DocText.Text -> {
                val fromPipes = pipeTable(doc.text)
                if (fromPipes != null) {
                    val result = fromTable(fromPipes, notes.toMutableList(), "a table")
                    if (result.items.isNotEmpty()) return result
                }
                fromText(doc.text, notes)
            }
        }
    }

    // ---------- Shared helpers ----------

    /**
     * The street address found in [line], with the locality that follows it
     * when that is directly attached; null when the line has no street.
     */
    fun addressIn(line: String): String? {
        val street = STREET.find(line) ?: return null
        val rest = line.substring(street.range.last + 1)
        val locality = LOCALITY.find(rest)?.takeIf { rest.substring(0, it.range.first).matches(Regex("""\s*,?\s*""")) }
        return (street.value.trim() + locality?.let { ", " + it.value }.orEmpty()).trim()
    }

    private fun isAccess(line: String) =
        ACCESS_LABEL.containsMatchIn(line) || ACCESS_FORM.containsMatchIn(line) || STREET.containsMatchIn(line)

    fun classify(title: String, detail: String, heading: String = ""): NeedCategory {
        var best = NeedCategory.CONTACT
        var bestScore = 0
        for ((category, pattern) in KEYWORDS) {
            val score = pattern.findAll("$title $heading").count() * 3 + pattern.findAll(detail).count()
            if (score > bestScore) { best = category; bestScore = score }
        }
        return best // ties keep the earlier KEYWORDS entry
    }

    /** A spreadsheet's own Category column, matched against the local vocabulary. */
    private fun categoryFromCell(cell: String): NeedCategory? {
        val c = cell.trim()
        if (c.isEmpty()) return null
        return NeedCategory.entries.firstOrNull { nc ->
            nc.name.equals(c, true) || nc.label.equals(c, true) ||
                c.startsWith(nc.label.substringBefore(' '), true) && nc.label.substringBefore(' ').length > 3
        } ?: classify(c, "").takeIf { it != NeedCategory.CONTACT }
    }

    // ---------- Spreadsheets and CSV ----------

    /** What a spreadsheet column means, judged from its own header. */
    private enum class Role {
        NAME, PROGRAM, ORG, CATEGORY,
        PHONE, FAX, URL, EMAIL,
        ADDRESS, CITY, STATE, ZIP,
        HOURS, ELIGIBILITY, DATE, DETAIL,
        /** An identifier column; dropped. */
        SKIP,
        /** A column with no recognised meaning: kept, under its own header name. */
        OTHER,
    }

    private fun roleOf(header: String): Role {
        val h = header.lowercase().replace(Regex("[^a-z0-9]"), "")
        return when {
            h in setOf("id", "uid", "rowid", "index", "row", "rank", "score", "", "number") ||
                h.endsWith("id") && h.length <= 14 -> Role.SKIP
            h in setOf("name", "title", "resource", "resourcename", "entry", "listing", "service", "servicename") -> Role.NAME
            h in setOf("program", "programname", "programservice") -> Role.PROGRAM
            h in setOf("organization", "organisation", "org", "orgname", "organizationname", "agency", "provider", "providername") -> Role.ORG
            h in setOf("category", "categories", "type", "need", "domain", "servicetype", "theme", "topic", "sector", "kind") -> Role.CATEGORY
            "email" in h -> Role.EMAIL
            "fax" in h -> Role.FAX
            "phone" in h || h.startsWith("tel") || h == "hotline" || h == "callnumber" || h == "contactnumber" -> Role.PHONE
            "url" in h || "website" in h || "link" in h || h == "web" || h == "site" -> Role.URL
            h in setOf("street", "location", "where", "siteaddress", "streetaddress") || h.startsWith("address") -> Role.ADDRESS
            h in setOf("city", "town", "municipality") -> Role.CITY
            h in setOf("state", "province", "region") -> Role.STATE
            h in setOf("zip", "zipcode", "postcode", "postalcode", "zip5") -> Role.ZIP
            h in setOf("eligibility", "who", "whocanuse", "whoqualifies", "population", "populationserved", "requirements", "serves") -> Role.ELIGIBILITY
            h in setOf("hours", "openinghours", "schedule", "whenopen", "when", "availability", "access", "accessnotes", "accessdetails", "walkin") -> Role.HOURS
            h in setOf("lastchecked", "checked", "verified", "lastverified", "dateverified", "updated", "lastupdated", "checkeddate", "asof") -> Role.DATE
            h in setOf("description", "details", "summary", "notes", "note", "about", "whatitoffers", "services", "why", "firstaction", "comments", "whatitdoes") -> Role.DETAIL
            else -> Role.OTHER
        }
    }

    private fun label(header: String): String {
        val h = header.trim()
        return if (h.isEmpty()) h else h.substring(0, 1).uppercase() + h.substring(1)
    }

    private fun fromTable(rows: List<List<String>>, notes: List<String>, mode: String): Result {
        if (rows.size < 2) {
            return Result(emptyList(), 0, notes + "The table has no rows.", mode)
        }
        val header = rows[0]
        val roles = header.map(::roleOf)

        fun first(role: Role) = roles.indexOf(role)
        fun cell(row: List<String>, i: Int) = row.getOrElse(i) { "" }.trim()

        val nameCols = when {
            first(Role.NAME) >= 0 -> listOf(first(Role.NAME))
            // A spreadsheet whose rows are programs under an organization.
            first(Role.ORG) >= 0 && first(Role.PROGRAM) >= 0 -> listOf(first(Role.ORG), first(Role.PROGRAM))
            first(Role.PROGRAM) >= 0 -> listOf(first(Role.PROGRAM))
            first(Role.ORG) >= 0 -> listOf(first(Role.ORG))
            else -> emptyList()
        }
        if (nameCols.isEmpty()) {
            return Result(
                emptyList(), rows.size - 1,
                notes + "No name column was found. Name a column Name, Title, Resource, Program or Organization and try again.",
                mode,
            )
        }

        val items = mutableListOf<Item>()
        var skipped = 0
        for (row in rows.drop(1)) {
            val title = nameCols.map { cell(row, it) }.filter { it.isNotEmpty() }.joinToString(" – ").take(MAX_TITLE)
            if (title.length < 3) { skipped++; continue }

            val contacts = linkedSetOf<String>()
            var category: NeedCategory? = null
            var checked = ""
            val body = mutableListOf<String>()
            val hours = mutableListOf<String>()
            val addresses = mutableListOf<String>()
            val eligibility = mutableListOf<String>()
            var city = ""
            var state = ""
            var zip = ""

            roles.forEachIndexed { i, role ->
                val value = cell(row, i)
                if (value.isEmpty() || i in nameCols) return@forEachIndexed
                when (role) {
                    Role.CATEGORY -> category = category ?: categoryFromCell(value)
                    Role.PHONE, Role.URL, Role.EMAIL -> contacts += extractContacts(value).ifEmpty { listOf(value) }
                    Role.FAX -> body += "Fax: " + value
                    Role.ADDRESS -> addresses += value
                    Role.CITY -> city = value
                    Role.STATE -> state = value
                    Role.ZIP -> zip = value
                    Role.HOURS -> hours += "${label(header[i])}: $value"
                    Role.ELIGIBILITY -> eligibility += "Eligibility: $value"
                    Role.DATE -> if (checked.isEmpty()) checked = value
                    Role.DETAIL -> body += if (header[i].lowercase().replace(Regex("[^a-z0-9]"), "") in
                        setOf("description", "details", "summary", "notes", "note", "about")) value
                    else "${label(header[i])}: $value"
                    // Kept, not merely counted, under its own header name.
                    Role.OTHER -> body += "${label(header[i])}: $value"
                    Role.NAME, Role.PROGRAM, Role.ORG, Role.SKIP -> Unit
                }
            }

            val detail = body.joinToString("\n").take(MAX_DETAIL)
            // Contacts can also be sitting inside a free-text detail column.
            contacts += extractContacts(detail)
            val region = listOf(state, zip).filter { it.isNotEmpty() }.joinToString(" ")
            val locality = listOf(city, region).filter { it.isNotEmpty() }.joinToString(", ")
            val address = (addresses + locality).filter { it.isNotEmpty() }.joinToString(", ").ifEmpty { null }
            val access = (listOfNotNull(address?.let { "Address: $it" }) + hours + eligibility)
                .joinToString("\n").take(MAX_DETAIL)

            items += Item(
                category = category ?: classify(title, detail),
                title = title,
                detail = detail,
                contact = contacts.take(6).joinToString("\n"),
                accessNotes = access,
                checkedDate = isoDate(checked),
            )
        }
        return finish(items, skipped, notes, mode)
    }

    /** A pipe table pasted as text. */
    private fun pipeTable(text: String): List<List<String>>? {
        val blocks = mutableListOf<MutableList<String>>()
        var current = mutableListOf<String>()
        for (line in text.lines()) {
            val l = line.trim()
            if (l.startsWith("|") && l.count { it == '|' } >= 2) current.add(l)
            else {
                if (current.size >= 3) blocks += current
                current = mutableListOf()
            }
        }
        if (current.size >= 3) blocks += current
        val best = blocks.maxByOrNull { it.size } ?: return null
        // Split the kept rows into cells, cut or padded to the first row's width.
        val cells = best.filterNot { it.matches(Regex("""[|:\s-]*-[|:\s-]*""")) }
            .map { it.trim().removePrefix("|").removeSuffix("|").split('|').map(String::trim) }
        val width = cells.first().size
        if (cells.size < 2 || width < 2) return null
        return cells.map { row -> if (row.size >= width) row.take(width) else row + List(width - row.size) { "" } }
    }

    // ---------- Word / PDF authored text ----------

    /** Structured text gets its structure read first; otherwise one entry per paragraph. */
    private fun fromText(raw: String, notes: List<String>): Result {
        // Rejoin links wrapped across lines before looking for structure.
        val lines = raw.replace("\r", "").lines().map(String::trim)
        val joined = unwrapUrls(lines)

        val anchorIndices = joined.indices.filter { ANCHOR.matches(joined[it]) }
        val anchors = anchorIndices.map { ANCHOR.matchEntire(joined[it])!!.groupValues[1] }
        if (anchors.toSet().size >= 3) return fromAnchors(joined, anchorIndices, notes)
        if (joined.count { LIST.matches(it) } >= 3) return fromList(joined, notes)
        return fromParagraphs(joined, notes)
    }

    /**
     * Entries that each open on an anchor line carrying an ID. An ID seen more
     * than once keeps its highest-scoring version, with the other versions'
     * extra lines added to its detail.
     */
    private fun fromAnchors(lines: List<String>, anchors: List<Int>, notes: List<String>): Result {
        val best = linkedMapOf<String, MutableList<Pair<Int, Item>>>()
        val grade = Regex("""(?:(?i:grade)\s*:?\s*)?[A-F][+-]?""")
        var skipped = 0
        anchors.forEachIndexed { n, start ->
            val match = ANCHOR.matchEntire(lines[start])!!
            val idNumber = match.groupValues[1]
            val end = anchors.getOrElse(n + 1) { lines.size }
            // The rest of the anchor line is either a grade or the first body line.
            val firstToken = match.groupValues[2].trim()
            var leadingGrade = firstToken.takeIf(grade::matches)
            var firstBodyLine = firstToken.takeIf { it.isNotEmpty() && leadingGrade == null }
            if (firstBodyLine != null && '·' in lines[start]) {
                val split = Regex("""((?:(?i:grade)\s*:?\s*)?[A-F][+-]?)\s*·\s*(.+)""").matchEntire(firstBodyLine)
                if (split != null) {
                    leadingGrade = split.groupValues[1]
                    firstBodyLine = split.groupValues[2]
                }
            }
            val block = lines.subList(start + 1, end).toMutableList()

            // Blank-line separated groups of the entry's lines.
            val groups = mutableListOf<MutableList<String>>()
            var buf = mutableListOf<String>()
            firstBodyLine?.let { buf.add(it) }
            for (l in block) if (l.isEmpty()) { if (buf.isNotEmpty()) { groups += buf; buf = mutableListOf() } } else buf.add(l)
            if (buf.isNotEmpty()) groups += buf
            // Leading grade lines are dropped; the first one is kept as the grade if none was seen yet.
            var keptLeadingGrade = leadingGrade
            while (groups.firstOrNull()?.firstOrNull()?.let(grade::matches) == true) {
                if (keptLeadingGrade == null) keptLeadingGrade = groups[0][0]
                groups[0].removeAt(0)
                if (groups[0].isEmpty()) groups.removeAt(0)
            }

            // Read whole groups. Once a group has given a contact, the entry
            // ends unless the next group carries access details; at most five.
            val chosen = mutableListOf<MutableList<String>>()
            for ((i, g) in groups.withIndex()) {
                chosen += g
                val hasContact = extractContacts(g.joinToString(" ")).isNotEmpty()
                val next = groups.getOrNull(i + 1)
                if (hasContact && (next == null || !isAccess(next.joinToString(" ")))) break
                if (chosen.size >= 5) break
            }
            // A short trailing line on the name group is kept apart as the area.
            val nameGroup = chosen.firstOrNull() ?: emptyList()
            var titleText = nameGroup.joinToString(" ")
            var region: String? = null
            if (nameGroup.size >= 2 && nameGroup.last().length <= 30 &&
                Regex("""\p{L}{3}""").containsMatchIn(nameGroup.dropLast(1).joinToString(" "))) {
                region = nameGroup.last()
                titleText = nameGroup.dropLast(1).joinToString(" ")
            }
            val body = listOfNotNull(region?.let { "Area: $it" }, "")
            val bodyLines = body + chosen.drop(1).flatMap { it + "" }
            val item = build(titleText, bodyLines, heading = "", splitTitle = false)
                ?: run { skipped++; return@forEachIndexed }
            val merged = if (keptLeadingGrade != null)
                item.copy(detail = (item.detail + "\nGrade given in the document: $keptLeadingGrade").trim())
            else item
            fun score(i: Item) = (if (i.contact.isNotEmpty()) 100_000 else 0) +
                minOf(i.detail.length + i.accessNotes.length, 2_000) -
                (if ("(see" in i.title) 50_000 else 0)
            best.getOrPut(idNumber) { mutableListOf() }.add(score(merged) to merged)
        }
        // Within an ID, add the other occurrences' lines the winner lacks.
        val finished = best.values.map { group ->
            val (_, winner) = group.maxBy { it.first }
            val detailText = "${winner.detail} ${winner.accessNotes}".replace(Regex("\\s+"), " ")
            val extra = group.map { it.second }
                .filter { it !== winner && "(see" !in it.title }
                .flatMap { (it.detail + "\n" + it.accessNotes).lines() }
                .map(String::trim)
                .filter { it.length > 3 && !detailText.contains(it.replace(Regex("\\s+"), " ")) }
                .filterNot { it.startsWith("Area:") || it.startsWith("Grade given") }
                .distinct()
            if (extra.isEmpty()) winner
            else winner.copy(detail = (winner.detail + "\nAlso listed in the document: " +
                extra.joinToString("; ").take(500)).trim())
        }
        return finish(
            finished, skipped,
            notes + "Read the ${best.size} numbered entries; an ID that appears in several sections was merged into the fullest version.",
            "numbered entries",
        )
    }

    private fun fromList(lines: List<String>, notes: List<String>): Result {
        val items = mutableListOf<Item>()
        var heading = ""
        var skipped = 0
        var i = 0
        while (i < lines.size) {
            val l = lines[i]
            val headingMatch = HEADING.matchEntire(l)
            if (headingMatch != null) { heading = headingMatch.groupValues[1]; i++; continue }
            val bullet = LIST.matchEntire(l)
            if (bullet != null) {
                val body = mutableListOf(bullet.groupValues[1])
                i++
                // Collect continuation lines until a blank line, the next bullet or a heading.
                while (i < lines.size && lines[i].isNotEmpty() && !LIST.matches(lines[i]) && !HEADING.matches(lines[i])) {
                    body += lines[i]; i++
                }
                val item = build(body.first(), body.drop(1), heading, splitTitle = true)
                if (item == null) skipped++ else items += item
                continue
            }
            i++
        }
        return finish(items, skipped, notes, "list items")
    }

    /** Blank-line separated paragraphs - one entry each, the first line its title. */
    private fun fromParagraphs(lines: List<String>, notes: List<String>): Result {
        val items = mutableListOf<Item>()
        var skipped = 0
        var heading = ""
        var buf = mutableListOf<String>()
        fun flush() {
            if (buf.isEmpty()) return
            val whole = buf.joinToString(" ")
            // A paragraph with no contact is not read as a resource; it counts as skipped.
            val item = if (extractContacts(whole).isEmpty()) null
                       else build(buf.first(), buf.drop(1), heading, splitTitle = true)
            if (item != null) items += item else skipped++
            buf = mutableListOf()
        }
        lines.forEach { l ->
            HEADING.matchEntire(l)?.let { flush(); heading = it.groupValues[1]; return@forEach }
            if (l.isEmpty()) flush() else buf.add(l)
        }
        flush()
        val extra = if (items.isEmpty())
            listOf("No entries with a phone number, web address or email were found. A document with numbered entries, a list or a table reads best.")
        else emptyList()
        return finish(items, skipped, notes + extra, "paragraphs with contact details")
    }

    // ---------- Assembly ----------

    /**
     * Joins a line onto the one before it when it reads as that line's
     * wrapped continuation: it starts lowercase, or the line before is long.
     */
    fun joinWrapped(lines: List<String>): List<String> {
        val out = mutableListOf<String>()
        for (l in lines) {
            val prev = out.lastOrNull()
            if (prev != null && l.isNotEmpty() && prev.isNotEmpty() &&
                !LABEL.containsMatchIn(l) && !LIST.matches(l) && !URL_LINE.matches(l) &&
                !ANCHOR.matches(l) && !URL_LINE.matches(prev) && prev.last() !in ".!?;" &&
                (l[0].isLowerCase() || prev.length >= 38)) {
                out[out.size - 1] = "$prev $l"
            } else out += l
        }
        return out
    }

    private fun build(titleLine: String, body: List<String>, heading: String, splitTitle: Boolean): Item? {
        val contacts = linkedSetOf<String>()
        var title = cleanMarkup(titleLine, contacts)
        val detail = mutableListOf<String>()
        val access = mutableListOf<String>()
        val addresses = mutableListOf<String>() // collected together, joined once
        val lines = ArrayDeque(body)

        if (splitTitle) {
            // The title keeps what comes before the match; what follows becomes the first body line.
            val m = Regex("""\s+[-–—]\s+|:\s+""").find(title)
            if (m != null && m.range.first in 3..90) {
                lines.addFirst(title.substring(m.range.last + 1).trim())
                title = title.substring(0, m.range.first).trim()
            }
        }
        title = title.trim(' ', '-', '–', '—', ':', ';', ',', '*', '•', '|').take(MAX_TITLE)
        if (title.length < 3 || title.count(Char::isLetter) < 2) return null

        // Set after a street address without a locality, so a following locality-only line joins it.
        var continuesAddress = false
        for (entry in joinWrapped(lines.toList())) {
            val clean = cleanMarkup(entry, contacts)
            if (clean.isEmpty() || NO_INFORMATION.matches(clean)) continue

            val found = extractContacts(clean)
            contacts += found
            // Links and emails are cut from the line; phone numbers stay in it.
            val remainder = found.filter { it.startsWith("http", true) || it.startsWith("www", true) || '@' in it }
                .fold(clean) { c, u -> c.replace(u, "") }
                .replace(Regex("\\s+"), " ").trim().trimEnd(':', ',', ';', '-', '–', '—', '|', '/').trim()
            var stripped = remainder
            found.forEach { stripped = stripped.replace(it, "") }
            val unlabelled = stripped.replace(Regex("""(?i)\b(?:phone|tel|call|website|web|url|email|contact|visit)\b"""), "")
                .replace(Regex("[^\\p{L}\\p{N}]"), "")

            // A line holding only contacts and their labels has nothing left to file.
            if (remainder.isEmpty() || (found.isNotEmpty() && unlabelled.isEmpty())) continue

            val explicit = ADDRESS_LABEL.matchEntire(remainder)?.takeIf {
                it.groupValues[1].startsWith("address", true) ||
                STREET.containsMatchIn(it.groupValues[2]) || LOCALITY.containsMatchIn(it.groupValues[2])
            }?.groupValues?.get(2)
            val streetAddr = addressIn(remainder)
            when {
                explicit != null -> addresses += explicit
                // A line that is only a locality continues the address above it.
                LOCALITY.matchEntire(remainder) != null && addresses.isNotEmpty() && continuesAddress ->
                    addresses[addresses.lastIndex] = addresses.last() + ", " + remainder
                LOCALITY.matchEntire(remainder) != null -> addresses += remainder
                // The line is the address, give or take a couple of characters.
                streetAddr != null && remainder.trimEnd('.', ',', ';', ' ').length <= streetAddr.length + 2 -> addresses += streetAddr
                // An address with more on the line: the line is kept as well.
                streetAddr != null && remainder.length <= 220 -> { addresses += streetAddr; access += remainder }
                streetAddr != null -> { addresses += streetAddr; detail += remainder }
                isAccess(remainder) && remainder.length <= 220 -> access += remainder
                else -> detail += remainder
            }
            continuesAddress = streetAddr != null && LOCALITY.find(streetAddr) == null && explicit == null
        }
        // Addresses before everything: where is the first thing asked.
        access.addAll(0, addresses.distinct().map { "Address: $it" })
        detail.removeAll(detail.filter(String::isEmpty))

        val body = detail.joinToString("\n").take(MAX_DETAIL)
        // A contact can also live inside the body text.
        contacts += extractContacts(body)
        val checked = DATE_NOTE.find("$body ${access.joinToString(" ")}")?.groupValues?.get(1).orEmpty()

        return Item(
            category = classify(title, "$body ${access.joinToString(" ")}", heading),
            title = title,
            detail = body,
            contact = contacts.take(6).joinToString("\n"),
            accessNotes = access.joinToString("\n").take(MAX_DETAIL),
            checkedDate = isoDate(checked),
        )
    }

    /**
     * A document's date as ISO yyyy-MM-dd, the only form backups and packs accept; empty when the
     * date cannot be read (2024-03-14, 3/14/2024, 3/14/24, March 14, 2024 and Mar. 14 2024 can).
     */
    private fun isoDate(value: String): String {
        val v = value.trim().replace(Regex("(?<=[A-Za-z])\\.|,"), "").replace(Regex("\\s+"), " ")
        for (pattern in listOf("yyyy-MM-dd", "M/d/yyyy", "M/d/yy", "MMMM d yyyy", "MMM d yyyy")) {
            try {
                return LocalDate.parse(v, DateTimeFormatter.ofPattern(pattern, Locale.US)).toString()
            } catch (e: DateTimeParseException) {
                // Not this form; try the next.
            }
        }
        return ""
    }

    /** Strips markup from a line; http/www link targets it finds go into [contacts]. */
    private fun cleanMarkup(text: String, contacts: MutableSet<String>): String {
        // Keep a link's address before discarding the markup around the label.
        Regex("""\[([^\]]*)]\(([^)\s]+)\)""").findAll(text).forEach { m ->
            val url = m.groupValues[2]
            if (url.startsWith("http", true) || url.startsWith("www", true)) contacts += url
        }
        return text
            .replace(Regex("""\[([^\]]*)]\(([^)\s]+)\)"""), "\$1")
            .replace("**", "").replace("__", "").replace("`", "")
            .replace(Regex("""^(?:[-*+•>]|#{1,6})\s+"""), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    fun extractContacts(text: String): List<String> {
        val hits = mutableListOf<Pair<Int, String>>()
        URL.findAll(text).forEach { hits += it.range.first to it.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '\'', '"') }
        EMAIL.findAll(text).forEach { hits += it.range.first to it.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '\'', '"') }
        PHONE.findAll(text).forEach { m ->
            // A number right after a fax label is not a way to reach anyone.
            val before = text.substring(maxOf(0, m.range.first - 12), m.range.first)
            if (!FAX_BEFORE.containsMatchIn(before)) hits += m.range.first to m.value.trim()
        }
        SHORT_CODE.findAll(text).forEach { hits += it.range.first to it.groupValues[1] }
        // In the order they appear in the text.
        return hits.sortedBy { it.first }.map { it.second }.distinct()
    }

    /** Joins a URL that was wrapped across lines. */
    fun unwrapUrls(lines: List<String>): List<String> {
        val out = mutableListOf<String>()
        var i = 0
        fun urlLike(s: String) = URL_LINE.matches(s)
        while (i < lines.size) {
            var line = lines[i]
            while (urlLike(line) && i + 1 < lines.size) {
                val next = lines[i + 1]
                // A continuation that starts uppercase joins only a long URL.
                val headline = next.isNotEmpty() && !next.contains(' ') && !ANCHOR.matches(next) && !urlLike(next) &&
                    !LIST.matches(next) && !HEADING.matches(next) && !next.matches(Regex("""[\d().,+/-]+"""))
                val joins = headline && (!next[0].isUpperCase() ||
                    (line.length >= 45 && next.length >= 3 && next.any { it in "/?=&%_#." }))
                if (!joins) break
                line += next; i++
            }
            out += line; i++
        }
        return out
    }

    private fun finish(items: List<Item>, skipped: Int, notes: List<String>, mode: String): Result {
        // Same name AND same first contact is a duplicate; a shared contact alone is not.
        val seen = HashSet<String>()
        val kept = mutableListOf<Item>()
        var dropped = skipped
        for (item in items) {
            val key = item.title.lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "") + "|" +
                item.contact.lines().firstOrNull().orEmpty().lowercase()
            if (seen.add(key)) kept += item else dropped++
        }
        val allNotes = notes.toMutableList()
        // Capped at the limit: the first entries are kept, the rest counted as skipped and stated.
        if (kept.size > MAX_ITEMS) {
            allNotes += "Only the first $MAX_ITEMS of ${kept.size} entries were kept; import the rest in a second file."
            return Result(kept.take(MAX_ITEMS), dropped + (kept.size - MAX_ITEMS), allNotes, mode)
        }
        return Result(kept, dropped, allNotes, mode)
    }

    /** Whether a paste of this size keeps the field within what the import accepts. Pure. */
    fun pasteFits(current: Int, replaced: Int, inserted: Int): Boolean =
        current.toLong() - replaced + inserted <= MAX_PASTE_CHARS.toLong()
}
