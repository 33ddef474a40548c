/*
 * Commits a staged vault on the IO dispatcher, passes the result to the caller's callback, then
 * redraws the lock screen state.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.vault.VaultManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LockActivity.commitStagedAndRender(staged: VaultManager.StagedVault, done: (String?) -> Unit) {
    val backup = withContext(Dispatchers.IO) { VaultManager.commitStaged(this@commitStagedAndRender, staged) }
    done(backup)
    renderState()
}
