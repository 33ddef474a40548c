/*
 * Starts a separate vault on an IO thread, then wipes and hides the pass field before entering
 * main.
 */
package com.sollemex.fieldwatch

import android.view.View
import com.sollemex.fieldwatch.vault.VaultManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LockActivity.clearPassAndEnterMain() {
    withContext(Dispatchers.IO) { VaultManager.startSeparateVault(this@clearPassAndEnterMain) }
    binding.unlockPassInput.text?.clear()
    binding.unlockPassInput.visibility = View.GONE
    enterMain()
}
