/*
 * Stages an older passphrase-protected backup off the main thread, then passes the staged vault to
 * commitAfterUnlock, whose callback reports success and hides the unlock passphrase field.
 */
package com.sollemex.fieldwatch

import android.net.Uri
import android.view.View
import android.widget.EditText

import com.sollemex.fieldwatch.vault.VaultManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Import an older backup with its passphrase and commit it once unlocked. */
internal suspend fun LockActivity.importLegacyBackup(input: EditText, uri: Uri, pass: String) {
    val vault = withContext(Dispatchers.IO) {
        // A null stream becomes an exception, so nothing is staged.
        val stream = contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("Could not read the file.")
        stream.use { VaultManager.stageLegacyImport(this@importLegacyBackup, pass, it) }
    }
    // Clears the typed passphrase once staging has finished.
    input.text.clear()
    // A non-null previous means the old vault was kept alongside.
    commitAfterUnlock(vault) { previous ->
        toast(
            "Older backup imported" +
                (if (previous != null) "; the previous vault was kept" else "") +
                ". Future access uses your phone.",
        )
        binding.unlockPassInput.text?.clear()
        binding.unlockPassInput.visibility = View.GONE
    }
}
