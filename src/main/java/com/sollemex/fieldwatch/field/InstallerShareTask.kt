/*
 * Copies the installer on the IO dispatcher, then shares the file with the APK MIME type; an
 * exception from either step becomes a toast.
 */
package com.sollemex.fieldwatch.field

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InstallerShareTask(private val controller: FieldHomeController) {
    suspend fun run() {
        try {
            val apk = withContext(Dispatchers.IO) { InstallerApkCopier(controller).copy() }
            ShareFiles.share(controller.activity, apk, "application/vnd.android.package-archive")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            controller.toast("Could not share the installer: ${e.message}")
        }
    }
}
