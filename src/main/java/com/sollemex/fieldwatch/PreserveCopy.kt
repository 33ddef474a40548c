/*
 * Copies the encrypted database file into the chosen document on the IO dispatcher, only after the
 * vault has closed.
 */
package com.sollemex.fieldwatch

import android.net.Uri

import com.sollemex.fieldwatch.vault.VaultManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copy the encrypted database file once the vault is closed, then verify the written document length. */
internal suspend fun LockActivity.preserveCopy(uri: Uri) {
    withContext(Dispatchers.IO) {
        // The copy waits until the vault reports closed.
        VaultManager.awaitClosed()
        val source = VaultManager.databaseFile(this@preserveCopy)
        // The source file's length is the size writeAndVerify expects.
        writeAndVerify(uri, source.length()) { out ->
            source.inputStream().use { it.copyTo(out) }
        }
    }
    toast("Original encrypted vault copied and checked. It still needs its original access key.")
}
