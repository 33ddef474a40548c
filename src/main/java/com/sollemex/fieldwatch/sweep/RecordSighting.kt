/*
 * Turns a confirmed sighting into a stored row and a toast saying whether the handle was seen
 * before.
 */
package com.sollemex.fieldwatch.sweep

import com.sollemex.fieldwatch.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Persist a sighting the user confirmed on the sighting dialog.
 * The repeat count and insert run on the IO dispatcher; errors
 * surface as a toast, never a crash.
 */
internal suspend fun SweepExtras.recordSighting(handle: String, detail: String) {
    try {
        // NonCancellable lets the count and insert finish even if the caller's scope is cancelled
        // partway.
        val prior = withContext(NonCancellable + Dispatchers.IO) {
            countSighting(handle, detail)
        }
        val message = if (prior == 0) {
            activity.getString(R.string.sweep_sighting_first)
        } else {
            // prior counts earlier rows, so two earlier sightings make this the third: prior + 1 =
            // 3.
            activity.getString(R.string.sweep_sighting_repeat, prior + 1)
        }
        toast(message)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        toast(activity.getString(R.string.sweep_sighting_failed, e.message ?: ""))
    }
}
