/*
 * Creates, converts or opens the vault on the IO dispatcher, depending on whether a vault exists
 * and whether a legacy passphrase was given, then clears the typed passphrase and enters the main
 * screen.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.vault.VaultManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LockActivity.authenticateAndOpenAction(legacy: String) {
    withContext(Dispatchers.IO) {
        when {
            !VaultManager.vaultExists(this@authenticateAndOpenAction) ->
                // No vault yet: create a fresh one keyed by device access.
                VaultManager.createWithDevice(this@authenticateAndOpenAction)
            // A legacy passphrase was given: switch the vault to device access.
            legacy.isNotEmpty() -> VaultManager.enableDeviceAccess(this@authenticateAndOpenAction, legacy)
            else -> VaultManager.openWithDevice(this@authenticateAndOpenAction)
        }
    }
    // Reached only if the vault call returned without throwing.
    binding.unlockPassInput.text?.clear()
    enterMain()
}
