/*
 * Selects a vault from the list on an IO thread, then clears and hides the pass field and redraws.
 */
package com.sollemex.fieldwatch

import android.view.View
import com.sollemex.fieldwatch.vault.VaultManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LockActivity.selectVaultAndRender(files: List<String>, which: Int) {
    // which must index into files, or the lookup throws on the IO thread.
    withContext(Dispatchers.IO) { VaultManager.selectVault(this@selectVaultAndRender, files[which]) }
    binding.unlockPassInput.text?.clear()
    binding.unlockPassInput.visibility = View.GONE
    renderState()
}
