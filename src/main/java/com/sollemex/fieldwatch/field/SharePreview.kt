/*
 * Builds a dialog where the user sees, and may edit, the exact text before copying it, sending it
 * through the system chooser or showing it as a QR code. Each label becomes a checkbox. The text
 * lambda is called with the checkbox states in label order, first to fill the editor and again on
 * every toggle, which replaces any edits. Copy, Share and QR all read the editor's current
 * contents, so only what is on screen leaves the dialog. Share and QR handlers are attached once
 * the dialog is shown, since its buttons exist only then.
 */
package com.sollemex.fieldwatch.field

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.sollemex.fieldwatch.SecureDialogBuilder
import com.sollemex.fieldwatch.qr.QrCodeGenerator
import com.sollemex.fieldwatch.ui.Ui
import com.sollemex.fieldwatch.vault.ClipboardBleach

/** Shows the exact text before handing it to another app. */
object SharePreview {
    fun show(
        activity: AppCompatActivity,
        title: String,
        labels: List<String> = emptyList(),
        publicResource: Boolean = false,
        text: (List<Boolean>) -> String
    ) {
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is given in dp and scaled by density: at density 2.0, 24 dp becomes 48 px at
            // the sides and 16 dp becomes 32 px at the top and bottom.
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, (16 * resources.displayMetrics.density).toInt(),
                pad, (16 * resources.displayMetrics.density).toInt())
        }
        val boxes = labels.map {
            CheckBox(activity).apply {
                this.text = it
                // A 48 dp minimum height keeps each checkbox a comfortable touch target.
                minHeight = (48 * resources.displayMetrics.density).toInt()
                content.addView(this)
            }
        }
        val body = EditText(activity).apply {
            // With no labels the lambda receives an empty list.
            setText(text(boxes.map { it.isChecked }))
            setTextIsSelectable(true)
            // Keeps the text out of the view's saved instance state.
            isSaveEnabled = false
            minLines = 4
            maxLines = 12
        }
        boxes.forEach { box ->
            box.setOnCheckedChangeListener { _, _ ->
                body.setText(text(boxes.map { it.isChecked }))
            }
        }
        content.addView(body, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        content.addView(Ui.textButton(activity, "Copy this text") {
            // Blank or whitespace-only text is refused with an inline error instead of being
            // copied.
            if (body.text.isBlank()) body.error = "Add text to copy"
            else {
                ClipboardBleach.copy(activity, "shared text", body.text.toString(), publicResource)
                // Android 13+ shows its own copy confirmation.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show()
                }
            }
        })
        val scroller = ScrollView(activity).apply { addView(content) }
        // The buttons get null listeners here so that the handlers set in the show listener decide
        // themselves whether the dialog closes.
        val dialog = SecureDialogBuilder(activity)
            .setTitle(title)
            .setView(scroller)
            .setMessage("Review the exact text below. You choose the recipient in the next app.")
            .setPositiveButton("Share", null)
            .setNeutralButton("Show QR", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Returning early keeps the dialog open so the user can add text.
                if (body.text.isBlank()) { body.error = "Add text to share"; return@setOnClickListener }
                try {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, body.text.toString())
                    }
                    activity.startActivity(Intent.createChooser(intent, "Share selected text"))
                    // The dialog closes only after the chooser starts; if no app can take the
                    // text, it stays open and a toast explains why.
                    dialog.dismiss()
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(activity, "No app can share this text.", Toast.LENGTH_LONG).show()
                }
            }
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
                try {
                    val qr = QrCodeGenerator.encode(body.text.toString())
                    val image = ImageView(activity).apply {
                        setImageBitmap(qr)
                        adjustViewBounds = true
                        contentDescription = "QR code containing the previewed text"
                    }
                    SecureDialogBuilder(activity).setTitle("Scan to copy this text")
                        .setView(image)
                        .setPositiveButton("Close", null)
                        .show()
                } catch (_: Exception) {
                    // Any failure from encoding is reported as text too long for one QR, and the
                    // preview stays open.
                    Toast.makeText(activity, "This text is too long for one QR. Use Share or shorten it.", Toast.LENGTH_LONG).show()
                }
            }
        }
        dialog.show()
    }
}
