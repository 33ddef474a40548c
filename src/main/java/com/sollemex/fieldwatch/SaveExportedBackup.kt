/*
 * Exports the vault as a portable backup on the IO dispatcher, writes it to the chosen document,
 * checks the written size and reports the byte count.
 */
package com.sollemex.fieldwatch

import android.net.Uri

import com.sollemex.fieldwatch.vault.VaultManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Export the current portable backup to [uri], then verify the written document. */
internal suspend fun LockActivity.saveExportedBackup(uri: Uri) {
    val size = withContext(Dispatchers.IO) {
        val bytes = try {
            val db = VaultManager.openWithDevice(this@saveExportedBackup)
            VaultManager.exportPortable(db)
        } finally {
            // The vault is locked even when opening or exporting fails.
            VaultManager.lock(this@saveExportedBackup)
        }
        try {
            writeAndVerify(uri, bytes.size.toLong()) { it.write(bytes) }
            bytes.size
        } finally {
            // Zeroes the exported bytes after writing, whether or not the write succeeded.
            bytes.fill(0)
        }
    }
    toast("Backup saved and checked: ${"%,d".format(size)} bytes. Keep it in private storage.")
}
