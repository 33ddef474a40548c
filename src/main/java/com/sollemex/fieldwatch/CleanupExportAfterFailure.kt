/*
 * Cleans up an export target with the same discardEmptyDocument call as the normal cleanup path.
 */
package com.sollemex.fieldwatch

import android.net.Uri

internal suspend fun LockActivity.cleanupExportAfterFailure(uri: Uri) {
    discardEmptyDocument(uri)
}
