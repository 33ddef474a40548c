/*
 * Wraps discardEmptyDocument for the given document uri.
 */
package com.sollemex.fieldwatch

import android.net.Uri

/** Remove the document at [uri] if it was left empty. */
internal suspend fun LockActivity.preserveDiscard(uri: Uri) {
    discardEmptyDocument(uri)
}
