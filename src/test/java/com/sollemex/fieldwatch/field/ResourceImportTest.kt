/*
 * Checks each import layout, from tables and records to numbered entries, bullet lists and contact
 * paragraphs, by comparing the items ResourceImport.parse returns field by field. Every format
 * test also passes its result through valid() first. Refused files are checked against their exact
 * messages, and the saved-resource test clicks each action row and checks the text
 * ResourceFields.text gives with location left out. zip and onePagePdf build minimal Word,
 * OpenDocument and PDF inputs in memory.
 */
package com.sollemex.fieldwatch.field

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.view.ContextThemeWrapper
import com.sollemex.fieldwatch.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Resources imported the way the Resources screen imports them: a file through DocText.read, or
 * pasted text as a DocText.Text, then ResourceImport.parse; and a saved resource's action rows.
 */
@RunWith(RobolectricTestRunner::class)
class ResourceImportTest {

    /**
     * The text is encoded as UTF-8 by toByteArray; the file name's extension is passed on to
     * DocText.read with the bytes.
     */
    private fun import(name: String, text: String) = import(name, text.toByteArray())
    private fun import(name: String, bytes: ByteArray) = ResourceImport.parse(DocText.read(name, bytes))

    /**
     * single() fails when no item or more than one item has the title, so a duplicate is caught as
     * well.
     */
    private fun ResourceImport.Result.item(title: String) = items.single { it.title == title }

    /** Every item keeps what backups and packs accept: a known category and a blank or ISO date. */
    private fun ResourceImport.Result.valid() = apply {
        // LocalDate.parse throws on anything that is not an ISO date, which fails the test; apply
        // returns the result so the call chains.
        items.forEach { i ->
            assertTrue(NeedCategory.entries.any { it.name == i.category.name })
            if (i.checkedDate.isNotEmpty()) LocalDate.parse(i.checkedDate)
        }
    }

    @Test
    fun csvTsvAndSemicolonTablesGiveItemsWithTheirFields() {
        val rows = listOf(
            listOf("ID", "Name", "Category", "Phone", "Fax", "Email", "Website", "Address", "City", "State", "Zip", "Hours", "Last checked", "Notes"),
            listOf("7", "Harbor Shelter", "Shelter", "(555) 123-4567", "555-765-4321", "intake@harbor.org", "https://harbor.org", "120 Main St", "Springfield", "IL", "62701", "Mon-Fri 9am-5pm", "3/14/2024", "Overnight beds for adults"),
            listOf("8", "Eastside Food Pantry", "", "555-222-3333 ext. 12", "", "", "www.eastside.org", "", "", "", "", "", "2024-02-01", "Free groceries"),
        )
        // The same rows are joined with comma, tab and semicolon; the .txt file has to be read as
        // a table from its content alone.
        for ((name, delimiter) in listOf("list.csv" to ",", "list.tsv" to "\t", "list.txt" to ";")) {
            val result = import(name, rows.joinToString("\n") { it.joinToString(delimiter) }).valid()
            assertEquals(name, "a table", result.mode)
            val shelter = result.item("Harbor Shelter")
            assertEquals(NeedCategory.SLEEP, shelter.category)
            // The phone, email and website columns are joined into contact in that order, one per
            // line, while the fax goes into detail with a label.
            assertEquals("(555) 123-4567\nintake@harbor.org\nhttps://harbor.org", shelter.contact)
            assertEquals("Fax: 555-765-4321\nOvernight beds for adults", shelter.detail)
            // Address, city, state and zip form one labelled address line, followed by the hours.
            assertEquals("Address: 120 Main St, Springfield, IL 62701\nHours: Mon-Fri 9am-5pm", shelter.accessNotes)
            // The month-first slashed date is rewritten in ISO form.
            assertEquals("2024-03-14", shelter.checkedDate)
            val pantry = result.item("Eastside Food Pantry")
            // The pantry's category cell is blank, and it still ends up as FOOD.
            assertEquals(NeedCategory.FOOD, pantry.category)
            assertEquals("555-222-3333 ext. 12\nwww.eastside.org", pantry.contact)
            assertEquals("2024-02-01", pantry.checkedDate)
        }
    }

    @Test
    fun jsonRecordsAndPipeTablesAreReadAsTables() {
        // Record fields sit under a wrapper key, the contact is a nested object, the date is
        // written in words and services is an array.
        val json = """
            {"source": "county", "resources": [
              {"id": 1, "name": "Harbor Shelter", "category": "SLEEP", "contact": {"phone": "555-123-4567", "email": "intake@harbor.org"},
               "address": "120 Main St", "city": "Springfield", "hours": "24/7", "last_verified": "March 5, 2024"},
              {"id": 2, "name": "Eastside Food Pantry", "website": "https://eastside.example.org", "services": ["groceries", "hot meals"]}
            ]}
        """.trimIndent()
        val fromJson = import("resources.json", json).valid()
        val shelter = fromJson.item("Harbor Shelter")
        assertEquals(NeedCategory.SLEEP, shelter.category)
        assertEquals("555-123-4567\nintake@harbor.org", shelter.contact)
        assertEquals("Address: 120 Main St, Springfield\nHours: 24/7", shelter.accessNotes)
        assertEquals("2024-03-05", shelter.checkedDate)
        val pantry = fromJson.item("Eastside Food Pantry")
        assertEquals(NeedCategory.FOOD, pantry.category)
        assertEquals("https://eastside.example.org", pantry.contact)
        // The services array is joined with semicolons under a label.
        assertEquals("Services: groceries; hot meals", pantry.detail)

        // The alignment row of the pipe table is skipped, and the first column, headed Resource,
        // gives the names.
        val markdown = """
            # Resources

            | Resource | Phone | Hours |
            |:---|---|---:|
            | Legal Aid Office | 555-410-2000 | Tue 1-4pm |
            | Bus pass office | 555-410-3000 | Daily |
        """.trimIndent()
        val fromPipes = import("list.md", markdown).valid()
        assertEquals(listOf("Legal Aid Office", "Bus pass office"), fromPipes.items.map { it.title })
        assertEquals(listOf(NeedCategory.LEGAL, NeedCategory.TRANSPORT), fromPipes.items.map { it.category })
        assertEquals("Hours: Tue 1-4pm", fromPipes.items[0].accessNotes)

        // Without a name column no item is made, and a note explains why.
        val nameless = import("list.csv", "Phone,Hours\n555-410-2000,Daily\n")
        assertTrue(nameless.items.isEmpty())
        assertTrue(nameless.notes.single().startsWith("No name column was found."))
    }

    @Test
    fun numberedEntriesKeepTheFullestVersionOfEachId() {
        // Headings such as Food and Housing set the category of the entries below them; #12 and
        // #14 each appear twice, and the letter after an id is a grade.
        val text = """
            Food

            #12 A · Eastside Food Pantry
            Springfield

            Free groceries every Tuesday.
            Call 555-222-3333

            #14
            Harbor Shelter

            Overnight beds for adults.
            555-123-4567

            Housing

            #15 B
            Tenant Rights Line

            Help with eviction notices.
            tenants@example.org

            #12 Eastside Food Pantry (see Food)

            #14
            Harbor Shelter

            Open 24 hours for families.
        """.trimIndent()
        val result = import("directory.txt", text).valid()
        assertEquals("numbered entries", result.mode)
        // Items keep the order in which each id first appears, with one item for each id.
        assertEquals(listOf("Eastside Food Pantry", "Harbor Shelter", "Tenant Rights Line"), result.items.map { it.title })
        val pantry = result.items[0]
        assertEquals(NeedCategory.FOOD, pantry.category)
        assertEquals("555-222-3333", pantry.contact)
        // The line after the title becomes an Area line, and the grade is moved to the end of
        // detail.
        assertEquals("Area: Springfield\nFree groceries every Tuesday.\nGrade given in the document: A", pantry.detail)
        val shelter = result.items[1]
        assertEquals(NeedCategory.SLEEP, shelter.category)
        // The second #14 entry's extra text is added as a further line instead of making a new
        // item.
        assertEquals("Overnight beds for adults.\nAlso listed in the document: Open 24 hours for families.", shelter.detail)
        val tenants = result.items[2]
        assertEquals(NeedCategory.HOUSING, tenants.category)
        assertEquals("tenants@example.org", tenants.contact)
        assertTrue(tenants.detail.endsWith("Grade given in the document: B"))
    }

    @Test
    fun bulletListsFromMarkdownWordAndHtml() {
        // Bullets with a bold name, a link and a plain name before a colon; the crisis bullet's
        // continuation line belongs to the same item.
        val markdown = """
            ## Local help
            - **Northside Clinic** – walk-in care and prescriptions. Call (555) 300-1000
            - [Crisis line](https://crisis.example.org): talk to someone 24/7, call 988
              text support also available
            - Bus Pass Program: reduced fares for riders. 200 Oak Ave, Springfield, IL 62701
        """.trimIndent()
        val fromMarkdown = import("help.md", markdown).valid()
        assertEquals("list items", fromMarkdown.mode)
        val clinic = fromMarkdown.item("Northside Clinic")
        assertEquals(NeedCategory.MEDICATION, clinic.category)
        assertEquals("(555) 300-1000", clinic.contact)
        // For the clinic the text after the dash goes to accessNotes, while for the crisis line it
        // goes to detail.
        assertEquals("walk-in care and prescriptions. Call (555) 300-1000", clinic.accessNotes)
        val crisis = fromMarkdown.item("Crisis line")
        assertEquals("https://crisis.example.org\n988", crisis.contact)
        // The continuation line is joined to the bullet's text with a space.
        assertEquals("talk to someone 24/7, call 988 text support also available", crisis.detail)
        val bus = fromMarkdown.item("Bus Pass Program")
        assertEquals(NeedCategory.TRANSPORT, bus.category)
        assertTrue(bus.accessNotes.startsWith("Address: 200 Oak Ave, Springfield, IL 62701\n"))

        // A Word paragraph with numbering properties counts as a bullet; the heading paragraph has
        // none and makes no item.
        fun bullet(text: String) = "<w:p><w:pPr><w:numPr><w:ilvl w:val=\"0\"/></w:numPr></w:pPr><w:r><w:t>$text</w:t></w:r></w:p>"
        val docx = zip(
            "word/document.xml",
            "<w:document><w:body><w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:t>Where to go</w:t></w:r></w:p>" +
                bullet("Eastside Pantry – free groceries on Tuesdays. Call 555-222-3333") +
                bullet("Harbor Shelter – overnight beds. harbor@example.org") +
                bullet("Job Center – resume help, www.jobs.example.org") + "</w:body></w:document>",
        )
        // The style block must not become text, and the link's visible text, not its href, is
        // taken as the contact.
        val html = """
            <html><head><style>li { color: red }</style></head><body><h2>Where to go</h2><ul>
            <li><b>Eastside Pantry</b> – free groceries on Tuesdays. Call 555-222-3333</li>
            <li>Harbor Shelter – overnight beds. harbor@example.org</li>
            <li>Job Center – resume help, <a href="https://x.org">www.jobs.example.org</a></li></ul></body></html>
        """.trimIndent()
        for ((name, bytes) in listOf("list.docx" to docx, "list.html" to html.toByteArray())) {
            val result = import(name, bytes).valid()
            assertEquals(name, listOf("Eastside Pantry", "Harbor Shelter", "Job Center"), result.items.map { it.title })
            assertEquals(listOf(NeedCategory.FOOD, NeedCategory.SLEEP, NeedCategory.WORK), result.items.map { it.category })
            assertEquals(listOf("555-222-3333", "harbor@example.org", "www.jobs.example.org"), result.items.map { it.contact })
            // Both formats give the same items; the email and the website are removed from detail,
            // while the pantry's phone stays there.
            assertEquals(listOf("free groceries on Tuesdays. Call 555-222-3333", "overnight beds.", "resume help"), result.items.map { it.detail })
        }
    }

    @Test
    fun contactParagraphsFromOpenDocumentPdfAndPastedText() {
        // The line break stays inside its paragraph, and the &amp; entity must be decoded for the
        // closet's paragraph to read correctly.
        val odt = zip(
            "content.xml",
            "<office:document-content><office:body><office:text><text:h>Legal help</text:h>" +
                "<text:p>Legal Aid Society – free advice on evictions.<text:line-break/>Phone: 555-410-2000 ext. 7, Mon-Thu 9am-4pm</text:p>" +
                "<text:p>Community Closet: free coats &amp; shoes, closet@example.org</text:p>" +
                "</office:text></office:body></office:document-content>",
        )
        val fromOdt = import("guide.odt", odt).valid()
        assertEquals("paragraphs with contact details", fromOdt.mode)
        // The heading has no contact details, so it is counted as skipped and not made an item.
        assertEquals(1, fromOdt.skipped) // the heading has no contact
        val legal = fromOdt.item("Legal Aid Society")
        assertEquals(NeedCategory.LEGAL, legal.category)
        // The extension stays with the phone number, but the hours after the comma are not part of
        // the contact.
        assertEquals("555-410-2000 ext. 7", legal.contact)
        assertEquals(NeedCategory.CLOTHING, fromOdt.item("Community Closet").category)

        // In this Kotlin string the backslashes give escaped parentheses in the PDF; the larger 0
        // -40 move starts a new paragraph, which gives the second entry.
        val page = "BT /F1 11 Tf 13 TL 72 720 Td (Harbor Shelter) Tj T* (Overnight beds for adults. Call \\(555\\) 123-4567.) Tj " +
            "T* (Open 24 hours, 120 Main St, Springfield, IL 62701) Tj 0 -40 Td (Eastside Food Pantry) Tj " +
            "T* (Free groceries every Tuesday. www.eastsidepantry.org) Tj ET"
        val fromPdf = import("guide.pdf", onePagePdf(page)).valid()
        val shelter = fromPdf.item("Harbor Shelter")
        assertEquals(NeedCategory.SLEEP, shelter.category)
        assertEquals("(555) 123-4567", shelter.contact)
        // The address is taken out as a labelled line and the original line is kept below it.
        assertEquals("Address: 120 Main St, Springfield, IL 62701\nOpen 24 hours, 120 Main St, Springfield, IL 62701", shelter.accessNotes)
        assertEquals("www.eastsidepantry.org", fromPdf.item("Eastside Food Pantry").contact)

        val pasted = """
            Community Closet
            Free coats, shoes and hygiene kits
            closet@example.org

            Notes from the meeting, nothing to import here.

            Tenant Hotline — call 555-600-7000 or text 555-600-7001
            Fax: 555-600-7002
        """.trimIndent()
        assertTrue(ResourceImport.pasteFits(0, 0, pasted.length))
        // Pasted text skips DocText.read and goes to parse directly, wrapped as DocText.Text.
        val fromPaste = ResourceImport.parse(DocText.Text(pasted, "pasted text")).valid()
        // The meeting notes paragraph has no contact details, so it is the one item skipped.
        assertEquals(1, fromPaste.skipped)
        val closet = fromPaste.item("Community Closet")
        assertEquals("closet@example.org", closet.contact)
        assertEquals("Free coats, shoes and hygiene kits", closet.detail)
        val hotline = fromPaste.item("Tenant Hotline")
        // The labelled fax line is kept in detail but not taken as a contact.
        assertEquals("555-600-7000\n555-600-7001", hotline.contact) // the fax number is not a contact
        assertEquals("call 555-600-7000 or text 555-600-7001\nFax: 555-600-7002", hotline.detail)
    }

    @Test
    fun emptyTooLargeAndUnreadableFilesAreRefused() {
        // The messages are compared whole, so any change to their wording fails these checks.
        fun refused(name: String, bytes: ByteArray, message: String) = try {
            DocText.read(name, bytes)
            fail(name)
        } catch (e: DocText.Unsupported) {
            assertEquals(message, e.message)
        }
        refused("a.txt", ByteArray(0), "The file is empty.")
        // A file one byte over MAX_BYTES is refused with the size message.
        refused("a.csv", ByteArray(DocText.MAX_BYTES + 1), "The file is larger than 25 MB.")
        // Bytes cycling from 0 to 6 under an unknown extension are read as neither text nor a
        // known format.
        refused("a.bin", ByteArray(200) { (it % 7).toByte() },
            "This file is not a type Field Watch can read. Use PDF, Word (.docx), text, Markdown, HTML, CSV or JSON.")
        refused("a.json", "{\"not\": \"records\"}".toByteArray(), "This JSON file does not hold a list of records Field Watch can read.")
        // A zip holding neither the Word body nor OpenDocument content is refused even though it
        // is named .docx.
        refused("a.docx", zip("word/other.xml", "<x/>"), "This archive is not a Word or OpenDocument text file.")
        assertTrue(!ResourceImport.pasteFits(ResourceImport.MAX_PASTE_CHARS, 0, 1))
    }

    @Test
    fun savedResourceRowsDialOpenMailAndMap() {
        // A plain Activity records the started intents; the ContextThemeWrapper only adds the app
        // theme for building the rows, and its starts go through to the activity it wraps.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val context = ContextThemeWrapper(activity, R.style.Theme_FieldWatch)
        // The lines carry an extension, trailing punctuation and leading words, which the expected
        // URIs show are cut away.
        val contact = "(555) 123-4567 ext. 12\n988\nhttps://harbor.org).\nWrite to intake@harbor.org."
        val access = "Address: 120 Main St, Springfield, IL 62701\nHours: 24/7"
        // Copy buttons start no activity, so they are left out of the clicks.
        val buttons = ResourceActions.rows(context, contact, access).flatMap { buttons(it) }.filter { it.text.toString() != "Copy" }
        val started = buttons.map { button ->
            button.performClick()
            shadowOf(activity).nextStartedActivity.let { "${button.text} ${it.action} ${it.dataString}" }
        }
        // The extension is dialled after a comma, and the address goes into the geo query
        // percent-encoded, commas included.
        assertEquals(
            listOf(
                "Call ${Intent.ACTION_DIAL} tel:5551234567,12",
                "Call ${Intent.ACTION_DIAL} tel:988",
                "Open ${Intent.ACTION_VIEW} https://harbor.org",
                "Email ${Intent.ACTION_SENDTO} mailto:intake@harbor.org",
                "Map ${Intent.ACTION_VIEW} geo:0,0?q=120%20Main%20St%2C%20Springfield%2C%20IL%2062701",
            ),
            started,
        )

        // Shared with "location" off, addresses, localities and coordinates are left out.
        val shared = ResourceFields.text(
            "Harbor Shelter", "Sleep & rest", "Meet at 120 Main St, Springfield, IL 62701 or 40.7128, -74.0060",
            contact, access, "2024-03-14", details = true, location = false, contacts = true, access = true,
        )
        assertEquals(
            "Harbor Shelter\nSleep & rest\nMeet at [location left out] or [location left out]\n" +
                "Phone: (555) 123-4567 ext. 12\nPhone: 988\nWeb: https://harbor.org).\nEmail: Write to intake@harbor.org.\n" +
                "Hours: 24/7\nLast checked (user supplied): 2024-03-14. Confirm current availability before travelling.",
            shared,
        )
    }

    /**
     * Collects buttons depth-first in child order, which is the order of the expected list above.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The archive holds one entry, whose name decides whether it is read as Word or as
     * OpenDocument.
     */
    private fun zip(entry: String, xml: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry(entry)); it.write(xml.toByteArray()); it.closeEntry() }
        return out.toByteArray()
    }

    /**
     * These files have no xref table and no startxref, so the reader has to find objects without
     * offsets.
     */
    private fun onePagePdf(content: String): ByteArray {
        // Length uses the string's length, which matches the byte count only while the content
        // stays one byte per char in ISO-8859-1.
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
            "<< /Length ${content.length} >>\nstream\n$content\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val text = StringBuilder("%PDF-1.4\n")
        objects.forEachIndexed { i, body -> text.append("${i + 1} 0 obj\n$body\nendobj\n") }
        return text.append("trailer\n<< /Root 1 0 R >>\n%%EOF\n").toString().toByteArray(Charsets.ISO_8859_1)
    }
}
