/*
 * The dialog builder that every screen uses. It builds Material alert dialogs in the app's dialog
 * theme and marks each dialog's window secure, as SecureActivity does for screens, since dialogs
 * show notes, labels and backup choices.
 */
package com.sollemex.fieldwatch

import android.content.Context
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A MaterialAlertDialogBuilder whose dialogs have a secure window; show() goes through create(). */
class SecureDialogBuilder(context: Context) :
    MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_FieldWatch_Dialog) {

    override fun create(): AlertDialog = super.create().also {
        it.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }
}
