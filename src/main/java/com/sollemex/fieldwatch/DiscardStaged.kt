/*
 * Drops a staged vault without committing it, through its discard call.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.vault.VaultManager

internal fun discardStaged(staged: VaultManager.StagedVault) {
    staged.discard()
}
