/*
 * Swaps a staged vault database over the live one with an atomic rename inside one directory. It
 * also orders keeping a copy of the old database and saving its key ahead of that swap.
 */
package com.sollemex.fieldwatch.vault

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Atomically replaces [live] with [staged]; the caller owns [staged] if this fails. */
object VaultFileSwap {
    @Throws(IOException::class)
    fun replaceAtomically(staged: File, live: File) {
        // ATOMIC_MOVE is a rename, which needs both files on one file system; a shared directory
        // ensures that.
        require(staged.canonicalFile.parentFile == live.canonicalFile.parentFile) {
            "Staged and live vault files must share a directory."
        }
        if (!staged.isFile) throw IOException("The staged vault file is missing.")
        try {
            Files.move(
                staged.toPath(),
                live.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (error: AtomicMoveNotSupportedException) {
            // Rethrown as IOException so callers handle a single declared failure type.
            throw IOException("Atomic vault replacement is not supported on this storage.", error)
        }
    }

    /**
     * Keeps a copy of the current vault, saves the key, then replaces the database.
     * Returns the name reported by [keepCurrent].
     */
    @Throws(IOException::class)
    fun replaceKeepingCurrent(
        staged: File,
        live: File,
        keepCurrent: (File) -> String?,
        saveKey: () -> Unit,
    ): String? {
        // Runs first, so if keepCurrent or saveKey throws, the live file is left untouched.
        val copy = keepCurrent(live)
        saveKey()
        replaceAtomically(staged, live)
        return copy
    }
}
