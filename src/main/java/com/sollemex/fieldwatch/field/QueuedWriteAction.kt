/*
 * Runs an action only after an optional earlier job has finished.
 */
package com.sollemex.fieldwatch.field

import kotlinx.coroutines.Job

internal suspend fun awaitPreviousThen(previous: Job?, action: suspend () -> Unit) {
    previous?.join()
    action()
}
