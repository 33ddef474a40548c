/*
 * Builds and runs the Home and Resources screens inside the given container. Home holds the
 * overview buttons that call back into the activity, the needs list, the outing checklist and the
 * check-in message; Resources holds the saved resource cards by category with their contact rows,
 * the add/edit dialog, and sharing and importing (one card, a resource pack, a document or pasted
 * text, the app's own installer). The section views are built once in init; update stores the
 * latest entries and re-renders the lists from them. Every database write goes through one queue,
 * so writes run in the order they were asked for and pendingWrite reports the last one.
 */
package com.sollemex.fieldwatch.field

import android.content.DialogInterface
import android.net.Uri
import android.provider.OpenableColumns
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleCoroutineScope
import com.sollemex.fieldwatch.SecureDialogBuilder
import com.sollemex.fieldwatch.data.AppDatabase
import com.sollemex.fieldwatch.data.FieldEntry
import com.sollemex.fieldwatch.ui.Ui
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The body of the Home and Resources tabs. Both live in [homeContainer]; [showResourcesOnly]
 * switches between them. The lists are drawn from the entries last given to [update].
 */
class FieldHomeController(
    context: AppCompatActivity,
    internal val db: AppDatabase,
    private val scope: LifecycleCoroutineScope,
    private val homeContainer: LinearLayout,
    private val onQuickCapture: () -> Unit,
    private val onSafeStart: () -> Unit,
    private val onJournal: () -> Unit,
    private val onSweep: () -> Unit,
) {
    /** The activity the screens live in; sharing, dialogs and the cache folder use it. */
    internal val activity: AppCompatActivity = context

    /** The field entries last given to [update], in the order the database listed them. */
    internal var entries: List<FieldEntry> = emptyList()
        private set

    /** The last queued write; each new write waits for it before running. */
    private var lastWrite: Job? = null

    private val homeBox = column()
    private val resourcesBox = column()
    private val summary = Ui.body(activity, "")
    private val needsBox = column()
    private val outingBox = column()
    private val resourceList = column()

    /**
     * The document picker for imports. It is registered without a lifecycle owner because the
     * controller is built in onStart, after the point where a lifecycle-bound launcher may be
     * registered.
     */
    private val picker: ActivityResultLauncher<Array<String>> = activity.activityResultRegistry.register(
        "fieldwatch.resources.import", ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) importFile(uri) }

    init {
        // Shared copies (packs, installers) older than a day are removed on every start.
        ShareFiles.clearExpired(activity)
        homeBox.addView(
            Ui.card(
                activity,
                Ui.title(activity, "Today"),
                summary,
                Ui.primaryButton(activity, "Quick note") { onQuickCapture() },
                Ui.tonalButton(activity, "Travel & latest start") { onSafeStart() },
                Ui.tonalButton(activity, "Resources") { onJournal() },
                Ui.tonalButton(activity, "Sweep") { onSweep() },
            ),
        )
        homeBox.addView(Ui.sectionLabel(activity, "Needs"))
        homeBox.addView(Ui.body(activity, "Pick what you need now to see one practical next step.", dim = true))
        homeBox.addView(Ui.tonalButton(activity, "Pick a need") { pickNeed() })
        homeBox.addView(needsBox)
        homeBox.addView(Ui.sectionLabel(activity, "Outing checklist"))
        homeBox.addView(outingBox)
        homeBox.addView(Ui.textButton(activity, "Start a new outing") { write(null) { OutingEntryUpdater(this).run() } })
        homeBox.addView(Ui.sectionLabel(activity, "Check-in message"))
        homeBox.addView(Ui.body(activity, "Prepare a message for someone you trust. You choose the recipient in the next app.", dim = true))
        homeBox.addView(Ui.tonalButton(activity, "I need help") { checkIn("help") })
        homeBox.addView(Ui.tonalButton(activity, "I've arrived") { checkIn("arrived") })
        homeBox.addView(Ui.tonalButton(activity, "I'm leaving") { checkIn("leaving") })

        resourcesBox.addView(
            Ui.card(
                activity,
                Ui.body(activity, "Services, contacts and places kept on this device. Confirm current details before travelling."),
                Ui.primaryButton(activity, "Add resource") { editResource(null) },
                Ui.tonalButton(activity, "Import resources") { chooseImport() },
                Ui.tonalButton(activity, "Share resource pack") { choosePack() },
                Ui.textButton(activity, "Share this app") { scope.launch { InstallerShareTask(this@FieldHomeController).run() } },
            ),
        )
        resourcesBox.addView(resourceList)

        homeContainer.addView(homeBox)
        homeContainer.addView(resourcesBox)
        showResourcesOnly(false)
        render()
    }

    /** Stores the latest entries and redraws every list from them. */
    fun update(entries: List<FieldEntry>) {
        this.entries = entries
        render()
    }

    /** true shows only the Resources part, false only the Home part. */
    fun showResourcesOnly(only: Boolean) {
        homeBox.visibility = if (only) View.GONE else View.VISIBLE
        resourcesBox.visibility = if (only) View.VISIBLE else View.GONE
    }

    /** The last queued write while it is still running, or null when every write has finished. */
    fun pendingWrite(): Job? = lastWrite?.takeIf { it.isActive }

    internal fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Queues [action] behind the previous write. A failure is shown as a toast; [done], when
     * given, is shown after success.
     */
    private fun write(done: String?, action: suspend () -> Unit) {
        val previous = lastWrite
        lastWrite = scope.launch {
            queueWrite({ done?.let { toast(it) } }, { toast("Not saved: ${it.message}") }, previous, action)
        }
    }

    private fun render() {
        val resources = entries.filter { it.kind == "RESOURCE" }
        val needs = entries.filter { it.kind == "NEED" }
        summary.text = "${resources.size} resources saved on this device · ${needs.count { !it.completed }} open needs"
        renderNeeds(needs)
        renderOuting()
        renderResources(resources)
    }

    // --- Home ---

    private fun pickNeed() {
        CategoryPicker.show(activity, "What do you need?", null) { need ->
            write(null) {
                saveEntry(FieldEntry(kind = "NEED", category = need.name, title = need.label, detail = need.nextStep))
            }
            showNextStep(need)
        }
    }

    private fun showNextStep(need: NeedCategory) {
        SecureDialogBuilder(activity)
            .setTitle(need.label)
            .setMessage(need.nextStep)
            .setPositiveButton("OK", null)
            .show()
    }

    private fun renderNeeds(needs: List<FieldEntry>) {
        needsBox.removeAllViews()
        needs.filter { !it.completed }.forEach { entry ->
            val need = NeedCategory.entries.firstOrNull { it.name == entry.category }
            needsBox.addView(Ui.listRow(activity, entry.title, need?.nextStep ?: entry.detail, "") {
                need?.let { showNextStep(it) }
            })
            needsBox.addView(Ui.textButton(activity, "Mark done") {
                write("Marked done") { saveEntry(entry.copy(completed = true, updatedAt = System.currentTimeMillis())) }
            })
        }
        val done = needs.filter { it.completed }
        if (done.isNotEmpty()) needsBox.addView(Ui.body(activity, "Done: " + done.joinToString(", ") { it.title }, dim = true))
    }

    private fun renderOuting() {
        outingBox.removeAllViews()
        FieldGuide.outingChecklist.forEach { item ->
            outingBox.addView(CheckBox(activity).apply {
                text = item
                isChecked = entries.any { it.kind == "OUTING" && it.title == item && it.completed }
                setOnCheckedChangeListener { _, ticked ->
                    write(null) {
                        saveEntry(FieldEntry(kind = "OUTING", category = NeedCategory.SAFETY.name, title = item, completed = ticked))
                    }
                }
            })
        }
    }

    private fun checkIn(status: String) {
        SharePreview.show(activity, "Check-in message") { FieldGuide.checkInMessage(status) }
    }

    // --- Resources ---

    private fun renderResources(resources: List<FieldEntry>) {
        resourceList.removeAllViews()
        if (resources.isEmpty()) {
            resourceList.addView(Ui.body(activity, "No resources saved yet. Add one, import a document, or open a pack someone shared.", dim = true))
            return
        }
        // Grouped in NeedCategory order; a category name this build does not know goes last.
        val groups = resources.groupBy { it.category }.toList()
            .sortedBy { (name, _) -> NeedCategory.entries.indexOfFirst { it.name == name }.let { if (it < 0) Int.MAX_VALUE else it } }
        groups.forEach { (name, items) ->
            resourceList.addView(Ui.sectionLabel(activity, labelOf(name)))
            items.forEach { resourceList.addView(resourceCard(it)) }
        }
    }

    private fun labelOf(category: String): String =
        NeedCategory.entries.firstOrNull { it.name == category }?.label ?: category

    /** One resource: its row, and below it a panel with the contact rows and actions. */
    private fun resourceCard(entry: FieldEntry): View {
        val panel = column().apply {
            visibility = View.GONE
            ResourceActions.rows(activity, entry.contact, entry.accessNotes).forEach { addView(it) }
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(Ui.textButton(activity, "Edit") { editResource(entry) })
                addView(Ui.textButton(activity, "Share") { shareResource(entry) })
                addView(Ui.textButton(activity, "Delete") { deleteResource(entry) })
            })
        }
        val meta = if (entry.checkedDate.isBlank()) "Not checked yet" else "Checked ${entry.checkedDate}"
        return column().apply {
            addView(Ui.listRow(activity, entry.title, entry.detail, meta) {
                panel.visibility = if (panel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            })
            addView(panel)
            addView(Ui.divider(activity))
        }
    }

    /** The add/edit dialog: title, checked date, category and the seven other fields. */
    private fun editResource(entry: FieldEntry?) {
        val fields = ResourceFields.split(entry?.contact ?: "", entry?.accessNotes ?: "")
        fun field(hint: String, value: String, multiLine: Boolean = false) = EditText(activity).apply {
            this.hint = hint
            setText(value)
            isSaveEnabled = false
            inputType = if (multiLine) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            } else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        val title = field("Name", entry?.title ?: "")
        val checked = field("Last checked (YYYY-MM-DD)", entry?.checkedDate ?: "").apply {
            inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE
        }
        val category = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, NeedCategory.entries.map { it.label }).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            setSelection(NeedCategory.entries.indexOfFirst { it.name == entry?.category }.coerceAtLeast(0))
        }
        val detail = field("What it offers", entry?.detail ?: "", multiLine = true)
        val phones = field("Phone numbers, one per line", fields.phones, multiLine = true)
        val other = field("Web, email or other contact, one per line", fields.otherContact, multiLine = true)
        val address = field("Address", fields.address, multiLine = true)
        val hours = field("Hours", fields.hours, multiLine = true)
        val eligibility = field("Who can use it", fields.eligibility, multiLine = true)
        val access = field("Other access notes", fields.otherAccess, multiLine = true)
        val form = column().apply {
            val pad = Ui.dp(activity, 24)
            setPadding(pad, Ui.dp(activity, 8), pad, 0)
            listOf(title, checked, category, detail, phones, other, address, hours, eligibility, access).forEach { addView(it) }
        }
        val dialog = SecureDialogBuilder(activity)
            .setTitle(if (entry == null) "Add resource" else "Edit resource")
            .setView(ScrollView(activity).apply { addView(form) })
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener(
            FieldHomeControllerShowListener(dialog, title, checked, this, entry, category, detail, phones, other, address, hours, eligibility, access),
        )
        dialog.show()
    }

    private fun deleteResource(entry: FieldEntry) {
        SecureDialogBuilder(activity)
            .setTitle("Delete this resource?")
            .setMessage(entry.title)
            .setPositiveButton("Delete") { _, _ -> write("Resource deleted") { EntryDeleter(this, entry).run() } }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun shareResource(entry: FieldEntry) {
        SharePreview.show(activity, "Share resource", listOf("Details", "Location", "Contacts", "Access"), publicResource = true) { on ->
            ResourceFields.text(entry.title, labelOf(entry.category), entry.detail, entry.contact, entry.accessNotes,
                entry.checkedDate, on[0], on[1], on[2], on[3])
        }
    }

    /** Lets the user tick which resources go into a pack; all are ticked to begin with. */
    private fun choosePack() {
        val resources = entries.filter { it.kind == "RESOURCE" }
        if (resources.isEmpty()) { toast("Add or import a resource first."); return }
        val ticked = BooleanArray(resources.size) { true }
        SecureDialogBuilder(activity)
            .setTitle("Share resource pack")
            .setMultiChoiceItems(resources.map { it.title }.toTypedArray(), ticked) { _, which, on -> ticked[which] = on }
            .setPositiveButton("Share") { _, _ ->
                val chosen = resources.filterIndexed { i, _ -> ticked[i] }
                scope.launch { ResourcePackShare(chosen, this@FieldHomeController).run() }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // --- Import ---

    private fun chooseImport() {
        SecureDialogBuilder(activity)
            .setTitle("Import resources")
            .setItems(arrayOf("Choose a file", "Paste text")) { _, which ->
                if (which == 0) picker.launch(arrayOf("*/*")) else pasteImport()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun pasteImport() {
        val box = EditText(activity).apply {
            hint = "Paste a list of resources"
            isSaveEnabled = false
            minLines = 6
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
                if (ResourceImport.pasteFits(dest.length, dend - dstart, end - start)) null
                else {
                    toast("Paste at most ${"%,d".format(ResourceImport.MAX_PASTE_CHARS)} characters at a time.")
                    ""
                }
            })
        }
        val dialog = SecureDialogBuilder(activity)
            .setTitle("Paste resources")
            .setView(box)
            .setPositiveButton("Read", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                if (box.text.isBlank()) { box.error = "Paste some text first"; return@setOnClickListener }
                dialog.dismiss()
                previewImport(ResourceImport.parse(DocText.Text(box.text.toString(), "Pasted text")), "Pasted text")
            }
        }
        dialog.show()
    }

    /** Reads a picked file: a Field Watch pack is decoded, anything else goes through the document reader. */
    private fun importFile(uri: Uri) {
        scope.launch {
            try {
                val resolver = activity.contentResolver
                val (name, bytes) = withContext(Dispatchers.IO) {
                    val shown = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                        if (it.moveToFirst()) it.getString(0) else null
                    } ?: uri.lastPathSegment ?: ""
                    shown to (resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Could not read the file."))
                }
                if (DocText.isFieldWatchPack(bytes)) {
                    val pack = withContext(Dispatchers.Default) { PortableDataCodec.decode(bytes.inputStream(), expectResources = true) }
                    previewPack(pack)
                } else {
                    val doc = withContext(Dispatchers.Default) { DocText.read(name, bytes) }
                    previewImport(withContext(Dispatchers.Default) { ResourceImport.parse(doc) }, doc.kind)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast("Nothing was imported: ${e.message ?: "The file could not be read."}")
            }
        }
    }

    /** Shows what a document gave before anything is saved. */
    private fun previewImport(result: ResourceImport.Result, kind: String) {
        val text = buildString {
            append("Read $kind as ${result.mode}. ")
            append("Found ${result.items.size} resources")
            if (result.skipped > 0) append("; ${result.skipped} parts were skipped")
            append(".")
            result.notes.forEach { append("\n\n").append(it) }
            result.items.take(50).forEach { append("\n\n• ").append(it.title).append(" (").append(it.category.label).append(")") }
            if (result.items.size > 50) append("\n\n…and ${result.items.size - 50} more.")
        }
        val builder = SecureDialogBuilder(activity).setTitle("Import preview").setMessage(text)
        if (result.items.isEmpty()) {
            builder.setPositiveButton("Close", null)
        } else {
            builder.setPositiveButton("Save ${result.items.size}") { _, _ ->
                val imported = result.items.map {
                    FieldEntry(kind = "RESOURCE", category = it.category.name, title = it.title, detail = it.detail,
                        contact = it.contact, accessNotes = it.accessNotes, checkedDate = it.checkedDate)
                }
                write("Imported ${imported.size} resources") { imported.forEach { saveEntry(it) } }
            }.setNegativeButton("Cancel", null)
        }
        builder.show()
    }

    /** A decoded pack; its rows are category, title, detail, contact, accessNotes, checkedDate, updatedAt. */
    private fun previewPack(pack: PortableData) {
        val imported = pack.tables.getValue("resources").map { row ->
            FieldEntry(kind = "RESOURCE", category = row[0] as String, title = row[1] as String, detail = row[2] as String,
                contact = row[3] as String, accessNotes = row[4] as String, checkedDate = row[5] as String, updatedAt = row[6] as Long)
        }
        SecureDialogBuilder(activity)
            .setTitle("Resource pack")
            .setMessage("Add ${imported.size} resources from this pack?\n\n" + imported.take(50).joinToString("\n") { "• ${it.title}" })
            .setPositiveButton("Add ${imported.size}") { _, _ ->
                write("Imported ${imported.size} resources") { imported.forEach { saveEntry(it) } }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun column(): LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    companion object {
        /**
         * The add/edit dialog's save handler, set when the dialog shows so that invalid input keeps
         * it open: a blank name or a checked date that is not ISO year-month-day is refused. Text
         * fields 3 to 9 are detail, phones, other contact, address, hours, eligibility and other
         * access.
         */
        internal fun onDialogShown(
            dialog: AlertDialog,
            titleField: EditText,
            checkedField: EditText,
            controller: FieldHomeController,
            entry: FieldEntry?,
            categorySpinner: Spinner,
            detailField: EditText,
            phonesField: EditText,
            otherField: EditText,
            addressField: EditText,
            hoursField: EditText,
            eligibilityField: EditText,
            accessField: EditText,
            di: DialogInterface,
        ) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val title = titleField.text.toString().trim()
                if (title.isEmpty()) { titleField.error = "Add a name"; return@setOnClickListener }
                val date = checkedField.text.toString().trim()
                if (date.isNotEmpty() && runCatching { LocalDate.parse(date) }.isFailure) {
                    checkedField.error = "Use year-month-day, for example 2025-03-14"
                    return@setOnClickListener
                }
                val revised = FieldEntry(
                    id = entry?.id ?: 0,
                    kind = entry?.kind ?: "RESOURCE",
                    category = NeedCategory.entries[categorySpinner.selectedItemPosition].name,
                    title = title,
                    detail = detailField.text.toString().trim(),
                    contact = ResourceFields.contact(phonesField.text.toString(), otherField.text.toString()),
                    accessNotes = ResourceFields.access(addressField.text.toString(), hoursField.text.toString(),
                        eligibilityField.text.toString(), accessField.text.toString()),
                    checkedDate = date,
                    completed = entry?.completed ?: false,
                    updatedAt = System.currentTimeMillis(),
                )
                controller.write("Resource saved") { EntryRevisionSaver(entry, controller, revised).run() }
                di.dismiss()
            }
        }
    }
}
