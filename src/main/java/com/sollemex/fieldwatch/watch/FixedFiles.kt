/*
 * Wraps journal storage so that reads and deletes go to the wrapped storage while the list of
 * pending names stays fixed.
 */
package com.sollemex.fieldwatch.watch

import java.io.IOException

/** Decorator that fixes the [pending] name list while delegating storage to [inner]:
 * lets a caller act on exactly one enumeration (a stable snapshot) even though
 * [JournalFiles.pending] of the inner files may change between calls. */
class FixedFiles(
    private val inner: JournalFiles,
    private val names: List<String>,
) : JournalFiles {
    /**
     * The names are not checked against inner, so a file deleted meanwhile is still listed.
     */
    override fun pending() = names

    @Throws(IOException::class)
    override fun read(name: String) = inner.read(name)
    override fun delete(name: String) = inner.delete(name)
}
