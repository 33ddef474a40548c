/*
 * Plain JVM tests, with no Robolectric runner, of the sweep's pure helpers. LinkInspector finds a
 * link in free text, notes what stands out in it and strips tracking parameters. QrDecoder reads a
 * QR code from raw luminance bytes, and QrPayload describes what it holds. UltrasoundAnalyzer
 * sorts a block of 16-bit samples into a kind with evidence lines.
 */
package com.sollemex.fieldwatch.sweep

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The sweep's pure rules: the link inspector, the QR decode and description, and the listen. */
class SweepRulesTest {

    /**
     * Joins all notes into one string, so contains checks for any single note.
     */
    private fun notes(link: String) = LinkInspector.inspect(link).notes.joinToString("\n")

    @Test fun linkInspectorNamesWhatStandsOut() {
        // Trailing ")." after the link is dropped.
        assertEquals("https://bit.ly/abc", LinkInspector.firstLink("Parcel held (see https://bit.ly/abc)."))
        // A link without a scheme is returned as written, ending before the comma.
        assertEquals("www.example.com/x", LinkInspector.firstLink("go to www.example.com/x, then"))
        // A bare domain counts as a link.
        assertEquals("example.org", LinkInspector.firstLink("example.org"))
        assertNull(LinkInspector.firstLink("no link in this text"))

        assertTrue(notes("https://bit.ly/abc").contains("A link shortener"))
        // The note names the host in the ASCII form written in the link.
        assertTrue(notes("https://xn--80ak6aa92e.com/").contains("actually \"xn--80ak6aa92e.com\""))
        // One link can raise several notes at once: a numeric host, an explicit port and plain
        // http.
        assertTrue(notes("http://192.168.4.20:8080/").let { it.contains("bare number address") && it.contains("port (8080)") && it.contains("Not encrypted") })
        assertTrue(notes("https://files.example.com/setup.exe").contains("program or script"))
        assertTrue(notes("https://example.com/a.zip").contains("archive"))
        assertTrue(notes("https://example.com/update.apk").contains("Android install file"))
        assertTrue(notes("https://example.com/about").startsWith("Nothing unusual"))
        assertTrue(notes("https://grabify.link/XYZ").contains("visitor-logging"))
        // For a deep subdomain the note names the shorter registered domain.
        assertTrue(notes("https://a.b.c.login.example.com/").contains("(\"example.com\")"))

        val report = LinkInspector.inspect("example.com/p?utm_source=x&id=3&fbclid=9#top")
        assertEquals("example.com", report.host)
        // The utm_ and fbclid parameters go, while id=3 and the #top fragment stay. No scheme is
        // added.
        assertEquals("example.com/p?id=3#top", report.cleaned)
        // cleaned is null when nothing was removed.
        assertNull(LinkInspector.inspect("https://example.com/p?id=3").cleaned)
        // Once every parameter is removed, no "?" is left behind.
        assertEquals("https://example.com/p", LinkInspector.clean("https://example.com/p?utm_campaign=a&utm_medium=b"))
    }

    @Test fun qrCodeDecodesAndALinkIsDescribedWithoutOpening() {
        val text = "https://menu.example.com/t/12?utm_source=qr"
        // ZXing encodes the text into a 240×240 module matrix.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Row-major grayscale: index i is x = i % 240, y = i / 240, with dark modules as 0 and
        // light as 255.
        val luma = ByteArray(240 * 240) { i -> if (matrix.get(i % 240, i / 240)) 0 else 255.toByte() }
        val raw = QrDecoder.decode(luma, 240, 240)
        assertEquals(text, raw)
        val described = QrPayload.describe(raw!!)
        assertEquals(QrPayload.Kind.LINK, described.kind)
        assertEquals(text, described.link)
        assertEquals("Observed: The code holds a web link.", described.evidence.lines()[0])
        assertTrue(described.evidence.lines()[3].startsWith("Next: Read the link check below"))
        // An all-white frame holds no code, so decode returns null.
        assertNull(QrDecoder.decode(ByteArray(240 * 240) { 255.toByte() }, 240, 240))
    }

    @Test fun listeningTellsASteadyToneFromSilence() {
        val rate = 44_100
        // 10 s at 44,100 Hz is 441,000 samples of a 19,000 Hz sine at amplitude 8000. That is
        // under the 22,050 Hz limit this rate can capture.
        val tone = ShortArray(rate * 10) { i -> (8000 * sin(2 * PI * 19_000 * i / rate)).toInt().toShort() }
        val steady = UltrasoundAnalyzer.analyse(tone, rate)
        assertEquals(UltrasoundAnalyzer.Kind.SUSTAINED, steady.kind)
        assertTrue(steady.evidence.lines()[0].startsWith("Observed: A steady tone near"))
        // Ten seconds of zeros give NONE.
        assertEquals(UltrasoundAnalyzer.Kind.NONE, UltrasoundAnalyzer.analyse(ShortArray(rate * 10), rate).kind)
        // 4096 samples at 44,100 Hz last about 93 ms, which the analyzer rejects as TOO_SHORT.
        assertEquals(UltrasoundAnalyzer.Kind.TOO_SHORT, UltrasoundAnalyzer.analyse(ShortArray(4096), rate).kind)
        // A 32,000 Hz rate captures nothing above 16,000 Hz, so the analyzer returns UNSUPPORTED
        // with a Coverage line in place of a result.
        val low = UltrasoundAnalyzer.analyse(ShortArray(32_000 * 2), 32_000)
        assertEquals(UltrasoundAnalyzer.Kind.UNSUPPORTED, low.kind)
        assertTrue(low.evidence.lines()[2].startsWith("Coverage: Nothing in the range"))
    }
}
