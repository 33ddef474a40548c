/*
 * Serialises the chosen entries into a resources pack file in the share directory.
 */
package com.sollemex.fieldwatch.field

import com.sollemex.fieldwatch.data.FieldEntry
import java.io.File

internal class ResourcePackWriter(private val chosen: List<FieldEntry>, private val controller: FieldHomeController) {
    fun write(): File {
        // Each entry becomes a seven-value row in this fixed order; an empty selection still gives
        // a pack with an empty resources list.
        val rows = chosen.map { e ->
            listOf(e.category, e.title, e.detail, e.contact, e.accessNotes, e.checkedDate, e.updatedAt)
        }
        val bytes = PortableDataCodec.encode(PortableData(true, mapOf("resources" to rows)))
        // createTempFile picks a unique name, so repeated packs never overwrite each other.
        val file = File.createTempFile("resources-", ".fwresources", ShareFiles.directory(controller.activity))
        file.writeBytes(bytes)
        return file
    }
}
