/*
 * Builds the tappable contact rows shown for one resource. rows splits the contact and access text
 * and classifies each contact line. It adds one row per line, with the action that fits the line's
 * kind, and then one Map row per address line. row lays out each view, and open launches an intent
 * with a toast as fallback. copy backs every row's Copy button.
 */
package com.sollemex.fieldwatch.field

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.sollemex.fieldwatch.ui.Ui
import com.sollemex.fieldwatch.vault.ClipboardBleach

/**
 * Contact rows for a resource: Call, Open, Email, Map, and Copy.
 *
 * Actions are read from the split contact and access fields and use ACTION_DIAL,
 * ACTION_VIEW and ACTION_SENDTO intents. Copy goes through the clipboard-bleach
 * helper as sensitive text.
 */
object ResourceActions {

    /**
     * Copy text to the clipboard as sensitive. Below Android 13 a "Copied" toast is shown.
     */
    fun copy(context: Context, label: String, text: String) {
        ClipboardBleach.copy(context, label, text, true)
        // Android 13 and later show their own clipboard confirmation, so the toast only covers
        // older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only a missing handler app is caught; its message is shown as a long toast in place of the
     * launch.
     */
    private fun open(context: Context, intent: Intent, missing: String) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, missing, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The action rows for a resource: one row per non-blank phone or other contact line,
     * then one Map row per non-blank address line.
     */
    fun rows(context: Context, contact: String, accessNotes: String): List<View> {
        // lines() on an empty field yields one blank line, which the isNotBlank filter drops, so
        // empty fields produce no rows.
        val fields = ResourceFields.split(contact, accessNotes)
        val rows = mutableListOf<View>()
        (fields.phones.lines() + fields.otherContact.lines()).filter { it.isNotBlank() }.forEach { raw ->
            when (ResourceFields.kindOf(raw)) {
                // If telUri returns null, the Call button still appears but tapping it does
                // nothing.
                ResourceFields.Kind.PHONE -> row(rows, context, "Phone: $raw", "Call") {
                    ResourceFields.telUri(raw)?.let { dial ->
                        open(context, Intent(Intent.ACTION_DIAL, Uri.parse(dial)), "No app can dial this number.")
                    }
                }
                ResourceFields.Kind.WEB -> row(rows, context, "Web: $raw", "Open") {
                    open(context, Intent(Intent.ACTION_VIEW, Uri.parse(ResourceFields.webUri(raw))),
                        "No app can open this address.")
                }
                // As with Call, a null from emailOf leaves an Email button that does nothing when
                // tapped.
                ResourceFields.Kind.EMAIL -> row(rows, context, "Email: $raw", "Email") {
                    ResourceFields.emailOf(raw)?.let { address ->
                        open(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address")),
                            "No email app is installed.")
                    }
                }
                // No action button; the row still offers Copy.
                ResourceFields.Kind.OTHER -> row(rows, context, "Contact: $raw", null)
            }
        }
        // Address rows always come after all contact rows. The encoded address goes into a geo
        // query with 0,0 coordinates, which asks a maps app to search for that text.
        fields.address.lines().filter { it.isNotBlank() }.forEach { address ->
            row(rows, context, "Address: $address", "Map") {
                open(context, Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(address)}")),
                    "No maps app is installed.")
            }
        }
        return rows
    }

    /**
     * Each row stacks its text above a horizontal button bar. The action button is added only when
     * both a label and a handler are given.
     */
    private fun row(rows: MutableList<View>, context: Context, text: String,
                    button: String?, onClick: (() -> Unit)? = null) {
        rows += LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The row text can be selected directly.
            addView(Ui.body(context, text).apply { setTextIsSelectable(true) })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                if (button != null && onClick != null) {
                    addView(Ui.textButton(context, button, onClick))
                }
                // Copy drops the label prefix up to the first ": ", so "Contact: front desk"
                // copies "front desk".
                addView(Ui.textButton(context, "Copy") { copy(context, "resource", text.substringAfter(": ")) })
            })
        }
    }
}
