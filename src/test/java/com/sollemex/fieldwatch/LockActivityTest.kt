/*
 * Drives LockActivity under Robolectric through creating and opening the vault, the older password
 * path, backups, restores, switching vaults, launcher aliases and locking on leave. Each test
 * prepares a vault through VaultManager, launches the screen and presses its buttons. Dialogs,
 * document pickers, biometric prompts and credential screens are answered through Robolectric
 * shadows, and the tests then check error text, toasts, files, preferences and the access_events
 * table. Background work is awaited by idling the main looper in a polling loop. Setup registers a
 * keystore replacement and a secure screen lock, and teardown locks the vault and waits for it to
 * close.
 */
package com.sollemex.fieldwatch

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.sollemex.fieldwatch.data.DefaultChecklist
import com.sollemex.fieldwatch.field.PortableData
import com.sollemex.fieldwatch.field.PortableDataCodec
import com.sollemex.fieldwatch.host.AndroidKeyStoreStandIn
import com.sollemex.fieldwatch.vault.DeviceVaultKey
import com.sollemex.fieldwatch.vault.VaultManager
import java.io.File
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The lock screen's jobs, each driven from its buttons, dialogs, prompts and document pickers. */
@RunWith(RobolectricTestRunner::class)
class LockActivityTest {
    /**
     * The application context shared by the helpers and assertions.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Stands in for a documents provider: files in the cache, and the delete call that cleanup makes. */
    class Docs : ContentProvider() {
        // Maps a URI's last path segment to a file in the cache, so content URIs and the files
        // each test creates name the same data.
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // With hold set, the opening thread blocks here until the test counts the latch down.
            hold?.await()
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
        }
        // DocumentsContract.deleteDocument arrives as this call with the document URI in the "uri"
        // extra; deleting the cache file lets a test see the screen's cleanup.
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
            @Suppress("DEPRECATION")
            if (method == "android:deleteDocument") file(extras!!.getParcelable<Uri>("uri")!!).delete()
            return null
        }
        override fun onCreate() = true
        // Everything else answers empty, since the screen only opens and deletes documents.
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            /** While set, each open waits for it, as a slow document provider does. */
            var hold: CountDownLatch? = null
        }
    }

    @Before fun setUp() {
        // The replacement keystore is registered before any vault key is created.
        AndroidKeyStoreStandIn.register()
        ShadowBiometricPrompt.reset()
        // Tests run with a secure screen lock unless they clear it.
        screenLock(true)
    }

    /**
     * The vault is locked and closed after each test so the next one starts from a locked vault.
     */
    @After fun tearDown() = relock()

    private fun screenLock(set: Boolean) =
        shadowOf(app.getSystemService(KeyguardManager::class.java)).run { setIsDeviceSecure(set); setIsDeviceSecure(0, set) }

    /**
     * Waits for the asynchronous close so later checks of VaultManager.database see null.
     */
    private fun relock() { VaultManager.lock(app); runBlocking { VaultManager.awaitClosed() } }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private var shown: LockActivity? = null
    /**
     * Remembers the launched screen so a timeout message can show its error line.
     */
    private fun launch(): ActivityController<LockActivity> =
        Robolectric.buildActivity(LockActivity::class.java).setup().also { shown = it.get() }

    /**
     * Polls for up to 20 s, idling the main looper each time so results posted by background work
     * are delivered; on timeout it fails with the screen's current error line.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; error line: ${shown?.binding?.unlockError?.text}" }
            Thread.sleep(20)
        }
    }

    /**
     * Idling first lets the prompt appear before it is approved; idling afterwards delivers the
     * success.
     */
    private fun approve() { idle(); ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle() }
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun press(button: Int) { dialog().getButton(button).performClick(); idle() }
    /**
     * Clicks a list item with a view taken from the dialog's adapter, which runs the dialog's item
     * listener.
     */
    private fun choose(item: Int) {
        val list = dialog().listView
        list.performItemClick(list.adapter.getView(item, null, list), item, list.adapter.getItemId(item)); idle()
    }

    /** Answers the document picker the screen opened with [uri]. */
    private fun pick(activity: Activity, uri: Uri) {
        idle()
        // Replying with the request's own intent routes the result to the request code the screen
        // used.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)); idle()
    }

    private fun waitForMain(activity: Activity) {
        var started: Intent? = null
        waitFor("MainActivity") {
            // Drains every activity started so far and keeps the one aimed at MainActivity.
            generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == MainActivity::class.java.name }?.let { started = it }
            started != null
        }
        assertEquals(ComponentName(app, MainActivity::class.java), started!!.component)
    }

    /**
     * Reads the access log in insertion order. A row (FAILED_ATTEMPTS_SUMMARY, 1) becomes
     * "FAILED_ATTEMPTS_SUMMARY=1", and a row (LOCK, 0) becomes "LOCK".
     */
    private fun events(): List<String> = VaultManager.database!!.openHelper.readableDatabase
        .query("SELECT type, count FROM access_events ORDER BY id").use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0) + if (c.getInt(1) > 0) "=${c.getInt(1)}" else "") }
        }

    /**
     * Creates a device-access vault and leaves it locked; that lock adds LOCK to its log.
     */
    private fun newDeviceVault() { runBlocking { VaultManager.createWithDevice(app) }; relock() }

    @Test fun firstStartCreatesTheVaultOnlyWithAScreenLock() {
        // Without a screen lock the button refuses and no vault is created.
        screenLock(false)
        val refused = launch().get()
        assertEquals("Start Field Watch", refused.binding.unlockButton.text.toString())
        refused.binding.unlockButton.performClick(); idle()
        assertEquals("Set a phone screen lock in Android Settings first. Field Watch does not need its own password.",
            refused.binding.unlockError.text.toString())
        assertFalse(VaultManager.vaultExists(app))

        screenLock(true)
        val controller = launch()
        controller.get().binding.unlockButton.performClick(); approve()
        waitForMain(controller.get())
        assertTrue(controller.get().isFinishing)
        // Leaving the screen while MainActivity is starting keeps the new vault open.
        controller.pause().stop()
        // Main is opening, so leaving the lock screen keeps the new vault open.
        assertNotNull(VaultManager.database)
        assertTrue(DeviceVaultKey.isConfigured(app))
        // The vault was never closed, so its log holds only its creation.
        assertEquals(listOf("VAULT_CREATED"), events())
    }

    @Test fun opensWithBiometricOrPhoneScreenLockAndLogsAccess() {
        newDeviceVault()
        val first = launch().get()
        assertEquals("Open", first.binding.unlockButton.text.toString())
        first.binding.unlockButton.performClick(); approve()
        waitForMain(first)
        assertEquals(listOf("VAULT_CREATED", "LOCK", "UNLOCK_SUCCESS"), events())
        relock()

        val second = launch().get()
        second.binding.phoneLockButton.performClick(); idle()
        // The phone-lock path opens the device credential screen, and answering RESULT_OK with no
        // data opens the vault.
        val credential = shadowOf(second).nextStartedActivityForResult
        shadowOf(second).receiveResult(credential.intent, Activity.RESULT_OK, null)
        waitForMain(second)
        assertEquals(listOf("VAULT_CREATED", "LOCK", "UNLOCK_SUCCESS", "LOCK", "UNLOCK_SUCCESS"), events())
    }

    @Test fun refusedOrCancelledPromptLeavesTheVaultLocked() {
        newDeviceVault()
        val activity = launch().get()
        activity.binding.unlockButton.performClick(); idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled"); idle()
        assertEquals("Cancelled. You can use Phone screen lock instead.", activity.binding.unlockError.text.toString())

        activity.binding.phoneLockButton.performClick(); idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null); idle()
        assertEquals("Not opened. Tap Open to try again.", activity.binding.unlockError.text.toString())
        assertNull(VaultManager.database)
        // No started intent names a component, so MainActivity was never opened.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.component != null })
    }

    @Test fun olderPasswordVaultRefusesBlankCountsAWrongKeyAndMovesToDeviceAccess() {
        // A vault opened by password, not by device key.
        runBlocking { VaultManager.createVault(app, "old-pass") }; relock()
        val activity = launch().get()
        val password = activity.binding.unlockPassInput
        assertEquals(View.VISIBLE, password.visibility)
        assertEquals(View.GONE, activity.binding.legacyButton.visibility)
        activity.binding.unlockButton.performClick(); idle()
        assertEquals("The old encryption cannot be bypassed. Enter the old password, or restore a portable backup. Your existing vault will not be erased.",
            activity.binding.unlockError.text.toString())
        // A blank password is refused before any biometric prompt is shown.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())

        password.setText("wrong-pass")
        activity.binding.unlockButton.performClick(); approve()
        waitFor("the vault's error") { activity.binding.unlockError.text.isNotEmpty() }
        assertEquals("Could not complete this action. Could not open this vault. Check its access method or restore a known-good backup. The file is unchanged.",
            activity.binding.unlockError.text.toString())
        // The stored counter holds the failure until a success.
        assertEquals(1, app.getSharedPreferences("fieldwatch_prefs", 0).getInt("failed_unlock_attempts", 0))
        assertNull(VaultManager.database)

        password.setText("old-pass")
        activity.binding.unlockButton.performClick(); approve()
        waitForMain(activity)
        // After a successful open the old password becomes the device-held key.
        assertEquals("old-pass", DeviceVaultKey.read(app))
        // The failure is logged as one summary event, and the success resets the counter to 0; the
        // default of −1 makes a missing key fail the check.
        assertEquals(listOf("VAULT_CREATED", "LOCK", "FAILED_ATTEMPTS_SUMMARY=1", "UNLOCK_SUCCESS"), events())
        assertEquals(0, app.getSharedPreferences("fieldwatch_prefs", 0).getInt("failed_unlock_attempts", -1))
    }

    @Test fun backupOptionsWriteAndVerifyTheChosenDocument() {
        newDeviceVault()
        val activity = launch().get()
        activity.binding.backupButton.performClick(); idle()
        // Item 0 writes a portable backup, which needs the prompt's approval after the picker.
        choose(0); press(AlertDialog.BUTTON_POSITIVE)
        val backup = File(app.cacheDir, "backup.fwbackup").apply { createNewFile() }
        pick(activity, Uri.fromFile(backup)); approve()
        waitFor("the backup toast") { toast()?.startsWith("Backup saved") == true }
        // "%,d" formats the byte count with grouping separators, as the toast does.
        assertEquals("Backup saved and checked: ${"%,d".format(backup.length())} bytes. Keep it in private storage.", toast())
        val data = backup.inputStream().use { PortableDataCodec.decode(it, false) }
        assertEquals(DefaultChecklist.items().size, data.tables.getValue("checklist_items").size)
        // Making the backup does not leave the vault open.
        assertNull(VaultManager.database)

        activity.binding.backupButton.performClick(); idle()
        // Item 1 copies the encrypted vault file byte for byte, with no prompt.
        choose(1); press(AlertDialog.BUTTON_POSITIVE)
        val copy = File(app.cacheDir, "original.db").apply { createNewFile() }
        pick(activity, Uri.fromFile(copy))
        waitFor("the copy toast") { toast()?.startsWith("Original") == true }
        assertEquals("Original encrypted vault copied and checked. It still needs its original access key.", toast())
        assertArrayEquals(VaultManager.databaseFile(app).readBytes(), copy.readBytes())
    }

    @Test fun refusedOrFailedBackupLeavesNoEmptyDocument() {
        // Serves content URIs under this authority from Docs.
        Robolectric.setupContentProvider(Docs::class.java, "fieldwatch.test.docs")
        newDeviceVault()
        val activity = launch().get()
        // The document exists beforehand, so its deletion after the cancelled prompt can be
        // observed.
        val refused = File(app.cacheDir, "refused.fwbackup").apply { createNewFile() }
        activity.binding.backupButton.performClick(); idle()
        choose(0); press(AlertDialog.BUTTON_POSITIVE)
        pick(activity, Uri.parse("content://fieldwatch.test.docs/refused.fwbackup"))
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        waitFor("the refused document to go") { !refused.exists() }

        // Without its keystore key the vault cannot be exported.
        val alias = app.getSharedPreferences("fieldwatch_device_key_fieldwatch.db", 0).getString("alias", null)
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias)
        val failed = File(app.cacheDir, "failed.fwbackup").apply { createNewFile() }
        activity.binding.backupButton.performClick(); idle()
        choose(0); press(AlertDialog.BUTTON_POSITIVE)
        pick(activity, Uri.parse("content://fieldwatch.test.docs/failed.fwbackup")); approve()
        // Waits for both the deletion and the end of the task, so the error text and dialog are
        // final.
        waitFor("the failed document to go") { !failed.exists() && !activity.busy }
        assertTrue(activity.binding.unlockError.text.startsWith("Could not complete this action. The device key is unavailable."))
        assertEquals("Backup not saved", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test fun aTaskCancelledWithTheScreenIsNotReportedAsFailed() {
        Robolectric.setupContentProvider(Docs::class.java, "fieldwatch.test.docs")
        newDeviceVault()
        val screen = launch()
        val activity = screen.get()
        File(app.cacheDir, "held.db").createNewFile()
        // Makes the copy block inside openFile so the screen can be destroyed while the task is
        // running.
        Docs.hold = CountDownLatch(1)
        activity.binding.backupButton.performClick(); idle()
        choose(1); press(AlertDialog.BUTTON_POSITIVE)
        pick(activity, Uri.parse("content://fieldwatch.test.docs/held.db"))
        // The screen is destroyed while the copy is held, and only then is the hold released.
        screen.pause().stop().destroy()
        Docs.hold!!.countDown()
        Docs.hold = null
        waitFor("the task to end") { !activity.busy }
        // The cancelled task leaves the error line empty.
        assertEquals("", activity.binding.unlockError.text.toString())
    }

    @Test fun restoresAPortableBackupAfterASecondAuthenticationKeepingThePreviousVault() {
        runBlocking { VaultManager.createWithDevice(app) }
        // Exported before the relock, so this backup's log holds no LOCK event.
        val exported = VaultManager.exportPortable(VaultManager.database!!)
        relock()
        val activity = launch().get()

        // A portable file built as a resource pack must be refused as a private backup.
        val pack = File(app.cacheDir, "pack.fwbackup")
            .apply { writeBytes(PortableDataCodec.encode(PortableData(true, mapOf("resources" to emptyList())))) }
        activity.binding.restoreButton.performClick()
        pick(activity, Uri.fromFile(pack)); press(AlertDialog.BUTTON_POSITIVE)
        waitFor("the refusal") { activity.binding.unlockError.text.isNotEmpty() }
        assertEquals("Could not complete this action. Choose a private backup, not a resource pack.", activity.binding.unlockError.text.toString())

        val backup = File(app.cacheDir, "restore.fwbackup").apply { writeBytes(exported) }
        activity.binding.restoreButton.performClick()
        pick(activity, Uri.fromFile(backup)); press(AlertDialog.BUTTON_POSITIVE)
        waitFor("the commit prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // After the first confirmation the restore is staged, and the vault count changes only
        // once the prompt is approved.
        assertEquals(1, VaultManager.availableVaults(app).size) // staged, not yet committed
        approve()
        waitFor("the restore toast") { toast()?.startsWith("Backup restored") == true }
        assertEquals("Backup restored. The previous vault was kept; switch back under Vault options. Open with your phone's fingerprint or screen lock.", toast())
        assertEquals(2, VaultManager.availableVaults(app).size)
        // The vault in use before the restore is preserved, which makes two vaults.
        assertEquals(1, VaultManager.keptBeforeRestore(app).size)
        runBlocking { VaultManager.openWithDevice(app) }
        assertEquals(listOf("VAULT_CREATED", "UNLOCK_SUCCESS"), events())
    }

    @Test fun importsAnOlderDbBackupWithItsPassword() {
        runBlocking { VaultManager.createVault(app, "old-pass") }; relock()
        val old = File(app.cacheDir, "old.db")
        // The password vault is moved out of the default path so a new device vault can be created
        // there.
        VaultManager.databaseFile(app).run { copyTo(old); delete() }
        newDeviceVault()
        val activity = launch().get()
        activity.binding.restoreButton.performClick()
        // The neutral button takes the older-database import path, which asks for its password.
        pick(activity, Uri.fromFile(old)); press(AlertDialog.BUTTON_NEUTRAL)

        val passwordDialog = dialog()
        // Walks the dialog's view tree one level at a time until a level has no children, then
        // takes the first EditText found.
        val input = generateSequence(listOf<View>(passwordDialog.window!!.decorView)) { views ->
            views.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<EditText>().first()
        // A blank password keeps the dialog open and marks the field with an error.
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(passwordDialog.isShowing)
        assertEquals("Original password required", input.error.toString())

        input.setText("old-pass"); press(AlertDialog.BUTTON_POSITIVE)
        waitFor("the commit prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        approve()
        waitFor("the import toast") { toast()?.startsWith("Older backup") == true }
        assertEquals("Older backup imported; the previous vault was kept. Future access uses your phone.", toast())
        // The imported vault's password becomes the device-held key.
        assertEquals("old-pass", DeviceVaultKey.read(app))
    }

    @Test fun vaultOptionsStartASeparateVaultAndSwitchBack() {
        // Launched before any vault exists.
        val first = launch().get()
        first.binding.vaultOptionsButton.performClick(); idle()
        // Item 1, the switch list, is empty at this point and only shows a toast.
        choose(1)
        assertEquals("No preserved vaults yet.", toast())

        newDeviceVault()
        first.binding.vaultOptionsButton.performClick(); idle()
        // Item 0 starts a separate vault, which is confirmed by button and prompt.
        choose(0); press(AlertDialog.BUTTON_POSITIVE); approve()
        waitForMain(first)
        // The new vault lives in a file other than fieldwatch.db.
        assertNotEquals("fieldwatch.db", VaultManager.databaseFile(app).name)
        assertEquals(listOf("VAULT_CREATED"), events())
        relock()

        val second = launch().get()
        second.binding.vaultOptionsButton.performClick(); idle()
        choose(1)
        val list = dialog().listView
        // The switch list shows the current vault first and the original one second.
        assertEquals(listOf("Vault 1 (current)", "Original vault"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        choose(1)
        // Switching back to the original file leaves it locked, with the button reading Open.
        waitFor("the switch") { VaultManager.databaseFile(app).name == "fieldwatch.db" && !second.busy }
        assertNull(VaultManager.database)
        assertEquals("Open", second.binding.unlockButton.text.toString())
    }

    @Test fun appIconAndNameEnablesOneAliasAndTheShareTargetOnlyByDefault() {
        val activity = launch().get()
        // Reads the enabled setting of a component of this package.
        fun state(name: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.sollemex.fieldwatch.$name"))
        val on = PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        val off = PackageManager.COMPONENT_ENABLED_STATE_DISABLED

        activity.binding.appDisguiseButton.performClick(); idle()
        choose(1)
        // Choosing item 1 enables only the Calc alias and disables the share target; choosing item
        // 0 restores the default alias and the share target.
        assertEquals(listOf(off, on, off, off),
            listOf("LauncherAliasDefault", "LauncherAliasCalc", "LauncherAliasLogs", "sweep.LinkCheckActivity").map(::state))

        activity.binding.appDisguiseButton.performClick(); idle()
        choose(0)
        assertEquals(listOf(on, off, off, on),
            listOf("LauncherAliasDefault", "LauncherAliasCalc", "LauncherAliasLogs", "sweep.LinkCheckActivity").map(::state))
    }

    @Test fun leavingTheLockScreenLocksTheVault() {
        runBlocking { VaultManager.createWithDevice(app) }
        assertNotNull(VaultManager.database)
        // Pausing and stopping the screen closes an open vault, unlike the case where MainActivity
        // is starting.
        launch().pause().stop()
        assertNull(VaultManager.database)
    }
}
