/*
 * Queues a write behind an earlier job on the IO dispatcher and reports the outcome through
 * callbacks.
 */
package com.sollemex.fieldwatch.field

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun queueWrite(
    onSuccess: () -> Unit,
    onError: (Exception) -> Unit,
    previous: Job?,
    action: suspend () -> Unit,
) {
    try {
        // NonCancellable lets the wait and the write finish even if the calling coroutine is
        // cancelled meanwhile.
        withContext(NonCancellable + Dispatchers.IO) { awaitPreviousThen(previous, action) }
        onSuccess()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onError(e)
    }
}
