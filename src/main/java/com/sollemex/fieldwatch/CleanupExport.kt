/*
 * Cleans up an export target by passing its URI to discardEmptyDocument.
 */
package com.sollemex.fieldwatch

import android.net.Uri

internal suspend fun LockActivity.cleanupExport(uri: Uri) {
    discardEmptyDocument(uri)
}
