/*
 * Turns the bytes of an imported file into plain text or a table of string rows. It picks a reader
 * from the leading bytes, the file name and the look of the decoded text. read is the entry point
 * and wraps readUnguarded, which tries PDF, then ZIP-based word-processor documents, then rejects
 * binary data, then decodes the rest and tries JSON records, HTML and delimited text before
 * settling on plain text or Markdown. The HTML and OpenDocument paths share stripTags, unescape
 * and squeeze, applied in that order, while Word paragraphs go through paragraphText. Caps on
 * input size, unzipped bytes, rows, cells, JSON depth and string length bound the work done for
 * any one file.
 */
package com.sollemex.fieldwatch.field

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.zip.ZipInputStream

internal object DocText {

    /** Whether the bytes are a Field Watch pack: a zero byte, the length of "FIELDWATCH", then that magic. */
    fun isFieldWatchPack(bytes: ByteArray): Boolean {
        // The check needs two leading bytes plus the ten magic bytes, so anything shorter than 12
        // bytes is never a pack, and the second byte must equal 10.
        val magic = "FIELDWATCH".toByteArray(Charsets.US_ASCII)
        return bytes.size >= magic.size + 2 && bytes[0] == 0.toByte() && bytes[1] == magic.size.toByte() &&
            magic.indices.all { bytes[it + 2] == magic[it] }
    }

    /** A document the reader could read: plain [Text] or a [Table] of rows. */
    sealed class Doc {
        /**
         * kind is a short label for the user, such as "PDF (3 pages)" or "CSV"; notes carry
         * warnings, and in this object only the PDF path fills them.
         */
        abstract val kind: String
        abstract val notes: List<String>
    }

    class Text(val text: String, override val kind: String, override val notes: List<String> = emptyList()) : Doc()
    class Table(
        val rows: List<List<String>>,
        override val kind: String,
        override val notes: List<String> = emptyList(),
    ) : Doc()

    /**
     * Every rejection carries a message meant to be shown to the user as it stands; read also
     * turns stack and memory errors into this type.
     */
    class Unsupported(message: String) : Exception(message)

    /**
     * The input limit is checked before any parsing: 25 × 1024 × 1024 = 26,214,400 bytes. MAX_ROWS
     * caps CSV and JSON rows, MAX_CELL truncates each cell and MAX_UNZIPPED caps the decompressed
     * bytes read from an archive.
     */
    const val MAX_BYTES = 25 * 1024 * 1024
    private const val MAX_ROWS = 20_000
    private const val MAX_CELL = 4_000
    private const val MAX_UNZIPPED = 30 * 1024 * 1024

    /** Deepest JSON nesting that is read; deeper input is rejected. */
    private const val MAX_JSON_DEPTH = 12

    /**
     * Only the two Errors below are translated; an Unsupported thrown inside passes through
     * unchanged.
     */
    fun read(name: String, bytes: ByteArray): Doc = try {
        readUnguarded(name, bytes)
    } catch (e: StackOverflowError) {
        // These are Errors, not Exceptions; they are turned into a message for the user here.
        throw Unsupported("This file is nested too deeply to read safely. Nothing was imported.")
    } catch (e: OutOfMemoryError) {
        throw Unsupported("This file needs more memory than the phone can give it. Nothing was imported; try a smaller file.")
    }

    private fun readUnguarded(name: String, bytes: ByteArray): Doc {
        if (bytes.isEmpty()) throw Unsupported("The file is empty.")
        if (bytes.size > MAX_BYTES) throw Unsupported("The file is larger than 25 MB.")
        val lower = name.lowercase()
        // Only the first 16 bytes are mapped, one char per byte through ISO-8859-1, so leading
        // whitespace can be skipped before looking for the PDF header without decoding the whole
        // file.
        val headAscii = String(bytes, 0, minOf(bytes.size, 16), Charsets.ISO_8859_1)
            .trimStart()

        // The header wins over the name, and a .pdf name alone is not enough because
        // PdfText.looksLikePdf must also accept the bytes. The PDF and archive checks come before
        // looksBinary because both formats are binary and would otherwise be rejected.
        if (headAscii.startsWith("%PDF-") || (lower.endsWith(".pdf") && PdfText.looksLikePdf(bytes))) {
            val out = try {
                PdfText.extract(bytes)
            } catch (e: PdfText.UnsupportedPdf) {
                throw Unsupported(e.message ?: "This PDF could not be read.")
            }
            // A PDF whose extracted text is blank is rejected rather than imported as an empty
            // document.
            if (out.text.isBlank()) {
                throw Unsupported(
                    "This PDF holds no text that can be read. It may be a scan or a photograph of pages; " +
                        "export or copy the text and import that instead.",
                )
            }
            val notes = if (out.unreadableRuns > 0) {
                listOf("Some text in this PDF uses fonts that cannot be decoded, so parts of it were left out.")
            } else {
                emptyList()
            }
            return Text(out.text, "PDF (${out.pages} pages)", notes)
        }
        // Any file starting with these four bytes goes to zipDocument whatever its name, and it
        // never falls back to the text readers, even when it holds neither document part.
        if (bytes.size >= 4 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte() &&
            bytes[2] == 3.toByte() && bytes[3] == 4.toByte()
        ) {
            return zipDocument(bytes) // .docx / .odt
        }
        if (looksBinary(bytes)) {
            throw Unsupported("This file is not a type Field Watch can read. Use PDF, Word (.docx), text, Markdown, HTML, CSV or JSON.")
        }
        // From here the bytes are treated as text; decode picks the charset, head serves only
        // detection, and the readers get raw with its leading whitespace intact.
        val raw = decode(bytes)
        val head = raw.trimStart()
        // JSON is tried when the name says so or the text opens with a brace or bracket; json
        // returns null both on a parse failure and when no array of objects is found.
        if (lower.endsWith(".json") || head.startsWith("{") || head.startsWith("[")) {
            json(raw)?.let { return it }
            // Only a .json name demands records; other {- or [-prefixed text falls through to the readers below.
            if (lower.endsWith(".json")) {
                throw Unsupported("This JSON file does not hold a list of records Field Watch can read.")
            }
        }
        // HTML is recognised by its name, or by an html, body, table or doctype tag anywhere in
        // the first 2000 characters of the trimmed text.
        if (lower.endsWith(".html") || lower.endsWith(".htm") ||
            head.take(2000).contains(Regex("(?i)<(?:html|body|table|!doctype html)"))
        ) {
            return Text(htmlToText(raw), "HTML")
        }
        // A .csv or .tsv name only makes csv try; if csv returns null, the text is still imported
        // as plain text.
        if (lower.endsWith(".csv") || lower.endsWith(".tsv") || looksDelimited(raw)) {
            csv(raw)?.let { return it }
        }
        val kind = when {
            lower.endsWith(".md") || lower.endsWith(".markdown") -> "Markdown"
            else -> "text"
        }
        return Text(raw, kind)
    }

    private fun looksBinary(bytes: ByteArray): Boolean {
        // A UTF-16 text file is full of NULs, so "contains a zero byte" cannot mean "binary" on its own.
        val scanned = minOf(bytes.size, 4096)
        val bom16 = bytes.size >= 2 &&
            ((bytes[0].u() == 0xFF && bytes[1].u() == 0xFE) || (bytes[0].u() == 0xFE && bytes[1].u() == 0xFF))
        // A UTF-16 byte-order mark skips the scan entirely, so such files always go on to decode.
        if (bom16) return false
        // A byte counts as suspicious when it is 0–8, or 14–31 other than 27; tab, line feed,
        // vertical tab, form feed, carriage return and 27 are allowed. More than one suspicious
        // byte in fifty means binary. For 4096 scanned bytes the limit is 81, so 82 suspicious
        // bytes reject the file; under 50 bytes the limit is 0, so a single one does.
        var suspicious = 0
        for (i in 0 until scanned) {
            val b = bytes[i].u()
            if (b == 0 || (b < 9) || (b in 14..31 && b != 27)) suspicious++
        }
        return suspicious > scanned / 50
    }

    /** Decode bytes to text: UTF-16 BOMs, UTF-8 BOM, then UTF-8, falling back to Windows-1252. */
    fun decode(bytes: ByteArray): String {
        if (bytes.size >= 2 && bytes[0].u() == 0xFF && bytes[1].u() == 0xFE) {
            return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        }
        if (bytes.size >= 2 && bytes[0].u() == 0xFE && bytes[1].u() == 0xFF) {
            return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        }
        val offset = if (bytes.size >= 3 && bytes[0].u() == 0xEF && bytes[1].u() == 0xBB && bytes[2].u() == 0xBF) 3 else 0
        val utf8 = String(bytes, offset, bytes.size - offset, Charsets.UTF_8)
        // Any replacement character in the UTF-8 result, whether from invalid bytes or present in
        // the file itself, makes the whole text decode again as Windows-1252, with a UTF-8 BOM
        // still skipped.
        return if (utf8.contains('\uFFFD')) String(bytes, offset, bytes.size - offset, WINDOWS_1252) else utf8
    }

    /**
     * Reads a byte as 0–255 so comparisons with values such as 0xFF work, where a plain toInt
     * would give -1.
     */
    private fun Byte.u() = toInt() and 0xFF

    // Kotlin's Charsets has no Windows-1252, so it is looked up by name.
    private val WINDOWS_1252 = Charset.forName("windows-1252")

    // --- .docx (WordprocessingML) and .odt (OpenDocument) ---

    private fun zipDocument(bytes: ByteArray): Doc {
        // Only these two entries are kept in memory; every other entry is passed over by moving to
        // the next one.
        val wanted = setOf("word/document.xml", "content.xml")
        val found = HashMap<String, ByteArray>()
        try {
            ZipInputStream(bytes.inputStream()).use { zip ->
                var entry = zip.nextEntry
                // total counts decompressed bytes over all wanted entries together, so an archive
                // that is small on disk but inflates past MAX_UNZIPPED (31,457,280 bytes) stops
                // mid-read.
                var total = 0L
                while (entry != null) {
                    if (!entry.isDirectory && entry.name in wanted) {
                        val out = ByteArrayOutputStream()
                        val buf = ByteArray(16 * 1024)
                        while (true) {
                            val n = zip.read(buf)
                            if (n < 0) break
                            total += n
                            if (total > MAX_UNZIPPED) throw Unsupported("The document expands to more than 30 MB, so it was not opened.")
                            out.write(buf, 0, n)
                        }
                        found[entry.name] = out.toByteArray()
                    }
                    entry = zip.nextEntry
                }
            }
        } catch (e: Unsupported) {
            throw e
        } catch (e: Exception) {
            throw Unsupported("The file could not be opened as a document.")
        }
        // When an archive holds both parts, the Word part wins.
        found["word/document.xml"]?.let { return Text(docxText(String(it)), "Word document") }
        found["content.xml"]?.let { return Text(odtText(String(it)), "OpenDocument text") }
        throw Unsupported("This archive is not a Word or OpenDocument text file.")
    }

    /**
     * Pull readable text out of word/document.xml. Paragraphs become lines, headings become Markdown headings,
     * list items become bullets, and tables become Markdown tables.
     */
    fun docxText(xml: String): String {
        val out = StringBuilder()
        // Tables come first in the alternation, so a table's inner paragraphs are consumed with it
        // and never read again as free paragraphs. The lazy matches stop at the nearest closing
        // tag, and <w:p/> is an empty paragraph that yields a blank line.
        Regex("<w:tbl[ >].*?</w:tbl>|<w:p[ >].*?</w:p>|<w:p/>", RegexOption.DOT_MATCHES_ALL)
            .findAll(xml).forEach { match ->
                val block = match.value
                if (block.startsWith("<w:tbl")) {
                    // Each row becomes a list of cells. A cell's paragraphs are joined with
                    // spaces, and any '|' becomes '/' so it cannot split a Markdown column.
                    val rows = Regex("<w:tr[ >].*?</w:tr>", RegexOption.DOT_MATCHES_ALL).findAll(block)
                        .map { row ->
                            Regex("<w:tc[ >].*?</w:tc>", RegexOption.DOT_MATCHES_ALL).findAll(row.value)
                                .map { cell ->
                                    Regex("<w:p[ >].*?</w:p>", RegexOption.DOT_MATCHES_ALL)
                                        .findAll(cell.value).joinToString(" ") { paragraphText(it.value) }
                                        .trim().replace("|", "/")
                                }
                                .toList()
                        }.toList()
                    if (rows.isNotEmpty()) {
                        out.append('\n')
                        rows.forEachIndexed { i, cells ->
                            out.append("| ").append(cells.joinToString(" | ")).append(" |\n")
                            // The separator follows the first row only and has one " --- |" per
                            // cell of that row, making that row the Markdown header; cells [A, B]
                            // give "| A | B |" then "| --- | --- |".
                            if (i == 0) out.append("|").append(" --- |".repeat(cells.size)).append('\n')
                        }
                        out.append('\n')
                    }
                } else {
                    val text = paragraphText(block)
                    // The style id comes from w:pStyle, and any style starting with heading or
                    // title, in any case, gives a single "#" line.
                    val style = Regex("<w:pStyle w:val=\"([^\"]+)\"").find(block)?.groupValues?.get(1).orEmpty()
                    val heading = Regex("(?i)^(?:heading|title)\\s*(\\d?)").find(style)
                    // Any numbering properties mark a list item, whatever the list's format.
                    val bullet = block.contains("<w:numPr>")
                    when {
                        // A blank paragraph adds one newline; squeeze later folds runs of blank
                        // lines into one.
                        text.isBlank() -> out.append('\n')
                        heading != null -> out.append("\n# ").append(text).append("\n\n")
                        bullet -> out.append("- ").append(text).append('\n')
                        else -> out.append(text).append("\n\n")
                    }
                }
            }
        return squeeze(out.toString())
    }

    private fun paragraphText(p: String): String {
        val sb = StringBuilder()
        // <w:t> matches with or without attributes, but <w:tbl> and <w:tc> do not, because the
        // name must be followed by a space or '>'. Runs are appended in order with no separator,
        // so a word split across runs joins back up.
        Regex("<w:t(?: [^>]*)?>(.*?)</w:t>|<w:tab/>|<w:br/>", RegexOption.DOT_MATCHES_ALL)
            .findAll(p).forEach { t ->
                when {
                    // Tabs stay tabs and line breaks become spaces, keeping the paragraph on one
                    // line.
                    t.value.startsWith("<w:tab") -> sb.append('\t')
                    t.value.startsWith("<w:br") -> sb.append(' ')
                    else -> sb.append(unescape(t.groupValues[1]))
                }
            }
        return sb.toString().trim()
    }

    fun odtText(xml: String): String {
        // Each paragraph or heading start gets a newline before it, and each paragraph, heading or
        // list-item end becomes one, so every block lands on its own line. Tags are stripped
        // before unescaping so that an escaped "&lt;" in the text is not taken for a tag.
        val body = Regex("<text:(?:p|h)[ >]").replace(xml, "\n$0")
        val ends = Regex("</text:(?:p|h|list-item)>").replace(body, "\n")
        val breaks = Regex("<text:line-break/>").replace(ends, " ")
        val tabs = Regex("<text:tab/>").replace(breaks, "\t")
        return squeeze(unescape(stripTags(tabs)))
    }

    // --- HTML ---

    fun htmlToText(html: String): String {
        // Drop <script>/<style>/<head> CONTENT, not just their tags - otherwise their code and CSS end up in the text.
        val noBlocks = stripBlocks(html)
        // List items start a "- " line, cell ends become tabs, block ends become newlines and
        // headings of every level become "# " lines. All of this runs before stripTags, which then
        // removes every remaining tag.
        val structured = noBlocks
            .replace(Regex("(?i)<li[^<>]*>"), "\n- ")
            .replace(Regex("(?i)</t[dh]>"), "\t")
            .replace(Regex("(?i)</tr>|<br\\s*/?>|</p>|</div>|</h[1-6]>|</li>|</ul>|</ol>|</table>"), "\n")
            .replace(Regex("(?i)<h([1-6])[^<>]*>"), "\n# ")
        return squeeze(unescape(stripTags(structured)))
    }

    private val blockTags = listOf("script", "style", "head")

    internal fun stripBlocks(html: String): String {
        val out = StringBuilder(html.length)
        var i = 0
        val unclosed = HashSet<String>()
        while (i < html.length) {
            val lt = html.indexOf('<', i)
            if (lt < 0) {
                out.append(html, i, html.length)
                break
            }
            out.append(html, i, lt)
            // A block tag matches only when its name is followed by '>', '/', whitespace or the
            // end of the text, ignoring case; so <header> and <styles> are left for stripTags.
            val tag = blockTags.firstOrNull { name ->
                html.regionMatches(lt + 1, name, 0, name.length, ignoreCase = true) &&
                    (lt + 1 + name.length >= html.length ||
                        html[lt + 1 + name.length].let { it == '>' || it == '/' || it.isWhitespace() })
            }
            if (tag == null) {
                out.append('<')
                i = lt + 1
                continue
            }
            // An opening tag with no '>' ends the scan, and the rest is copied as it is.
            val tagEnd = html.indexOf('>', lt)
            if (tagEnd < 0) {
                out.append(html, lt, html.length)
                break
            }
            // A block with no close never gets one, so every search after it is wasted.
            val close = if (tag in unclosed) -1 else html.indexOf("</$tag>", tagEnd + 1, ignoreCase = true)
            // With no close, the opening tag is copied through for stripTags to remove, and the
            // block's content stays in the text.
            if (close < 0) {
                unclosed.add(tag)
                out.append(html, lt, tagEnd + 1)
                i = tagEnd + 1
                continue
            }
            // A matched block, tags and content together, becomes one space so the words on either
            // side stay apart. The skip is the length of "</" + name + ">", for example 5 + 3 = 8
            // for "</style>".
            out.append(' ')
            i = close + tag.length + 3
        }
        return out.toString()
    }

    /**
     * Remove tags. From a '<' with no later '>' the rest of the text is kept as it is; an empty "<>" is kept too.
     */
    internal fun stripTags(s: String): String {
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val lt = s.indexOf('<', i)
            if (lt < 0) {
                out.append(s, i, s.length)
                break
            }
            out.append(s, i, lt)
            val gt = s.indexOf('>', lt + 1)
            if (gt < 0) {
                out.append(s, lt, s.length)
                break
            }
            if (gt == lt + 1) out.append("<>")
            i = gt + 1
        }
        return out.toString()
    }

    /**
     * "&amp;" is replaced last so "&amp;lt;" ends as "&lt;" rather than "<". Numeric references
     * outside 1–0x10FFFF, or too long for an Int, are dropped: "&#65;" gives "A" and "&#0;" gives
     * nothing. Named entities other than these six stay as they are.
     */
    private fun unescape(s: String): String = s
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&nbsp;", " ")
        .replace(Regex("&#(\\d+);")) { m ->
            m.groupValues[1].toIntOrNull()?.takeIf { it in 1..0x10FFFF }?.let { String(Character.toChars(it)) } ?: ""
        }
        .replace(Regex("&#x([0-9a-fA-F]+);")) { m ->
            m.groupValues[1].toIntOrNull(16)?.takeIf { it in 1..0x10FFFF }?.let { String(Character.toChars(it)) } ?: ""
        }
        .replace("&amp;", "&")

    /**
     * Trim the end of every line, collapse runs of blank lines into one and trim the whole; the line
     * structure is kept.
     */
    private fun squeeze(s: String): String = s
        .replace("\r", "").replace('\u00A0', ' ')
        .lines().joinToString("\n") { it.trimEnd() }
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()

    // --- CSV ---

    private fun looksDelimited(text: String): Boolean {
        // This needs at least three non-blank lines among the first eight, each with the same
        // count, at least two, of one delimiter. "a,b,c" on three lines gives counts 2, 2, 2 and
        // passes, while a two-column file with one comma per line does not.
        val lines = text.lineSequence().filter { it.isNotBlank() }.take(8).toList()
        if (lines.size < 3) return false
        return listOf(',', '\t', ';').any { d ->
            val counts = lines.map { line -> line.count { it == d } }
            counts[0] >= 2 && counts.all { it == counts[0] }
        }
    }

    fun csv(text: String): Table? {
        val first = text.lineSequence().firstOrNull { it.isNotBlank() } ?: return null
        // The delimiter is whichever of comma, tab and semicolon occurs most often in the first
        // non-blank line, with ties going to the earlier one in that list; a line with none of
        // them means no table.
        val delim = listOf(',', '\t', ';').maxByOrNull { d -> first.count { it == d } } ?: ','
        if (first.count { it == delim } < 1) return null

        val rows = ArrayList<List<String>>()
        var cell = StringBuilder()
        var row = ArrayList<String>()
        var inQuotes = false

        // One cell and one row are kept open. endCell trims the cell and clips it to MAX_CELL
        // characters, and endRow drops rows whose cells are all empty, so blank lines vanish.
        fun endCell() { row.add(cell.toString().trim().take(MAX_CELL)); cell = StringBuilder() }
        fun endRow() { endCell(); if (row.any { it.isNotEmpty() }) rows.add(row); row = ArrayList() }

        var i = 0
        // Quoted fields may span newlines. Scanning stops once MAX_ROWS rows are kept, and the
        // rest of the text is ignored.
        while (i < text.length && rows.size < MAX_ROWS) {
            val c = text[i]
            when {
                inQuotes -> when {
                    // Inside quotes, a doubled quote is a literal quote and only a lone quote
                    // closes the field; characters after the closing quote are added to the same
                    // cell.
                    c == '"' && i + 1 < text.length && text[i + 1] == '"' -> { cell.append('"'); i++ }
                    c == '"' -> inQuotes = false
                    else -> cell.append(c)
                }
                // A quote opens quoting only as the first character of a cell and is kept as text
                // anywhere else. Carriage returns outside quotes are dropped, so CRLF lines work.
                c == '"' && cell.isEmpty() -> inQuotes = true
                c == delim -> endCell()
                c == '\n' -> endRow()
                c == '\r' -> {}
                else -> cell.append(c)
            }
            i++
        }
        // Flushes a last line that has no trailing newline.
        if (cell.isNotEmpty() || row.isNotEmpty()) endRow()
        val width = rows.firstOrNull()?.size ?: return null
        // A table needs a header and at least one data row, and at least two columns in the
        // header; otherwise the text is not treated as a table.
        if (rows.size < 2 || width < 2) return null
        // Pad or clip every row to the header's width.
        val table = rows.map { r ->
            if (r.size >= width) r.take(width) else r + List(width - r.size) { "" }
        }
        return Table(table, "CSV")
    }

    // --- JSON ---

    private fun json(text: String): Table? {
        // Any parse error, including running past the end of the text, makes json return null.
        val root: Any? = try {
            JsonReader(text).parse()
        } catch (e: Exception) {
            return null
        }
        // Find the largest array of objects - usually the records - then rectangularize it.
        val records = findRecords(root) ?: return null
        // Non-object items in the chosen array are skipped, and the first MAX_ROWS objects are
        // kept.
        val rows = records.filterIsInstance<Map<*, *>>().take(MAX_ROWS)
        if (rows.isEmpty()) return null
        // Columns are the union of flattened keys in first-seen order, capped at 60, and the
        // header row holds the column names themselves. A record without a column gets an empty
        // cell.
        val columns = LinkedHashSet<String>()
        val flat = rows.map { row ->
            LinkedHashMap<String, String>().also { flatten("", row, it, 0); columns.addAll(it.keys) }
        }
        val cols = columns.take(60)
        val table = listOf(cols) + flat.map { r -> cols.map { r[it].orEmpty() } }
        return Table(table, "JSON")
    }

    /**
     * Looks at most three object levels down. A list is taken when any item is an object; from an
     * object, the largest candidate among its values wins, with the first one kept on ties. A
     * top-level array of objects is returned at once.
     */
    private fun findRecords(v: Any?, depth: Int = 0): List<Any?>? {
        if (depth > 3) return null
        return when (v) {
            is List<*> -> if (v.any { it is Map<*, *> }) v else null
            is Map<*, *> -> v.values.mapNotNull { findRecords(it, depth + 1) }.maxByOrNull { it.size }
            else -> null
        }
    }

    /**
     * Nested object keys are joined with spaces, so {"geo": {"lat": 1}} gives the column "geo
     * lat". Objects below the third level are dropped, which makes "a b c" the longest possible
     * key. Lists keep only their scalar items, joined with "; ", and nulls add no key.
     */
    private fun flatten(prefix: String, v: Any?, out: MutableMap<String, String>, depth: Int) {
        when {
            v is Map<*, *> -> if (depth < 3) {
                v.forEach { (k, value) ->
                    val key = if (prefix.isEmpty()) "$k" else "$prefix $k"
                    flatten(key, value, out, depth + 1)
                }
            }
            v is List<*> -> out[prefix] = v.filterNot { it is Map<*, *> || it is List<*> }
                .mapNotNull { it }.joinToString("; ") { it.toString() }.take(MAX_CELL)
            v != null -> out[prefix] = v.toString().take(MAX_CELL)
        }
    }

    /** Just enough JSON for imported records. Strict about structure, tolerant about whitespace. */
    private class JsonReader(val s: String) {
        /**
         * i is the shared cursor, and every reader method advances it past what it consumed.
         */
        var i = 0
        /**
         * Anything other than whitespace after the root value is an error, so text holding two
         * JSON values is rejected.
         */
        fun parse(): Any? { val v = value(0); ws(); require(i == s.length) { "trailing data" }; return v }
        private fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
        private fun value(depth: Int): Any? {
            // The root is depth 0, and each object or array adds one; more than MAX_JSON_DEPTH
            // levels is rejected before the recursion goes deeper.
            require(depth <= MAX_JSON_DEPTH) { "too deep" }
            ws(); require(i < s.length) { "end" }
            return when (val c = s[i]) {
                '{' -> {
                    i++; val m = LinkedHashMap<String, Any?>(); ws()
                    // An empty object or array returns early. Otherwise members are read until no
                    // comma follows, so a trailing comma makes the next key or value read fail.
                    if (s[i] == '}') { i++; return m }
                    while (true) {
                        ws(); val k = string(); ws(); expect(':')
                        m[k] = value(depth + 1); ws()
                        if (s[i] == ',') i++ else break
                    }
                    expect('}')
                    m
                }
                '[' -> {
                    i++; val a = ArrayList<Any?>(); ws()
                    if (s[i] == ']') { i++; return a }
                    while (true) { a.add(value(depth + 1)); ws(); if (s[i] == ',') i++ else break }
                    expect(']')
                    a
                }
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> {
                    require(c == '-' || c.isDigit()) { "unexpected $c" }
                    number()
                }
            }
        }
        private fun expect(c: Char) { require(i < s.length && s[i] == c) { "expected $c" }; i++ }
        private fun literal(word: String, v: Any?): Any? {
            require(s.startsWith(word, i)) { "bad literal" }; i += word.length; return v
        }
        private fun number(): Any {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val token = s.substring(start, i)
            val d = token.toDoubleOrNull() ?: throw IllegalArgumentException("bad number")
            // Whole values below 1e15 in size become Long, so 3.0 and 3 both show as "3", while
            // 1.5 and 1e20 stay Double.
            return if (d == Math.floor(d) && kotlin.math.abs(d) < 1e15) d.toLong() else d
        }
        private fun string(): String {
            expect('"'); val sb = StringBuilder()
            while (true) {
                require(i < s.length) { "unterminated string" }
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> when (val e = s[i++]) {
                        'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                        'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                        'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> sb.append(e)
                    }
                    else -> sb.append(c)
                }
                // Strings over a million characters are rejected, which bounds the memory used by
                // each value.
                require(sb.length <= 1_000_000) { "string too long" }
            }
        }
    }
}
