package com.sollemex.fieldwatch.field

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Sharing files from the app's cache through its FileProvider.
 */
object ShareFiles {
    fun share(context: Context, file: File, mime: String) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            clipData = ClipData.newRawUri("Selected file", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Share selected file"))
    }

    /**
     * The folder shared files are written into, in the app's cache.
     */
    fun directory(context: Context): File =
        File(context.cacheDir, "share").apply { mkdirs() }

    /**
     * Deletes shared files older than a day.
     */
    fun clearExpired(context: Context) {
        val day = 24 * 60 * 60 * 1000L
        directory(context).listFiles()
            ?.filter { System.currentTimeMillis() - it.lastModified() > day }
            ?.forEach { it.delete() }
    }
}
