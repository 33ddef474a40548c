/*
 * Checks PDF text extraction on files built in memory and read through DocText.read, as the import
 * reads them. The helpers at the end build the inputs: l1 turns text into bytes one char per byte,
 * flate compresses, stream wraps bytes in a dictionary with their Length, onePage puts a single
 * content stream in a catalog, page tree and font, and pdf lays out numbered objects with byte
 * offsets in an xref table and a trailer. The tests compare the decoded text, the page count in
 * kind, the notes about fonts that cannot be decoded, and the messages of refused files.
 */
package com.sollemex.fieldwatch.field

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater

/** PDF files built here, byte by byte, read the way the import reads them: through DocText. */
@RunWith(RobolectricTestRunner::class)
class PdfTextTest {

    /**
     * Covers Td moves, a TL leading used by T*, a TJ array with a spacing number, a hex string and
     * escapes; the raw string keeps backslashes as written, so the PDF sees an octal escape and an
     * escaped backslash.
     */
    @Test
    fun plainContentKeepsLinesParagraphsTjArraysHexAndEscapes() {
        val content = """
            BT /F1 12 Tf 14 TL 72 720 Td (Harbor Shelter) Tj
            0 -14 Td [(Beds for) -300 (tonight)] TJ
            0 -40 Td <43616C6C20> Tj (\(555\) 123-4567) Tj
            T* (Caf\351 \\ open) Tj ET
        """.trimIndent()
        val doc = DocText.read("guide.pdf", onePage(stream(content.l1())))
        doc as DocText.Text
        assertEquals("PDF (1 pages)", doc.kind)
        // The -300 adjustment inside the TJ array becomes a space, and the larger -40 move leaves
        // a blank line; the octal escape is read through WinAnsiEncoding, and the escaped
        // backslash comes out as a single one.
        assertEquals("Harbor Shelter\nBeds for tonight\n\nCall (555) 123-4567\nCafé \\ open", doc.text)
        assertTrue(doc.notes.isEmpty())
    }

    /**
     * Object 5, the font, appears only inside the object stream of object 12, and pdf() lists it
     * as free in the xref table, so the font can only be found by reading that object stream.
     */
    @Test
    fun flateStreamsObjectStreamsPageOrderFontMapsAndUnreadableRuns() {
        val cmap = """
            /CIDInit /ProcSet findresource begin 12 dict begin begincmap
            1 begincodespacerange <0000> <FFFF> endcodespacerange
            1 beginbfchar <0001> <0046> endbfchar
            2 beginbfrange <0002> <0003> [<006F> <006F>] <0004> <0004> <0064> endbfrange
            endcmap end end
        """.trimIndent()
        val fontStm = "5 0 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        val bytes = pdf(
            1 to "<< /Type /Catalog /Pages 2 0 R >>",
            // The tree lists page 6 first; the fonts are inherited from the tree's root.
            2 to "<< /Type /Pages /Kids [6 0 R 3 0 R] /Count 2 /Resources << /Font << /F1 5 0 R /F2 7 0 R /F3 8 0 R >> >> >>",
            3 to "<< /Type /Page /Parent 2 0 R /Contents [4 0 R 9 0 R] >>",
            4 to stream(flate("BT /F1 11 Tf 50 700 Td (Second page) Tj ET"), "/Filter /FlateDecode"),
            6 to "<< /Type /Page /Parent 2 0 R /Contents 10 0 R >>",
            // A composite font with no ToUnicode: its run is counted, not shown.
            7 to "<< /Type /Font /Subtype /Type0 /BaseFont /Hidden /Encoding /Identity-H >>",
            8 to "<< /Type /Font /Subtype /Type0 /BaseFont /Mapped /Encoding /Identity-H /ToUnicode 11 0 R >>",
            9 to stream(flate("BT /F2 11 Tf 50 680 Td <00410042> Tj ET"), "/Filter [/FlateDecode]"),
            10 to stream(flate("BT /F3 12 Tf 50 700 Td <0001000200030004> Tj ET"), "/Filter /FlateDecode"),
            11 to stream(cmap.l1()),
            12 to stream(flate(fontStm), "/Type /ObjStm /N 1 /First 4 /Filter /FlateDecode"),
        )
        // A header after some leading junk is still found when the name says PDF.
        val doc = DocText.read("list.pdf", "junk before the header\n".l1() + bytes) as DocText.Text
        // Page 6 comes first in Kids, so its mapped text precedes the second page, which has two
        // content streams; the blank line falls between the pages.
        assertEquals("Food\n\nSecond page", doc.text)
        assertEquals("PDF (2 pages)", doc.kind)
        assertEquals(listOf("Some text in this PDF uses fonts that cannot be decoded, so parts of it were left out."), doc.notes)
        // Only the F2 run, whose font has no ToUnicode, is counted as unreadable.
        assertEquals(1, PdfText.extract(bytes).unreadableRuns)
    }

    @Test
    fun unreadablePdfsAreRefusedWithTheirMessage() {
        // fail throws an AssertionError, which the catch does not take, so a file that reads
        // without error fails the test.
        fun refused(bytes: ByteArray, expected: String) = try {
            DocText.read("x.pdf", bytes)
            fail("read: $expected")
        } catch (e: DocText.Unsupported) {
            assertTrue(e.message, e.message!!.contains(expected))
        }
        val page = onePage(stream("BT /F1 12 Tf 72 720 Td (Secret) Tj ET".l1()))
        // The string is round-tripped through ISO-8859-1 so every byte survives; only the trailer
        // gains /Encrypt, and the content itself is not encrypted.
        val encrypted = String(page, Charsets.ISO_8859_1)
            .replace("/Root 1 0 R", "/Root 1 0 R /Encrypt << /Filter /Standard /V 2 >>").l1()
        refused(encrypted, "encrypted")
        refused(pdf(1 to "<< /Type /Catalog /Pages 2 0 R >>", 2 to "<< /Type /Pages /Kids [] /Count 0 >>"), "no pages")
        refused("%PDF-1.7\nnothing here but words\n%%EOF\n".l1(), "damaged")
        // Pages that only draw give no text to import.
        refused(onePage(stream("0 0 m 100 100 l S".l1())), "no text that can be read")
    }

    private fun String.l1() = toByteArray(Charsets.ISO_8859_1)

    /**
     * One deflate call fills a 4096-byte buffer once, so every input must compress to at most that
     * many bytes.
     */
    private fun flate(text: String): ByteArray {
        val deflater = Deflater().apply { setInput(text.l1()); finish() }
        val buf = ByteArray(4096)
        return buf.copyOf(deflater.deflate(buf)).also { deflater.end() }
    }

    /**
     * Length counts only the data; the line breaks after stream and before endstream are not
     * included.
     */
    private fun stream(data: ByteArray, dict: String = ""): ByteArray =
        "<< $dict /Length ${data.size} >>\nstream\n".l1() + data + "\nendstream".l1()

    /**
     * The font declares WinAnsiEncoding, which the octal escape in the first test is read through.
     */
    private fun onePage(content: ByteArray) = pdf(
        1 to "<< /Type /Catalog /Pages 2 0 R >>",
        2 to "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        3 to "<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
        4 to content,
        5 to "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
    )

    /** A PDF of the numbered objects (String or ByteArray bodies), with its xref table and trailer. */
    private fun pdf(vararg objects: Pair<Int, Any>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("%PDF-1.5\n".l1())
        val offsets = HashMap<Int, Int>()
        for ((n, body) in objects) {
            // Each offset is taken before the "n 0 obj" line, which is where an xref entry must
            // point.
            offsets[n] = out.size()
            out.write("$n 0 obj\n".l1())
            out.write(if (body is ByteArray) body else (body as String).l1())
            out.write("\nendobj\n".l1())
        }
        // The table covers objects 0 to the highest number, so size is that number plus one.
        val size = offsets.keys.max() + 1
        val xref = out.size()
        out.write("xref\n0 $size\n".l1())
        // Every entry is 20 bytes: a ten-digit offset, generation and n for a written object, or a
        // free entry with generation 65535 for a missing number such as 0.
        for (n in 0 until size) out.write((offsets[n]?.let { "%010d 00000 n \n".format(it) } ?: "0000000000 65535 f \n").l1())
        // startxref gives the byte offset of the xref keyword, recorded before the table was
        // written.
        out.write("trailer\n<< /Size $size /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".l1())
        return out.toByteArray()
    }
}
