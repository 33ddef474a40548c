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
import kotlin.jvm.internal.Ref

internal class FieldHomeControllerShowListener(private val dialog: AlertDialog, private val editText1: EditText, private val editText2: EditText, private val controller: FieldHomeController, private val entry: FieldEntry?, private val ref: Ref.ObjectRef<Spinner>, private val editText3: EditText, private val editText4: EditText, private val editText5: EditText, private val editText6: EditText, private val editText7: EditText, private val editText8: EditText, private val editText9: EditText) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        // The spinner goes over as its Ref.ObjectRef holder, so the handler reads whatever element
        // the holder has when the dialog shows.
        FieldHomeController.onDialogShown(dialog, editText1, editText2, controller, entry, ref, editText3, editText4, editText5, editText6, editText7, editText8, editText9, di)
    }
}
