/*
 * Stores a quick-capture note as a new incident dated today under the last used platform, then
 * closes its dialog; a failed write keeps the dialog open with Save enabled again.
 */
package com.sollemex.fieldwatch

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.sollemex.fieldwatch.cadence.todayString
import com.sollemex.fieldwatch.data.NoteKinds
import com.sollemex.fieldwatch.databinding.DialogQuickCaptureBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Inserts the note off the main thread through saveIncident and dismisses [dialog]. A
 * platform that names app data (the newest note may be a sweep baseline) is not reused, so the
 * note is not hidden among app data notes.
 */
suspend fun saveQuickCapture(
    dialog: AlertDialog,
    binding: DialogQuickCaptureBinding,
    activity: MainActivity,
    handle: String,
    note: String,
) {
    val platform = activity.lastUsedPlatform.takeUnless { NoteKinds.isAppData(it) }.orEmpty()
    try {
        // Not cancellable, like the form's save, so a started write always completes.
        // saveIncident inserts the note (no id given) and flags the save as succeeded.
        withContext(NonCancellable + Dispatchers.IO) {
            activity.saveIncident(null, todayString(), platform, handle, note, "")
        }
        dialog.dismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(activity, "Note not saved. ${e.message}", Toast.LENGTH_LONG).show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
    }
}
