/*
 * Decodes the chosen backup file and stages it as a vault on the IO dispatcher, then commits it
 * after unlock and reports the outcome in a toast.
 */
package com.sollemex.fieldwatch

import android.net.Uri
import com.sollemex.fieldwatch.field.PortableDataCodec
import com.sollemex.fieldwatch.vault.VaultManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LockActivity.restoreBackup(uri: Uri) {
    val vault = withContext(Dispatchers.IO) {
        // If the stream cannot be opened, error throws here and nothing is staged.
        val data = contentResolver.openInputStream(uri)?.use { PortableDataCodec.decode(it, false) }
            ?: error("Could not read the file.")
        VaultManager.stagePortable(this@restoreBackup, data)
    }
    // The toast adds a sentence only when commit returns a non-null backup.
    commitAfterUnlock(vault) { backup ->
        toast(
            "Backup restored. " +
                (if (backup != null) "The previous vault was kept; switch back under Vault options. " else "") +
                "Open with your phone's fingerprint or screen lock.",
        )
    }
}
