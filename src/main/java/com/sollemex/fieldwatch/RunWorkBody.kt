/*
 * Wraps work started from LockActivity so that a failure locks the vault and reports the error.
 * Every exit, whether normal, thrown or cancelled, resets the busy state.
 */
package com.sollemex.fieldwatch

import androidx.lifecycle.Lifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.sollemex.fieldwatch.vault.VaultManager
import kotlinx.coroutines.CancellationException

/**
 * Runs [action]. If it throws, the vault is locked and the error is shown under the
 * unlock field. When [failureTitle] is set, [onFailure] also runs and a dialog with the
 * details is shown, unless the activity is finishing.
 *
 * However the body ends, the vault is locked again unless main is being opened or the
 * activity is still started, and the busy state is cleared.
 */
internal suspend inline fun LockActivity.runWorkBody(
    crossinline action: suspend () -> Unit,
    failureTitle: String?,
    onFailure: suspend () -> Unit,
) {
    try {
        action()
    } catch (e: CancellationException) {
        // A task cancelled with the screen is no failure: nothing is reported, and finally runs.
        throw e
    } catch (e: Exception) {
        // Locking happens first, before the error text, onFailure or the dialog.
        VaultManager.lock(this)
        val details = e.message
        // A message-less exception shows the fixed screen-lock hint instead.
        binding.unlockError.text =
            "Could not complete this action. ${details ?: "Try again using Phone screen lock."}"
        // A null title keeps the failure to the inline error line and skips onFailure.
        if (failureTitle != null) {
            onFailure()
            // onFailure has already run by this point, so a finishing activity skips only the
            // dialog.
            if (!isFinishing) {
                SecureDialogBuilder(this)
                    .setTitle(failureTitle)
                    // Show the exception type along with the raw message.
                    .setMessage("${e.javaClass.simpleName}: ${details ?: "no further detail"}\n\nNothing was saved, and your vault was not changed. An empty file left in the folder you chose was removed, or is safe to delete by hand.")
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    } finally {
        // If openingMain is false and the activity has dropped below STARTED (stopped in the
        // background), the vault is locked again. A started activity keeps whatever state action
        // left.
        if (!openingMain && !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            VaultManager.lock(this)
        }
        // Both the field and the view state are cleared.
        busy = false
        setBusy(false)
    }
}
