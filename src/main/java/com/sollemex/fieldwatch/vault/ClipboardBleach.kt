/*
 * Puts text on the clipboard and wipes it when asked, sparing only a public copy the app made
 * itself. copy tags public clips with a random token in the description extras and records that
 * token in the shared policy. A listener that watch adds once reports later clipboard changes to
 * the policy, and clear asks the policy whether the visible clip must go.
 */
package com.sollemex.fieldwatch.vault

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import java.util.UUID

/**
 * Copies text to the clipboard and clears it again when the policy says so.
 * Public copies carry a token so they can be told apart from sensitive ones.
 */
object ClipboardBleach {
    private const val IS_SENSITIVE = "android.content.extra.IS_SENSITIVE"
    private const val PUBLIC_TOKEN = "com.sollemex.fieldwatch.PUBLIC_COPY"

    internal val policy = ClipboardPolicy()
    /**
     * Volatile so the unsynchronized fast check in watch sees a registration made on another
     * thread. It is set only after the listener was added, so a failed attempt is retried on the
     * next call.
     */
    @Volatile private var watching = false

    fun watch(context: Context) {
        if (watching) return
        // The listener captures the clipboard from the application context, not the caller's
        // context.
        val clipboard = context.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        synchronized(this) {
            if (watching) return
            try {
                clipboard.addPrimaryClipChangedListener {
                    val token = clipboard.tokenOf()
                    // An unreadable clip is reported as null. The policy then treats it as no
                    // longer public, so the next clear wipes it.
                    policy.clipChanged(if (token == ClipboardPolicy.UNREADABLE) null else token)
                }
                watching = true
            } catch (_: Exception) {
                // Change notifications are optional; lock-time cleanup still runs.
            }
        }
    }

    fun copy(context: Context, label: String, text: String, publicCopy: Boolean) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        watch(context)
        val clip = ClipData.newPlainText(label, text)
        val extras = PersistableBundle()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras.putBoolean(IS_SENSITIVE, true)
        }
        if (publicCopy) {
            val token = UUID.randomUUID().toString()
            extras.putString(PUBLIC_TOKEN, token)
            // The policy learns the token before setPrimaryClip. The change notification from this
            // very copy therefore finds a matching token and keeps the clip marked public.
            policy.publicCopy(token)
        } else {
            policy.sensitiveCopy()
        }
        clip.description.extras = extras
        clipboard.setPrimaryClip(clip)
    }

    fun clear(context: Context, panic: Boolean = false) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return
        try {
            // A panic decides without reading the clipboard at all.
            if (!policy.shouldClearOnLock(
                    visibleToken = if (panic) null else clipboard.tokenOf(),
                    panic = panic
                )
            ) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                clipboard.clearPrimaryClip()
            } else {
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
            }
            policy.cleared()
        } catch (_: Exception) {
            // Best effort only.
        }
    }

    /** Returns the public-copy token, null if none, or [ClipboardPolicy.UNREADABLE]. */
    private fun ClipboardManager.tokenOf(): String? {
        return try {
            // A missing description counts as unreadable, not as a clip without a token.
            val description = primaryClipDescription ?: return ClipboardPolicy.UNREADABLE
            description.extras?.getString(PUBLIC_TOKEN)
        } catch (_: Exception) {
            ClipboardPolicy.UNREADABLE
        }
    }
}
