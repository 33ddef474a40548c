/*
 * Drives the Home and Resources screens through their own views, as MainActivity builds them: a
 * themed activity, an in-memory database, and the controller in a plain container. Buttons are
 * found by their text and clicked, dialogs are read back from Robolectric, and the entries the
 * writes leave are read from the database and handed to update, as the activity's collector does.
 */
package com.sollemex.fieldwatch.field

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.room.Room
import com.sollemex.fieldwatch.R
import com.sollemex.fieldwatch.data.AppDatabase
import com.sollemex.fieldwatch.data.FieldEntry
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each test gets a fresh activity, database and controller from setUp, so the calls list and the
 * stored entries start empty every time.
 */
@RunWith(RobolectricTestRunner::class)
class FieldHomeControllerTest {

    /** A host with the app's theme, standing in for MainActivity. */
    class Host : AppCompatActivity() {
        /**
         * The theme is set before super.onCreate because AppCompat reads its theme attributes
         * during creation, and the controller's views and dialogs are inflated against it.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.Theme_FieldWatch)
            super.onCreate(savedInstanceState)
        }
    }

    private lateinit var activity: Host
    private lateinit var db: AppDatabase
    /**
     * The controller fills this layout; the lookup helpers search only this subtree unless a
     * dialog's view is passed instead.
     */
    private lateinit var root: LinearLayout
    private lateinit var home: FieldHomeController
    /**
     * Holds the tags of the four callbacks in the order they fired; the overview test compares it
     * with the order of its clicks.
     */
    private val calls = mutableListOf<String>()

    @Before
    fun setUp() {
        // FileProvider keeps its share roots in a static cache; each test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // setup() takes the activity through create, start and resume, so its views can be shown
        // and clicked.
        activity = Robolectric.buildActivity(Host::class.java).setup().get()
        // allowMainThreadQueries lets Room run on the test thread, which Robolectric treats as the
        // main thread; the in-memory data is gone once tearDown closes it.
        db = Room.inMemoryDatabaseBuilder(activity, AppDatabase::class.java).allowMainThreadQueries().build()
        root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The root is attached to the activity's window through a ScrollView so its children
        // report isShown, which every text lookup below requires.
        activity.setContentView(ScrollView(activity).apply { addView(root) })
        // Each callback only records a tag, so a test sees which callback a button reached without
        // any other screen being opened.
        home = FieldHomeController(
            context = activity,
            db = db,
            scope = activity.lifecycleScope,
            homeContainer = root,
            onQuickCapture = { calls += "quick" },
            onSafeStart = { calls += "safeStart" },
            onJournal = { calls += "resources" },
            onSweep = { calls += "sweep" },
        )
    }

    @After
    fun tearDown() = db.close()

    // --- helpers ---

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls at most 500 times, idling the main looper and then sleeping 10 ms, which gives
     * background work about five seconds; the failure message carries the latest toast, as the
     * controller reports import errors that way.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(500) { idle(); if (what()) return; Thread.sleep(10) }
        throw AssertionError("timed out; last toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    /** Waits for the write queue, then hands the stored entries to update. */
    private fun settle(): List<FieldEntry> {
        // A null pendingWrite is taken to mean the write queue is empty; reading the database
        // earlier could miss the last write.
        waitFor { home.pendingWrite() == null }
        val all = runBlocking { db.fieldEntryDao().getAll() }
        // The test has no collector on the DAO, so update is called by hand; without it the screen
        // would keep showing the previous entries.
        home.update(all)
        idle()
        return all
    }

    /**
     * Walks the tree depth-first with each parent before its children, so first() returns the
     * outermost match in layout order.
     */
    private fun View.views(): Sequence<View> = sequence {
        yield(this@views)
        if (this@views is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).views())
    }

    /**
     * Matches shown TextViews whose whole text equals the argument; buttons and checkboxes are
     * TextView subclasses, so they match too, and first() throws if nothing does.
     */
    private fun View.withText(text: String): View =
        views().first { it.isShown && it is TextView && it.text.toString() == text }

    /**
     * Idling after the click lets work the handler posted, such as showing a dialog, run before
     * the next step.
     */
    private fun click(text: String, where: View = root) { where.withText(text).performClick(); idle() }

    /** Opens a resource card by tapping its row. */
    private fun open(title: String) {
        // A row is found by a content description that starts with the title and a dot, so opening
        // one title does not also match a longer title that merely begins the same way.
        root.views().first { it.isShown && it.contentDescription?.startsWith("$title.") == true }.performClick()
        idle()
    }

    /**
     * Returns the most recent dialog Robolectric saw, shown or not; the cast fails if it is not an
     * AppCompat AlertDialog.
     */
    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The decor view is the root of the dialog's window, so searches through it reach custom views
     * as well as the built-in message and buttons.
     */
    private fun AlertDialog.view(): View = window!!.decorView

    private fun AlertDialog.field(hint: String): EditText =
        view().views().filterIsInstance<EditText>().first { it.hint == hint }

    /**
     * Only dialogs that set a message have this view; on a dialog with just a custom view the !!
     * throws.
     */
    private fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Clicks the list row at index as if it were tapped, which runs the dialog's item listener.
     */
    private fun AlertDialog.pick(index: Int) { listView.performItemClick(null, index, 0); idle() }

    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }

    /**
     * Each call consumes the next recorded start, so two calls in a row read two different
     * intents.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Shares go out as a chooser, and the share intent itself is the chooser's EXTRA_INTENT; the
     * typed getParcelableExtra overload exists only from API 33, so the runner's SDK must be at
     * least that.
     */
    private fun sharedIntent(): Intent = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    private fun clipboard(): String =
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * Inserts a resource straight into the DAO, bypassing the dialogs, then settles so the
     * Resources list shows it; the detail and checked date are fixed values.
     */
    private fun resource(title: String, contact: String = "", access: String = "", category: String = "FOOD") =
        runBlocking {
            db.fieldEntryDao().insert(FieldEntry(kind = "RESOURCE", category = category, title = title,
                detail = "Hot meals", contact = contact, accessNotes = access, checkedDate = "2025-03-14"))
        }.also { settle() }

    /** Answers the document picker with [bytes] under [name]. */
    private fun pickFile(name: String, bytes: ByteArray) {
        // Opens the import menu on the Resources section and picks its first option, which sends a
        // document request.
        home.showResourcesOnly(true)
        click("Import resources")
        dialog().pick(0)
        // The request intent is kept so receiveResult can match it to the callback that is waiting
        // for it.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val uri = Uri.parse("content://test.files/$name")
        // The bytes are registered under the URI before the result is delivered, so the
        // controller's read finds them when the callback opens the stream.
        shadowOf(activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    // --- jobs ---

    @Test
    fun overviewCallsBackAndTabsSwitchSections() {
        // Each label is clicked once, in the same order as the expected tags below.
        listOf("Quick note", "Travel & latest start", "Resources", "Sweep").forEach { click(it) }
        assertEquals(listOf("quick", "safeStart", "resources", "sweep"), calls)
        // With the Resources section alone, the Home section's need picker is no longer shown.
        home.showResourcesOnly(true)
        assertTrue(root.withText("Add resource").isShown)
        assertFalse(root.views().any { it.isShown && it is TextView && it.text == "Pick a need" })
    }

    @Test
    fun needFromMoreShowsNextStepIsSavedAndMarkedDone() {
        click("Pick a need")
        // Index common.size is the entry just past the common categories, which leads to a second
        // list of the remaining needs.
        dialog().pick(NeedCategory.common.size) // More…
        dialog().pick(0)
        val need = NeedCategory.more[0]
        assertEquals(need.nextStep, dialog().message())
        // Picking a need already saves it, not done yet, before anything else is pressed; single()
        // also checks that exactly one row exists.
        val saved = settle().single()
        assertEquals(listOf("NEED", need.name, need.label, false), listOf(saved.kind, saved.category, saved.title, saved.completed))
        assertTrue(root.withText(need.nextStep).isShown)
        click("Mark done")
        // Mark done updates that same row rather than adding one, so the table still holds a
        // single entry.
        assertTrue(settle().single().completed)
        assertTrue(root.withText("Done: ${need.label}").isShown)
    }

    @Test
    fun outingItemsTickAndResetForANewOuting() {
        val item = FieldGuide.outingChecklist[0]
        click(item)
        // Ticking a checklist item stores it as an OUTING entry that is completed.
        val ticked = settle().single()
        assertEquals(listOf("OUTING", item, true), listOf(ticked.kind, ticked.title, ticked.completed))
        assertTrue((root.withText(item) as CheckBox).isChecked)
        click("Start a new outing")
        // Starting a new outing clears the tick on the existing row and adds no new one.
        assertFalse(settle().single().completed)
        assertFalse((root.withText(item) as CheckBox).isChecked)
    }

    @Test
    fun checkInMessageCopiesSharesAndShowsQr() {
        click("I've arrived")
        val preview = dialog()
        val message = FieldGuide.checkInMessage("arrived")
        // The preview is one EditText holding the exact check-in text, so what is copied or shared
        // can be compared with FieldGuide's message.
        assertEquals(message, preview.view().views().filterIsInstance<EditText>().single().text.toString())
        click("Copy this text", preview.view())
        assertEquals(message, clipboard())
        preview.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(message, sharedIntent().getStringExtra(Intent.EXTRA_TEXT))
        // The positive button both starts the share and dismisses the preview.
        assertFalse(preview.isShowing)

        click("I need help")
        // The neutral button of the help preview opens a further dialog, which the check reads as
        // the latest one.
        dialog().press(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(dialog().view().views().any { it is ImageView && it.contentDescription == "QR code containing the previewed text" })
    }

    @Test
    fun resourceIsAddedEditedAndDeletedAfterConfirming() {
        home.showResourcesOnly(true)
        click("Add resource")
        val add = dialog()
        add.field("Name").setText("Eastside Pantry")
        add.field("Last checked (YYYY-MM-DD)").setText("2025-03-14")
        // The index comes from NeedCategory.entries, so this relies on the spinner listing
        // categories in that same order.
        add.view().views().filterIsInstance<Spinner>().single().setSelection(NeedCategory.entries.indexOf(NeedCategory.FOOD))
        add.field("Phone numbers, one per line").setText("555-201-3344")
        add.field("Address").setText("12 Main Street")
        add.field("Hours").setText("Mon-Fri 9am-5pm")
        add.press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(add.isShowing)
        val saved = settle().single()
        // The address and hours fields are not kept separately; they are joined into accessNotes
        // as labelled lines.
        assertEquals(listOf("RESOURCE", "FOOD", "Eastside Pantry", "555-201-3344", "Address: 12 Main Street\nHours: Mon-Fri 9am-5pm", "2025-03-14"),
            listOf(saved.kind, saved.category, saved.title, saved.contact, saved.accessNotes, saved.checkedDate))
        assertTrue(root.withText(NeedCategory.FOOD.label).isShown)

        open("Eastside Pantry")
        click("Edit")
        val edit = dialog()
        // The edit dialog splits accessNotes back into its fields, so the address comes back
        // unchanged.
        assertEquals("12 Main Street", edit.field("Address").text.toString())
        edit.field("Name").setText("Eastside Food Pantry")
        edit.press(AlertDialog.BUTTON_POSITIVE)
        val edited = settle().single()
        // Editing keeps the row's id, so the save is an update and not a second insert.
        assertEquals(saved.id to "Eastside Food Pantry", edited.id to edited.title)
        assertEquals(saved.accessNotes, edited.accessNotes)

        open("Eastside Food Pantry")
        click("Delete")
        // The negative button of the confirmation deletes nothing, which is why one row remains.
        dialog().press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, settle().size)
        open("Eastside Food Pantry")
        click("Delete")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(settle().isEmpty())
    }

    @Test
    fun contactRowsCallOpenEmailMapAndCopy() {
        // Each contact line becomes its own action row, and the address line in the access notes
        // gives a Map row.
        resource("Clinic", contact = "555-201-3344\nhttps://example.org/clinic\nhelp@example.org", access = "Address: 12 Main Street")
        home.showResourcesOnly(true)
        open("Clinic")
        click("Call")
        // The dial URI keeps only the digits of the phone line.
        assertEquals(Intent.ACTION_DIAL to "tel:5552013344", started().let { it.action to it.dataString })
        click("Open")
        assertEquals(Intent.ACTION_VIEW to "https://example.org/clinic", started().let { it.action to it.dataString })
        click("Email")
        assertEquals(Intent.ACTION_SENDTO to "mailto:help@example.org", started().let { it.action to it.dataString })
        click("Map")
        // The address after its label is percent-encoded into the geo query, with spaces as %20.
        assertEquals("geo:0,0?q=12%20Main%20Street", started().dataString)
        // Several rows have a Copy button; first() takes the one on the phone row, which comes
        // first.
        root.views().first { it.isShown && it is TextView && it.text == "Copy" }.performClick()
        assertEquals("555-201-3344", clipboard())
    }

    @Test
    fun oneResourceIsSharedWithTheLocationSwitch() {
        resource("Eastside Pantry", access = "Address: 12 Main Street")
        home.showResourcesOnly(true)
        open("Eastside Pantry")
        click("Share")
        val preview = dialog()
        val body = preview.view().views().filterIsInstance<EditText>().single()
        // The location switch starts off, so the shared text leaves the address out until it is
        // turned on.
        assertFalse(body.text.contains("12 Main Street"))
        click("Location", preview.view())
        // Toggling the switch rewrites the same EditText instead of opening a new preview.
        assertTrue(body.text.contains("Address: 12 Main Street"))
        preview.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(sharedIntent().getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Eastside Pantry\nFood & water\n"))
    }

    @Test
    fun resourcePackIsSharedAndImportedBack() {
        resource("Eastside Pantry", contact = "555-201-3344")
        resource("Night Shelter", category = "SLEEP")
        home.showResourcesOnly(true)
        click("Share resource pack")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // The pack is written in the background, so the test waits until the share has actually
        // started.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val shared = sharedIntent()
        assertEquals("application/octet-stream", shared.type)
        assertNotNull(shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // The pack lands in the cache's share folder, the folder served through FileProvider, and
        // exactly one file there has the pack extension.
        val pack = File(activity.cacheDir, "share").listFiles()!!.single { it.name.endsWith(".fwresources") }

        // Every row is deleted so that only the import can bring the two resources back.
        runBlocking { db.fieldEntryDao().getAll().forEach { db.fieldEntryDao().delete(it.id) } }
        settle()
        pickFile("friend.fwresources", pack.readBytes())
        // The import reads the file in the background and then asks before adding; the wait also
        // checks that the count in the question is 2.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && dialog().message().startsWith("Add 2") }
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Rows are compared as a set of category, title and contact, so the order of the import
        // does not matter.
        assertEquals(setOf("FOOD/Eastside Pantry/555-201-3344", "SLEEP/Night Shelter/"),
            settle().map { "${it.category}/${it.title}/${it.contact}" }.toSet())
    }

    @Test
    fun documentAndPasteArePreviewedBeforeSaving() {
        // The CSV's date is written month first with slashes; the saved checkedDate below is its
        // ISO form.
        pickFile("list.csv", "Name,Phone,Last checked\nEastside Food Pantry,555-201-3344,3/14/2024\n".toByteArray())
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && dialog().message().startsWith("Read") }
        assertTrue(dialog().message().contains("Eastside Food Pantry"))
        // Nothing is written while the preview is open; only the positive button saves.
        assertTrue(settle().isEmpty())
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("2024-03-14", settle().single().checkedDate)

        click("Import resources")
        // The second option of the import menu opens a text box for pasting.
        dialog().pick(1)
        val paste = dialog()
        paste.press(AlertDialog.BUTTON_POSITIVE)
        // Pressing OK with nothing pasted keeps the paste dialog open.
        assertTrue(paste.isShowing)
        paste.view().views().filterIsInstance<EditText>().single().setText("Night Shelter\nBeds from 8pm. Call 555-410-2200.\n")
        paste.press(AlertDialog.BUTTON_POSITIVE)
        // The preview names pasted text as its source instead of a file name.
        assertTrue(dialog().message().startsWith("Read Pasted text"))
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(2, settle().size)
    }

    @Test
    fun installerIsSharedUnderTheVersionName() {
        // sourceDir points to a small temporary file, so the copied installer has known contents
        // to compare.
        activity.applicationInfo.sourceDir = File.createTempFile("base", ".apk").apply { writeText("apk") }.path
        home.showResourcesOnly(true)
        click("Share this app")
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", sharedIntent().type)
        // The copy in the share folder is named after the app's version name and holds the same
        // bytes as the source file.
        assertEquals("apk", File(activity.cacheDir, "share/Field-Watch-1.0.0-rc4.apk").readText())
    }

    // --- rules and error paths ---

    @Test
    fun blankTitleAndBadDateKeepTheDialogOpen() {
        home.showResourcesOnly(true)
        click("Add resource")
        val add = dialog()
        add.press(AlertDialog.BUTTON_POSITIVE)
        // A blank name keeps the dialog open and sets an error on the Name field.
        assertTrue(add.isShowing)
        assertNotNull(add.field("Name").error)
        add.field("Name").setText("Pantry")
        // A day-first date with slashes is refused as well; the field's hint asks for ISO form.
        add.field("Last checked (YYYY-MM-DD)").setText("14/03/2025")
        add.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(add.isShowing)
        assertNotNull(add.field("Last checked (YYYY-MM-DD)").error)
        // Neither attempt wrote a row.
        assertTrue(settle().isEmpty())
    }

    @Test
    fun packWithAnUnknownCategoryIsRefused() {
        // Writes a pack by hand with DataOutputStream so that one row holds a value that is not a
        // NeedCategory name.
        val bytes = ByteArrayOutputStream().also { out ->
            DataOutputStream(out).apply {
                writeUTF("FIELDWATCH"); writeInt(1); writeBoolean(true); writeInt(1)
                listOf("NOPE", "Pantry", "", "", "", "").forEach { writeByte(1); writeUTF(it) }
                writeByte(2); writeLong(1L)
            }
        }.toByteArray()
        pickFile("bad.fwresources", bytes)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The whole import is refused and the toast names the row and the reason, so nothing
        // reaches the database.
        assertEquals("Nothing was imported: resources row 1: Unknown category.", ShadowToast.getTextOfLatestToast())
        assertTrue(settle().isEmpty())
    }
}
