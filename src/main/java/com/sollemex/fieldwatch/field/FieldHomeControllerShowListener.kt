/*
 * Relays the dialog's show event to FieldHomeController.onDialogShown, handing over the dialog,
 * the entry, the controller and all nine text fields given to the constructor.
 */
package com.sollemex.fieldwatch.field

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.sollemex.fieldwatch.data.FieldEntry

internal class FieldHomeControllerShowListener(private val dialog: AlertDialog, private val titleField: EditText, private val checkedField: EditText, private val controller: FieldHomeController, private val entry: FieldEntry?, private val categorySpinner: Spinner, private val detailField: EditText, private val phonesField: EditText, private val otherField: EditText, private val addressField: EditText, private val hoursField: EditText, private val eligibilityField: EditText, private val accessField: EditText) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        FieldHomeController.onDialogShown(dialog, titleField, checkedField, controller, entry, categorySpinner, detailField, phonesField, otherField, addressField, hoursField, eligibilityField, accessField, di)
    }
}
