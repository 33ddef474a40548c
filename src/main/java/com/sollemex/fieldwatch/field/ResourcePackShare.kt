/*
 * Writes a resources pack for the chosen entries on the IO dispatcher and shares it as a generic
 * binary file; a failure in writing or sharing becomes a toast with the exception message.
 */
package com.sollemex.fieldwatch.field

import com.sollemex.fieldwatch.data.FieldEntry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResourcePackShare(private val chosen: List<FieldEntry>, private val controller: FieldHomeController) {
    suspend fun run() {
        try {
            val file = withContext(Dispatchers.IO) { ResourcePackWriter(chosen, controller).write() }
            ShareFiles.share(controller.activity, file, "application/octet-stream")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            controller.toast("Pack was not shared: ${e.message}")
        }
    }
}
