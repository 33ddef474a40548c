/*
 * Shows a two-level category dialog: the first lists NeedCategory.common with a trailing entry
 * that opens a second dialog over NeedCategory.more. Both dialogs prefix the current category with
 * a check mark and report the chosen one through onPick. Leaving the second dialog with Back or by
 * cancelling reopens the first.
 */
package com.sollemex.fieldwatch.field

import android.content.Context

import com.sollemex.fieldwatch.SecureDialogBuilder

/**
 * Two-tap category chooser: the most-used categories first, "More…" for the
 * rest.
 */
object CategoryPicker {
    const val MORE = "More…"

    private fun label(current: NeedCategory?, c: NeedCategory): String =
        (if (c == current) "✓ " else "") + c.label

    fun show(context: Context, title: String, current: NeedCategory?, onPick: (NeedCategory) -> Unit) {
        // MORE is appended last, so its index equals common.size: with five common categories,
        // which 5 opens showMore.
        val items = NeedCategory.common.map { label(current, it) } + MORE
        SecureDialogBuilder(context)
            .setTitle(title)
            .setItems(items.toTypedArray()) { _, which ->
                if (which < NeedCategory.common.size) {
                    onPick(NeedCategory.common[which])
                } else {
                    showMore(context, title, current, onPick)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showMore(context: Context, title: String, current: NeedCategory?, onPick: (NeedCategory) -> Unit) {
        // No extra entry is appended here, so each tapped index maps directly onto more.
        val rest = NeedCategory.more
        SecureDialogBuilder(context)
            .setTitle("$title: more")
            .setItems(rest.map { (if (it == current) "✓ " else "") + it.label }.toTypedArray()) { _, which ->
                onPick(NeedCategory.more[which])
            }
            // Back returns to the common list (shared by the button and
            // cancelling — e.g. tapping outside). Cancelling the picker
            // entirely is the separate top-level "Cancel" button.
            .setNegativeButton("Back") { _, _ -> show(context, title, current, onPick) }
            .setOnCancelListener { show(context, title, current, onPick) }
            .show()
    }
}
