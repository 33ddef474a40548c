/*
 * Launches the suspending hook in the lifecycle scope without waiting for it.
 */
package com.sollemex.fieldwatch

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

/** Runs the failure hook in a new coroutine. */
private fun LockActivity.onFailureSoon(hook: suspend () -> Unit) {
    lifecycleScope.launch {
        hook()
    }
}
