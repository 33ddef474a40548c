/*
 * Copies the live vault database into a new uniquely named file beside it and pairs the copy with
 * a key slot. If an existing copy's bytes already match, it reuses that copy instead. New copies
 * go through a synced .part file, are checked by SHA-256 against the live file, and are then
 * renamed into place. If the key copy fails, the new copy and its slot are removed.
 */
package com.sollemex.fieldwatch.vault

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID

/** Keeps outgoing vault databases and their paired key slots inside their vaults' directory. */
class PreImportCopies(
    private val directory: File,
    private val keys: KeySlots,
    private val registry: Registry,
    private val now: () -> Long = System::currentTimeMillis,
    private val newName: () -> String = { "fieldwatch-${UUID.randomUUID()}.db" },
) {
    interface KeySlots {
        @Throws(IOException::class)
        fun copy(fromVault: String, toVault: String)
        fun delete(vault: String)
    }

    interface Registry {
        fun read(): List<Entry>
        @Throws(IOException::class)
        fun write(entries: List<Entry>)
    }

    data class Entry(val name: String, val keptAtMillis: Long)

    @Throws(IOException::class)
    fun keep(live: File): String? {
        /**
         * Both paths are canonicalized, so relative paths or symlinks naming the same directory
         * still compare equal.
         */
        require(live.canonicalFile.parentFile == directory.canonicalFile) { "The live vault must be in the vault directory." }
        /**
         * Runs even when nothing gets copied, so leftovers from an interrupted earlier call are
         * always cleared first.
         */
        removeAbandonedPartials()
        if (!live.isFile || live.length() == 0L) return null
        val current = registry.read().filter { it.name != live.name && File(directory, it.name).isFile }
        /**
         * Lazy, so the live file is hashed at most once and only if some kept copy has the same
         * length.
         */
        val liveDigest by lazy { digest(live) }
        /**
         * The newest matching copy wins, and the length check avoids hashing copies that cannot
         * match.
         */
        current.sortedByDescending { it.keptAtMillis }.firstOrNull { candidate ->
            val copy = File(directory, candidate.name)
            copy.length() == live.length() && digest(copy).contentEquals(liveDigest)
        }?.let {
            // Writing the filtered list prunes stale entries even when no new copy is made.
            registry.write(current)
            return it.name
        }
        val copyName = newName()
        /**
         * The name must match VAULT_NAME so removeAbandonedPartials recognizes its .part file, and
         * it must never be ORIGINAL.
         */
        require(copyName.matches(VAULT_NAME) && copyName != ORIGINAL) { "Invalid copy name." }
        val destination = File(directory, copyName)
        if (destination.exists()) throw IOException("A vault named $copyName already exists.")
        val partial = File(directory, "$copyName.part")
        try {
            Files.copy(live.toPath(), partial.toPath(), StandardCopyOption.REPLACE_EXISTING)
            // Append mode writes nothing here; the stream only supplies a descriptor to flush the
            // copied bytes to storage before verification.
            FileOutputStream(partial, true).use { it.fd.sync() }
        } catch (e: Exception) {
            partial.delete()
            throw e
        }
        try {
            if (!digest(live).contentEquals(digest(partial))) {
                throw IOException("The copy of the current vault does not match it.")
            }
            Files.move(partial.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            partial.delete()
            throw e
        }
        try {
            keys.copy(live.name, copyName)
        } catch (e: Exception) {
            destination.delete()
            // A failure here is ignored so that the key-copy error is the one rethrown.
            runCatching { keys.delete(copyName) }
            throw e
        }
        val retained = registry.read().filter { it.name != live.name && File(directory, it.name).isFile } +
            Entry(copyName, now())
        registry.write(retained)
        return copyName
    }

    // Only .part files whose base matches VAULT_NAME are deleted, e.g. fieldwatch-3f2a.db.part;
    // fieldwatch.db.part is always kept.
    private fun removeAbandonedPartials() {
        directory.listFiles()?.forEach { file ->
            if (file.name.endsWith(".part") && file.name.removeSuffix(".part").matches(VAULT_NAME) &&
                file.name != "$ORIGINAL.part"
            ) file.delete()
        }
    }

    // Streams the file in 64 KiB chunks, so a large vault is never loaded whole.
    private fun digest(file: File): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest()
    }

    companion object {
        const val ORIGINAL = "fieldwatch.db"
        val VAULT_NAME = Regex("""fieldwatch(?:-[a-f0-9-]+)?\.db""")
    }
}
