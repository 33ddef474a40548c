/*
 * Pulls the text of a PDF's pages for the resource import, with no PDF library. The objects are read
 * where they stand in the file, and from inside object streams, rather than through the
 * cross-reference table, so a file whose table is off still reads. The page tree is walked from the
 * catalog in order; each page's content streams are inflated and their text-showing operators
 * followed, with text moves turned into spaces, line breaks and, for a wide gap, a blank line.
 * Strings go through the font's ToUnicode map when it has one, and are read as Windows-1252 in a
 * simple font without one; a run in a composite font with no readable map is counted, not guessed.
 * Encrypted, page-less and unreadable files are refused with a message for the user, and the
 * inflated bytes of one file are capped.
 */
package com.sollemex.fieldwatch.field

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.Collections
import java.util.IdentityHashMap
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlin.math.abs

/** Text of the pages of a PDF file. */
internal object PdfText {

    /** A PDF that cannot be read; the message is meant for the user as it stands. */
    class UnsupportedPdf(message: String) : Exception(message)

    /** The pages' text in page order, the page count and how many text runs could not be decoded. */
    class Extracted(val text: String, val pages: Int, val unreadableRuns: Int)

    private const val ENCRYPTED = "This PDF is encrypted or protected with a password, so its text cannot be read. Nothing was imported."
    private const val NO_PAGES = "This PDF has no pages. Nothing was imported."
    private const val DAMAGED = "This PDF is damaged and could not be read. Nothing was imported."
    private const val TOO_LARGE = "This PDF expands to more than 30 MB, so it was not read."

    /** Bytes all the streams of one file may inflate to, together. */
    private const val MAX_INFLATED = 30L * 1024 * 1024

    private val LATIN1 = Charsets.ISO_8859_1
    private val WINDOWS_1252 = Charset.forName("windows-1252")

    /** Whether "%PDF-" appears in the first kilobyte, where readers still accept the header. */
    fun looksLikePdf(bytes: ByteArray): Boolean =
        String(bytes, 0, minOf(bytes.size, 1024), LATIN1).contains("%PDF-")

    /** The text of every page; throws [UnsupportedPdf] for a file it cannot read. */
    fun extract(bytes: ByteArray): Extracted = try {
        Reader(String(bytes, LATIN1)).extract()
    } catch (e: RuntimeException) {
        // Casts, indexes and numbers that do not fit are a damaged file, not a crash.
        throw UnsupportedPdf(DAMAGED)
    }

    // --- Syntax: one char per byte, so offsets in the string are offsets in the file ---

    private data class Name(val v: String)
    private class Str(val b: ByteArray)
    private data class Op(val v: String)
    private data class Ref(val num: Int)

    /** A stream object: its dictionary and where its raw bytes lie in the file. */
    private class Stream(val dict: Map<String, Any?>, val start: Int, val end: Int)

    private val EOF = Op("")
    private val NAME_HEX = Regex("#([0-9A-Fa-f]{2})")

    private class Lexer(val s: String, var i: Int = 0, val refs: Boolean = true) {
        private fun white(c: Char) = c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\u000C' || c == '\u0000'
        private fun regularAt(k: Int) = k < s.length && !white(s[k]) && s[k] !in "()<>[]{}/%"

        fun skipSpace() {
            while (i < s.length) {
                if (s[i] == '%') while (i < s.length && s[i] != '\n' && s[i] != '\r') i++
                else if (white(s[i])) i++ else break
            }
        }

        /** The next token: a number, Name, Str, or an Op for keywords and delimiters; EOF at the end. */
        fun token(): Any {
            skipSpace()
            if (i >= s.length) return EOF
            val c = s[i]
            return when (c) {
                '(' -> literal()
                '<' -> if (s.startsWith("<<", i)) { i += 2; Op("<<") } else hex()
                '>' -> { i += if (s.startsWith(">>", i)) 2 else 1; Op(">>") }
                '[', ']', '{', '}', ')' -> { i++; Op(c.toString()) }
                '/' -> { i++; Name(regular().let { n -> if ('#' in n) n.replace(NAME_HEX) { it.groupValues[1].toInt(16).toChar().toString() } else n }) }
                else -> regular().let { w -> w.toDoubleOrNull() ?: Op(w) }
            }
        }

        private fun regular(): String {
            val start = i
            while (regularAt(i)) i++
            return s.substring(start, i)
        }

        private fun literal(): Str {
            val out = ByteArrayOutputStream()
            var depth = 0
            i++
            while (i < s.length) {
                val c = s[i++]
                when {
                    c == '(' -> { depth++; out.write(c.code) }
                    c == ')' -> if (depth == 0) break else { depth--; out.write(c.code) }
                    c == '\r' -> { if (i < s.length && s[i] == '\n') i++; out.write('\n'.code) }
                    c != '\\' -> out.write(c.code)
                    i >= s.length -> break
                    else -> when (val e = s[i++]) {
                        'n' -> out.write('\n'.code)
                        'r' -> out.write('\r'.code)
                        't' -> out.write('\t'.code)
                        'b' -> out.write(8)
                        'f' -> out.write(12)
                        '\n' -> {}
                        '\r' -> if (i < s.length && s[i] == '\n') i++
                        in '0'..'7' -> {
                            var v = e - '0'
                            var digits = 1
                            while (digits < 3 && i < s.length && s[i] in '0'..'7') { v = v * 8 + (s[i++] - '0'); digits++ }
                            out.write(v and 0xFF)
                        }
                        else -> out.write(e.code)
                    }
                }
            }
            return Str(out.toByteArray())
        }

        private fun hex(): Str {
            val end = s.indexOf('>', i).let { if (it < 0) s.length else it }
            val digits = s.substring(i + 1, end).filter { it.isLetterOrDigit() }
            i = minOf(end + 1, s.length)
            return Str(hexBytes(digits))
        }
    }

    private fun hexBytes(hex: String): ByteArray {
        val h = if (hex.length % 2 == 1) hex + "0" else hex
        return ByteArray(h.length / 2) { (h.substring(it * 2, it * 2 + 2).toIntOrNull(16) ?: 0).toByte() }
    }

    /** One value starting at token [t]: arrays, dictionaries and, in a file, "n g R" references. */
    private fun value(lx: Lexer, t: Any = lx.token(), depth: Int = 0): Any? {
        if (depth > 64 || t === EOF) throw UnsupportedPdf(DAMAGED)
        return when {
            t == Op("[") -> ArrayList<Any?>().also { list ->
                while (true) {
                    val n = lx.token()
                    if (n == Op("]")) break
                    list.add(value(lx, n, depth + 1))
                }
            }
            t == Op("<<") -> HashMap<String, Any?>().also { map ->
                while (true) {
                    val k = lx.token()
                    if (k == Op(">>")) break
                    if (k === EOF) throw UnsupportedPdf(DAMAGED)
                    if (k !is Name) continue
                    val v = value(lx, lx.token(), depth + 1)
                    if (v == Op(">>")) break
                    map[k.v] = v
                }
            }
            t is Double && lx.refs -> {
                val save = lx.i
                val gen = lx.token()
                if (gen is Double && lx.token() == Op("R")) Ref(t.toInt()) else { lx.i = save; t }
            }
            t == Op("true") -> true
            t == Op("false") -> false
            t == Op("null") -> null
            else -> t
        }
    }

    /** A font as far as text needs it: code length, ToUnicode map and glyph widths (thousandths). */
    private class Font(
        val bytes: Int,
        val map: Map<Int, String>,
        val composite: Boolean,
        val widths: Map<Int, Double>,
        val defaultWidth: Double,
    ) {
        fun codes(b: ByteArray): List<Int> = (0 until b.size / bytes).map { k ->
            (0 until bytes).fold(0) { acc, j -> (acc shl 8) or (b[k * bytes + j].toInt() and 0xFF) }
        }

        /** The text of the codes, or null when this font gives no way to read them. */
        fun text(b: ByteArray, codes: List<Int>): String? = when {
            map.isEmpty() && composite -> null
            map.isEmpty() -> String(b, WINDOWS_1252)
            else -> codes.joinToString("") { map[it] ?: if (composite) "" else String(byteArrayOf(it.toByte()), WINDOWS_1252) }
        }

        fun advance(codes: List<Int>) = codes.sumOf { widths[it] ?: defaultWidth } / 1000.0
    }

    private class Page(val dict: Map<String, Any?>, val resources: Any?)

    private class Reader(val s: String) {
        val objs = HashMap<Int, Any?>()
        val trailers = ArrayList<Map<String, Any?>>()
        val fonts = IdentityHashMap<Map<String, Any?>, Font>()
        var budget = MAX_INFLATED
        var unreadable = 0

        fun extract(): Extracted {
            scanObjects()
            if (objs.isEmpty()) throw UnsupportedPdf(DAMAGED)
            if (trailers.any { "Encrypt" in it }) throw UnsupportedPdf(ENCRYPTED)
            unpackObjectStreams()
            val pages = pages()
            if (pages.isEmpty()) throw UnsupportedPdf(NO_PAGES)
            val text = pages.joinToString("\n\n") { pageText(it) }
                .lines().joinToString("\n") { it.trimEnd() }
                .replace(Regex("\n{3,}"), "\n\n").trim()
            return Extracted(text, pages.size, unreadable)
        }

        /** Every "n g obj" in file order (a later copy of an object wins) and every trailer. */
        fun scanObjects() {
            val header = Regex("""(\d+)\s+\d+\s+obj\b|trailer\s*<<""")
            var pos = 0
            while (true) {
                val m = header.find(s, pos) ?: break
                pos = m.range.last + 1
                try {
                    if (m.value.startsWith("trailer")) {
                        (value(Lexer(s, m.range.last - 1)) as? Map<*, *>)?.let { trailers += dict(it)!! }
                        continue
                    }
                    val lx = Lexer(s, pos)
                    val v = value(lx)
                    val afterValue = lx.i
                    if (v is Map<*, *> && lx.token() == Op("stream")) {
                        val d = dict(v)!!
                        var start = lx.i
                        if (s.startsWith("\r\n", start)) start += 2 else if (start < s.length && s[start] in "\r\n") start++
                        val end = streamEnd(start, d["Length"]) ?: break
                        objs[m.groupValues[1].toInt()] = Stream(d, start, end)
                        if (d["Type"] == Name("XRef")) trailers += d
                        pos = end
                    } else {
                        objs[m.groupValues[1].toInt()] = v
                        pos = afterValue
                    }
                } catch (e: UnsupportedPdf) {
                    // A broken object is passed over; the page tree decides whether it mattered.
                }
            }
        }

        /** Where a stream's bytes end: its direct /Length when "endstream" follows it, else the first "endstream". */
        fun streamEnd(start: Int, length: Any?): Int? {
            val len = (length as? Double)?.toInt()
            if (len != null && len >= 0 && start + len <= s.length) {
                val lx = Lexer(s, start + len).also { it.skipSpace() }
                if (s.startsWith("endstream", lx.i)) return start + len
            }
            var end = s.indexOf("endstream", start).takeIf { it >= 0 } ?: return null
            if (end > start && s[end - 1] == '\n') end--
            if (end > start && s[end - 1] == '\r') end--
            return end
        }

        /** Objects packed in /ObjStm streams; a copy written directly in the file wins. */
        fun unpackObjectStreams() {
            for (st in objs.values.filterIsInstance<Stream>().filter { it.dict["Type"] == Name("ObjStm") }) {
                val data = String(decode(st) ?: continue, LATIN1)
                val first = num(st.dict["First"]).toInt()
                val lx = Lexer(data)
                val heads = (0 until num(st.dict["N"]).toInt()).map { num(lx.token()).toInt() to num(lx.token()).toInt() }
                for ((n, offset) in heads) {
                    if (n in objs) continue
                    try { objs[n] = value(Lexer(data, first + offset)) } catch (e: UnsupportedPdf) {}
                }
            }
        }

        fun r(v: Any?): Any? {
            var x = v
            var hops = 0
            while (x is Ref && hops++ < 8) x = objs[x.num]
            return x
        }

        fun num(v: Any?): Double = r(v) as? Double ?: 0.0

        @Suppress("UNCHECKED_CAST")
        fun dict(v: Any?): Map<String, Any?>? = when (val x = r(v)) {
            is Map<*, *> -> x as Map<String, Any?>
            is Stream -> x.dict
            else -> null
        }

        /** A stream's bytes after its filters; null when a filter is one this reader lacks. */
        fun decode(st: Stream): ByteArray? {
            val filters = when (val f = r(st.dict["Filter"])) {
                null -> emptyList()
                is List<*> -> f.map { (r(it) as? Name)?.v }
                else -> listOf((f as? Name)?.v)
            }
            var data = s.substring(st.start, st.end).toByteArray(LATIN1)
            for (f in filters) data = if (f == "FlateDecode" || f == "Fl") inflate(data) else return null
            return data
        }

        fun inflate(data: ByteArray): ByteArray {
            val inflater = Inflater()
            val out = ByteArrayOutputStream()
            try {
                inflater.setInput(data)
                val buf = ByteArray(16 * 1024)
                while (!inflater.finished()) {
                    val n = inflater.inflate(buf)
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                    budget -= n
                    if (budget < 0) throw UnsupportedPdf(TOO_LARGE)
                    out.write(buf, 0, n)
                }
            } catch (e: DataFormatException) {
                // A damaged stream keeps what inflated before the damage.
            } finally {
                inflater.end()
            }
            return out.toByteArray()
        }

        /** The pages in order, from the catalog's page tree, inheriting /Resources down the tree. */
        fun pages(): List<Page> {
            val root = dict(trailers.lastOrNull { "Root" in it }?.get("Root"))
                ?: objs.values.mapNotNull(::dict).firstOrNull { it["Type"] == Name("Catalog") }
            val out = ArrayList<Page>()
            val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
            fun walk(node: Any?, resources: Any?, depth: Int) {
                val d = dict(node) ?: return
                if (depth > 64 || !seen.add(d)) return
                val res = d["Resources"] ?: resources
                val kids = r(d["Kids"])
                if (d["Type"] != Name("Page") && kids is List<*>) kids.forEach { walk(it, res, depth + 1) }
                else if (d["Type"] == Name("Page") || "Contents" in d) out += Page(d, res)
            }
            root?.let { walk(it["Pages"], null, 0) }
            if (out.isEmpty() && root == null) {
                // No catalog: the page objects in object-number order.
                objs.keys.sorted().mapNotNull { (r(objs[it]) as? Map<*, *>)?.let(::dict) }
                    .filter { it["Type"] == Name("Page") }.forEach { out += Page(it, it["Resources"]) }
            }
            return out
        }

        fun font(d: Map<String, Any?>?): Font {
            if (d == null) return Font(1, emptyMap(), false, emptyMap(), 500.0)
            return fonts.getOrPut(d) {
                val composite = d["Subtype"] == Name("Type0")
                val cmap = (r(d["ToUnicode"]) as? Stream)?.let(::decode)?.let { String(it, LATIN1) }
                val bytes = cmap?.let { Regex("""begincodespacerange\s*<([0-9A-Fa-f]+)>""").find(it) }
                    ?.groupValues?.get(1)?.length?.div(2)?.coerceIn(1, 4) ?: if (composite) 2 else 1
                val widths = HashMap<Int, Double>()
                var defaultWidth = 500.0
                if (composite) {
                    val cid = dict((r(d["DescendantFonts"]) as? List<*>)?.firstOrNull())
                    defaultWidth = cid?.get("DW")?.let(::num) ?: 1000.0
                    val w = r(cid?.get("W")) as? List<*> ?: emptyList<Any?>()
                    var k = 0
                    while (k + 1 < w.size && widths.size < 65_536) {
                        val c = num(w[k]).toInt()
                        val next = r(w[k + 1])
                        if (next is List<*>) { next.forEachIndexed { j, x -> widths[c + j] = num(x) }; k += 2 }
                        else if (k + 2 < w.size) { (c..minOf(num(next).toInt(), c + 65_535)).forEach { widths[it] = num(w[k + 2]) }; k += 3 }
                        else break
                    }
                } else {
                    val firstChar = num(d["FirstChar"]).toInt()
                    (r(d["Widths"]) as? List<*>)?.forEachIndexed { j, x -> widths[firstChar + j] = num(x) }
                }
                Font(bytes, cmap?.let(::toUnicode).orEmpty(), composite, widths, defaultWidth)
            }
        }

        /** The bfchar and bfrange entries of a ToUnicode CMap: code to text. */
        fun toUnicode(cmap: String): Map<Int, String> {
            val map = HashMap<Int, String>()
            fun code(h: String) = h.takeLast(8).toLong(16).toInt()
            fun text(h: String) = String(hexBytes(h), Charsets.UTF_16BE)
            val hex = "<([0-9A-Fa-f]+)>"
            Regex("beginbfchar(.*?)endbfchar", RegexOption.DOT_MATCHES_ALL).findAll(cmap).forEach { block ->
                Regex("""$hex\s*<([0-9A-Fa-f]*)>""").findAll(block.groupValues[1]).forEach {
                    map[code(it.groupValues[1])] = text(it.groupValues[2])
                }
            }
            Regex("beginbfrange(.*?)endbfrange", RegexOption.DOT_MATCHES_ALL).findAll(cmap).forEach { block ->
                Regex("""$hex\s*$hex\s*(?:<([0-9A-Fa-f]+)>|\[([^\]]*)])""").findAll(block.groupValues[1]).forEach { m ->
                    val lo = code(m.groupValues[1])
                    val hi = minOf(code(m.groupValues[2]), lo + 0xFFFF)
                    if (m.groups[3] != null) {
                        val base = text(m.groupValues[3])
                        if (base.isNotEmpty()) for (c in lo..hi) map[c] = base.dropLast(1) + (base.last() + (c - lo))
                    } else {
                        Regex(hex).findAll(m.groupValues[4]).forEachIndexed { k, t -> if (lo + k <= hi) map[lo + k] = text(t.groupValues[1]) }
                    }
                }
            }
            return map
        }

        fun pageText(page: Page): String {
            val streams = when (val c = r(page.dict["Contents"])) {
                is Stream -> listOf(c)
                is List<*> -> c.mapNotNull { r(it) as? Stream }
                else -> emptyList()
            }
            val content = streams.mapNotNull(::decode).joinToString("\n") { String(it, LATIN1) }
            return contentText(content, dict(dict(page.resources)?.get("Font")))
        }

        /**
         * Follows one page's content: BT, Tf, Td, TD, T*, Tm, TL, Tj, TJ, ' and ", q and Q. Positions are
         * kept in text space as far as line breaks need them; a move down starts a line, a move of
         * more than 1.6 font sizes leaves a blank line, and a gap on the same line becomes a space.
         */
        fun contentText(content: String, fontDict: Map<String, Any?>?): String {
            val out = StringBuilder()
            val lx = Lexer(content, refs = false)
            val args = ArrayList<Any?>()
            var font = font(null)
            var size = 12.0
            var leading = 0.0
            val saved = ArrayList<Pair<Font, Double>>()
            var scale = 1.0
            var lineX = 0.0
            var x = 0.0
            var y = 0.0
            var lastY: Double? = null
            var lastX = 0.0

            fun show(strings: List<Any?>) {
                val em = abs(size * scale).takeIf { it > 0 } ?: 1.0
                val ly = lastY
                if (ly != null && abs(y - ly) > em * 0.5) {
                    while (out.endsWith(" ")) out.setLength(out.length - 1)
                    out.append(if (abs(y - ly) > em * 1.6) "\n\n" else "\n")
                } else if (ly != null && abs(x - lastX) > em * 0.2 && out.isNotEmpty() && !out.last().isWhitespace()) {
                    out.append(' ')
                }
                var failed = false
                for (item in strings) {
                    if (item is Double) {
                        x -= item / 1000.0 * em
                        if (item < -200 && out.isNotEmpty() && !out.last().isWhitespace()) out.append(' ')
                    }
                    if (item !is Str) continue
                    val codes = font.codes(item.b)
                    val text = font.text(item.b, codes)
                    if (text == null) failed = true else out.append(text.replace('\u0000', ' '))
                    x += font.advance(codes) * em
                }
                if (failed) unreadable++
                lastY = y
                lastX = x
            }

            while (true) {
                val t = lx.token()
                if (t === EOF) break
                if (t !is Op || t.v == "[" || t.v == "<<") {
                    // An array or dictionary cut off by the end of the content ends the page there.
                    args += try { value(lx, t) } catch (e: UnsupportedPdf) { break }
                    continue
                }
                fun arg(k: Int) = (args.getOrNull(args.size - k) as? Double) ?: 0.0
                when (t.v) {
                    "BT" -> { x = 0.0; lineX = 0.0; y = 0.0; scale = 1.0 }
                    "q" -> saved += font to size
                    "Q" -> saved.removeLastOrNull()?.let { font = it.first; size = it.second }
                    "Tf" -> {
                        font = font(dict(fontDict?.get((args.getOrNull(args.size - 2) as? Name)?.v)))
                        size = arg(1)
                    }
                    "TL" -> leading = arg(1)
                    "Td", "TD" -> {
                        if (t.v == "TD") leading = -arg(1)
                        lineX += arg(2) * scale; y += arg(1) * scale; x = lineX
                    }
                    "Tm" -> {
                        scale = abs(arg(3)).takeIf { it > 0 } ?: abs(arg(6)).takeIf { it > 0 } ?: 1.0
                        lineX = arg(2); x = lineX; y = arg(1)
                    }
                    "T*" -> { y -= leading * scale; x = lineX }
                    "Tj" -> show(args.takeLast(1))
                    "'", "\"" -> { y -= leading * scale; x = lineX; show(args.takeLast(1)) }
                    "TJ" -> show(args.lastOrNull() as? List<*> ?: emptyList<Any?>())
                    "ID" -> {
                        // Inline image data runs to an "EI" that stands alone.
                        var k = lx.i + 1
                        while (true) {
                            k = content.indexOf("EI", k)
                            if (k < 0 || (content[k - 1].isWhitespace() && (k + 2 >= content.length || content[k + 2].isWhitespace()))) break
                            k += 2
                        }
                        lx.i = if (k < 0) content.length else k + 2
                    }
                }
                args.clear()
            }
            return out.toString()
        }
    }
}
