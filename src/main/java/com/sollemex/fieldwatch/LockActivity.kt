/*
 * Drives the vault's lock screen: it unlocks or creates the vault and hands over to MainActivity,
 * and it offers backup, restore, vault switching and app icon choices while the vault stays
 * locked. Every vault task goes through runWork, which allows one task at a time, disables the
 * buttons and shows any failure in the unlock error text. Document pickers create or open files
 * through the three launchers, and each export is checked by writeAndVerify. The openingMain flag
 * lets enterMain keep the vault unlocked past onStop. Any other exit from the screen locks the
 * vault again.
 */
package com.sollemex.fieldwatch

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.sollemex.fieldwatch.databinding.ActivityLockBinding
import com.sollemex.fieldwatch.disguise.LauncherDisguise
import com.sollemex.fieldwatch.disguise.LauncherIdentity
import com.sollemex.fieldwatch.lock.AutoLock
import com.sollemex.fieldwatch.vault.DeviceVaultKey
import com.sollemex.fieldwatch.vault.VaultManager
import java.io.OutputStream
import java.text.DateFormat
import java.time.LocalDate
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LockActivity : SecureActivity() {

    internal lateinit var binding: ActivityLockBinding
    /**
     * Set only by enterMain, just before it starts MainActivity, so that the onStop that follows
     * does not lock the vault it just opened.
     */
    internal var openingMain = false
    /**
     * Read and written only from lifecycleScope coroutines and click handlers, all on the main
     * thread. Dialogs opened before a task started can still call runWork, so this flag, not just
     * disabled buttons, refuses a second task.
     */
    @JvmField internal var busy = false
    private lateinit var authentication: DeviceAuthentication

    private val exportLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri != null) authentication.authenticate({ lifecycleScope.launch { cleanupExport(uri) } }) {
            runWork("Backup not saved", { cleanupExportAfterFailure(uri) }) { saveExportedBackup(uri) }
        }
    }

    /**
     * Overwrites the document ("wt" truncates) and then reads back its size. For example, a 1,024
     * byte backup stored as 0 bytes fails with "holds 0 bytes, but 1,024 were written", and the
     * caller's cleanup then deletes the empty file.
     */
    internal fun writeAndVerify(uri: Uri, expected: Long, write: (OutputStream) -> Unit) {
        val output = contentResolver.openOutputStream(uri, "wt")
            ?: error("The folder you chose would not open the file for writing.")
        output.use { write(it); it.flush() }
        // Where the provider reports a stored size, it has to match what was written.
        val actual = contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
        // A provider that returns no descriptor gives -1, which skips the check instead of failing
        // the save.
        if (actual != -1L && actual != expected) error(
            "The file you chose holds $actual bytes, but ${"%,d".format(expected)} were written."
        )
    }

    // Cancellation cleanup must not interrupt itself while awaiting the ContentResolver.
    internal suspend fun discardEmptyDocument(uri: Uri) = withContext(NonCancellable + Dispatchers.IO) {
        try {
            // Only a zero-length file is removed, so a document that received any data is left in
            // place.
            if (contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize == 0L } == true) {
                DocumentsContract.deleteDocument(contentResolver, uri)
            }
        } catch (_: Exception) { /* Best-effort cleanup of a file never reported complete. */ }
    }

    private val preserveLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri != null) runWork("Copy not saved", { preserveDiscard(uri) }) { preserveCopy(uri) }
    }
    private val importLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) confirmRestore(uri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Best effort; a failure here must not keep the lock screen from opening.
        try {
            LauncherDisguise.syncShareTarget(this)
        } catch (_: Exception) {
        }
        AutoLock.expireNow()
        binding = ActivityLockBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Authentication messages are shown in the same error line that runWork uses for task
        // failures.
        authentication = DeviceAuthentication(this) { message -> binding.unlockError.text = message }
        binding.unlockButton.setOnClickListener { authenticateAndOpen(forceScreenLock = false) }
        binding.phoneLockButton.setOnClickListener { authenticateAndOpen(forceScreenLock = true) }
        binding.legacyButton.setOnClickListener {
            binding.unlockPassInput.visibility = View.VISIBLE
            binding.unlockPassInput.requestFocus()
            binding.unlockError.text = "Enter the old vault password once, then tap Open. Future access uses your phone."
        }
        binding.backupButton.setOnClickListener { showBackupOptions() }
        binding.restoreButton.setOnClickListener {
            importLauncher.launch(arrayOf("*/*"))
        }
        binding.appDisguiseButton.setOnClickListener { showDisguiseDialog() }
        binding.vaultOptionsButton.setOnClickListener { showVaultOptions() }
        // The labels and field visibility depend on whether a vault exists and whether it has a
        // device key, so they are drawn again on each resume.
        renderState()
    }

    override fun onResume() { super.onResume(); renderState() }

    override fun onStop() {
        super.onStop()
        // Lock on leaving, unless the vault is being handed over to MainActivity.
        if (!openingMain) VaultManager.lock(this)
    }

    /**
     * Vault work can finish after the user has left the screen, and onStop has already locked by
     * then. Locking again undoes the unlock that just finished.
     */
    internal fun enterMain() {
        // Once this activity is no longer started, lock again instead of opening the main screen.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            VaultManager.lock(this)
            return
        }
        openingMain = true
        startActivity(Intent(this, MainActivity::class.java).apply {
            // Passes on a requested tab from the intent that opened this screen, if there is one.
            intent?.getStringExtra("open_tab")?.let { putExtra("open_tab", it) }
        })
        finish()
    }

    /**
     * Picks one of three states: no vault, a vault with a device key, or an older password-only
     * vault. The password field is never hidden here, so once it is shown it stays shown.
     */
    internal fun renderState() {
        val exists = VaultManager.vaultExists(this)
        val protected = DeviceVaultKey.isConfigured(this)
        binding.stateDescription.text = when {
            !exists -> "Offline notes, practical resources, and field tools. Start with your phone's fingerprint or screen lock. No account or separate app password."
            protected -> "Open with your phone's fingerprint or screen lock. No separate Field Watch password."
            else -> "This is an older password-encrypted vault. Enter its password once to enable phone-based access. The existing file will be preserved."
        }
        binding.unlockButton.text = if (exists) "Open" else "Start Field Watch"
        if (exists && !protected) binding.unlockPassInput.visibility = View.VISIBLE
        // An older vault already shows its password field; only a device-protected vault
        // offers the button that reveals it.
        binding.legacyButton.visibility = if (exists && protected) View.VISIBLE else View.GONE
        binding.backupButton.visibility = if (exists) View.VISIBLE else View.GONE
    }

    private fun authenticateAndOpen(forceScreenLock: Boolean) {
        if (busy) return
        // The text counts only while the field is shown, so a device-protected vault unlocks with
        // an empty passphrase unless the user revealed the field.
        val passwordField = binding.unlockPassInput.takeIf { it.visibility == View.VISIBLE }
        val passphrase = passwordField?.text?.toString().orEmpty()
        // An older vault with no device key cannot open without its password, so this returns
        // before any authentication prompt appears.
        if (VaultManager.vaultExists(this) && !DeviceVaultKey.isConfigured(this) && passphrase.isBlank()) {
            binding.unlockError.text = "The old encryption cannot be bypassed. Enter the old password, or restore a portable backup. Your existing vault will not be erased."
            return
        }
        val afterAuth = { runWork { authenticateAndOpenAction(passphrase) } }
        // The phone lock button forces the screen-lock prompt. The other button uses the default
        // prompt.
        if (forceScreenLock) authentication.screenLock(afterAuth) else authentication.authenticate(action = afterAuth)
    }

    /**
     * Turns the spinner on or off and enables or disables every action button together, so the UI
     * reflects a running task.
     */
    internal fun setBusy(value: Boolean) {
        binding.lockProgress.visibility = if (value) View.VISIBLE else View.GONE
        listOf(
            binding.unlockButton, binding.phoneLockButton, binding.backupButton, binding.restoreButton,
            binding.legacyButton, binding.appDisguiseButton, binding.vaultOptionsButton,
        ).forEach { it.isEnabled = !value }
    }

    /**
     * Runs one vault task at a time through runWorkBody; [onFailure] runs when the task is refused,
     * or when it fails and has a [failureTitle].
     */
    private fun runWork(
        failureTitle: String? = null,
        onFailure: suspend () -> Unit = {},
        work: suspend () -> Unit,
    ) {
        // A refused task gets no work and no error text. Only the toast and the cleanup hook run.
        if (busy) {
            toast("Still working on the last action. Wait a moment, then try again.")
            // The caller still gets its cleanup, such as removing a file it already created.
            onFailureSoon(onFailure)
            return
        }
        busy = true
        setBusy(true); binding.unlockError.text = ""
        // The task runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch { runWorkBody(work, failureTitle, onFailure) }
    }

    private fun showBackupOptions() {
        // The portable backup is offered only for a vault with a device key. Without it, index 0
        // is the encrypted copy.
        val options = if (DeviceVaultKey.isConfigured(this)) {
            arrayOf("Portable full backup (no password)", "Copy original encrypted database")
        } else {
            arrayOf("Copy original encrypted database")
        }
        SecureDialogBuilder(this).setTitle("Backup options").setItems(options) { _, index ->
            if (DeviceVaultKey.isConfigured(this) && index == 0) {
                SecureDialogBuilder(this).setTitle("Save a portable backup?")
                    .setMessage("This contains all private notes and resources in a readable file, without a password. Anyone with the file can read it. Save it to storage you control. Resource packs are available separately inside the app.")
                    .setPositiveButton("Continue") { _, _ -> exportLauncher.launch("fieldwatch-backup-${LocalDate.now()}.fwbackup") }
                    .setNegativeButton("Cancel", null).show()
            } else {
                SecureDialogBuilder(this).setTitle("Copy encrypted database?")
                    .setMessage("A device-protected database copy alone cannot be opened on another phone. Use a portable full backup for transfer. Older password-based copies still need their old password.")
                    .setPositiveButton("Copy") { _, _ -> preserveLauncher.launch("fieldwatch-original-${LocalDate.now()}.db") }
                    .setNegativeButton("Cancel", null).show()
            }
        }.show()
    }

    private fun confirmRestore(uri: Uri) {
        SecureDialogBuilder(this).setTitle("Restore a portable backup?")
            .setMessage("A valid full backup replaces the vault in use. The current vault is kept on this phone first, and you can switch back to it under Vault options, Choose a preserved vault. Invalid input leaves the current file unchanged.")
            .setPositiveButton("Validate and restore") { _, _ ->
                // Staging runs as one task, and committing waits for a separate authentication
                // and its own runWork.
                runWork { restoreBackup(uri) }
            }
            .setNeutralButton("Older .db backup") { _, _ -> legacyImport(uri) }
            .setNegativeButton("Cancel", null).show()
    }

    private fun legacyImport(uri: Uri) {
        // Keeping the text out of saved instance state means the typed password is not restored
        // after recreation.
        val input = EditText(this).apply { hint = "Original backup password"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; isSaveEnabled = false }
        val dialog = SecureDialogBuilder(this)
            .setTitle("Import older encrypted backup")
            .setMessage("Enter its original password once. A valid backup replaces the vault in use; the current vault is kept on this phone first and can be chosen again under Vault options.")
            .setView(input).setPositiveButton("Import", null).setNegativeButton("Cancel", null).create()
        dialog.setOnShowListener {
            // The click handler is replaced after showing, so an empty password keeps the dialog
            // open instead of dismissing it as a default positive button would.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pass = input.text.toString()
                if (pass.isEmpty()) { input.error = "Original password required"; return@setOnClickListener }
                dialog.dismiss(); runWork { importLegacyBackup(input, uri, pass) }
            }
        }
        dialog.show()
    }

    /**
     * Every path that does not commit discards the staged vault: failed authentication, a refused
     * task, or a failure during commit. The name of the kept copy of the previous vault, or null
     * when there was none, goes to completed.
     */
    internal fun commitAfterUnlock(staged: VaultManager.StagedVault, completed: (String?) -> Unit) {
        authentication.authenticate({ discardStaged(staged) }) { runWork(onFailure = { discardStaged(staged) }) { commitStagedAndRender(staged, completed) } }
    }

    private fun showDisguiseDialog() {
        val choices = LauncherIdentity.entries.toList()
        val labels = choices.map { it.displayName }
        // If the current identity is not among the entries this is -1, and no item is shown as
        // checked.
        val active = choices.indexOf(LauncherDisguise.currentIdentity(this))
        SecureDialogBuilder(this).setTitle("App icon & name")
            .setSingleChoiceItems(labels.toTypedArray(), active) { dialog, which ->
                LauncherDisguise.setActive(this, choices[which]); dialog.dismiss()
            }.setNegativeButton("Cancel", null).show()
    }

    private fun showVaultOptions() {
        val options = arrayOf("Start a separate empty vault", "Choose a preserved vault")
        SecureDialogBuilder(this).setTitle("Keep access to the app").setItems(options) { _, index ->
            if (index == 0) {
                SecureDialogBuilder(this).setTitle("Keep the old vault and start separately?")
                    .setMessage("Your existing vault file and any device access key stay on this phone. The new vault starts empty and uses your phone's authentication. This does not recover unreadable old records. You can switch back under Vault options.")
                    .setPositiveButton("Keep old and start new") { _, _ ->
                        authentication.authenticate {
                            runWork {
                                // The user has just authenticated, and the new vault opens
                                // directly in the main screen.
                                clearPassAndEnterMain()
                            }
                        }
                    }
                    .setNegativeButton("Cancel", null).show()
            } else {
                val vaults = VaultManager.availableVaults(this)
                if (vaults.isEmpty()) { toast("No preserved vaults yet."); return@setItems }
                val markers = VaultManager.keptBeforeRestore(this)
                // Labels each vault file in turn. For example, ["fieldwatch.db", "v2.db"] with
                // v2.db in use gives "Original vault" and "Vault 2 (current)", and a file listed
                // in the restore markers shows the date it was kept.
                val labels = vaults.mapIndexed { position, name ->
                    val keptAt = markers[name]
                    val base = when {
                        name == "fieldwatch.db" -> "Original vault"
                        keptAt != null -> "Kept before restore, ${DateFormat.getDateTimeInstance().format(Date(keptAt))}"
                        else -> "Vault ${position + 1}"
                    }
                    "$base${if (name == VaultManager.databaseFile(this).name) " (current)" else ""}"
                }
                SecureDialogBuilder(this).setTitle("Choose a vault")
                    .setItems(labels.toTypedArray()) { _, item ->
                        // The screen is redrawn because the new vault may differ in whether it has a
                        // device key.
                        runWork { selectVaultAndRender(vaults, item) }
                    }
                    .setNegativeButton("Cancel", null).show()
            }
        }.show()
    }

    /**
     * The cleanup is a suspend function, so a caller that is not suspended has to start a
     * coroutine to run it.
     */
    private fun onFailureSoon(hook: suspend () -> Unit) { lifecycleScope.launch { hook() } }
    internal fun toast(message: String) { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
}
