/*
 * Shows a one-screen report for text shared to the app through ACTION_SEND. The text is truncated,
 * LinkInspector.firstLink extracts a URL, and LinkInspector.inspect supplies the target host,
 * notes and an optional cleaned form. These are laid out as TextViews in a scrolling column. The
 * only actions are copying the cleaned link through ClipboardBleach and closing the screen.
 */
package com.sollemex.fieldwatch.sweep

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.sollemex.fieldwatch.R
import com.sollemex.fieldwatch.SecureActivity
import com.sollemex.fieldwatch.vault.ClipboardBleach

/**
 * Receives a shared piece of text from another app's share sheet, pulls the
 * first link out of it, and shows where it actually points (see
 * [LinkInspector]); opens nothing automatically.
 */
class LinkCheckActivity : SecureActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any other launch action, or a share without EXTRA_TEXT, hands an empty string to
        // firstLink.
        val incoming = if (intent?.action == Intent.ACTION_SEND) {
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty().take(MAX_CHARS)
        } else {
            ""
        }
        val url = LinkInspector.firstLink(incoming)

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(32), dp(20), dp(16))
        }

        content.addView(text(getString(R.string.link_check_title), 22f))

        if (url == null) {
            content.addView(text(getString(R.string.link_check_none), 16f))
        } else {
            val report = LinkInspector.inspect(url)
            content.addView(text(getString(R.string.link_check_original), 14f))
            // The raw URL is selectable so it can be copied by hand rather than opened.
            content.addView(text(url, 16f, true))
            // The host line is left out when the report has no host.
            report.host?.let {
                content.addView(text(getString(R.string.link_check_really_goes_to, it), 17f))
            }
            // Each note becomes a bulleted line; an empty notes list gives an empty TextView.
            content.addView(text(report.notes.joinToString("\n") { "• $it" }, 16f))

            report.cleaned?.let { cleaned ->
                content.addView(text(getString(R.string.link_check_cleaned), 14f))
                content.addView(text(cleaned, 16f, true))
                content.addView(text(getString(R.string.link_check_cleaned_note), 14f))
                // The copy button exists only when inspect produced a cleaned link.
                content.addView(Button(this).apply {
                    text = getString(R.string.link_check_copy_cleaned)
                    minHeight = dp(56)
                    setOnClickListener {
                        // Copies only the cleaned form, never the original url.
                        ClipboardBleach.copy(this@LinkCheckActivity, "link", cleaned, false)
                        Toast.makeText(this@LinkCheckActivity, R.string.link_check_copied, Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }

        content.addView(text(getString(R.string.link_check_nothing_opened), 14f))

        content.addView(Button(this).apply {
            text = getString(R.string.sweep_close)
            minHeight = dp(56)
            setOnClickListener { finish() }
        })

        // The ScrollView keeps long URLs and notes reachable on small screens.
        setContentView(ScrollView(this).apply { addView(content) })
    }

    /**
     * Converts dp to pixels by screen density, truncating: at density 2.75, dp(20) is 55 and dp(6)
     * is 16 (16.5 cut down).
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Builds one padded TextView; only the URL lines pass selectable as true.
     */
    private fun text(value: String, sizeSp: Float, selectable: Boolean = false) = TextView(this).apply {
        this.text = value
        textSize = sizeSp
        setPadding(0, dp(6), 0, dp(6))
        setTextIsSelectable(selectable)
        visibility = View.VISIBLE
    }

    private companion object {
        /** Only the start of the shared text is searched for a link. */
        const val MAX_CHARS = 4000
    }
}
