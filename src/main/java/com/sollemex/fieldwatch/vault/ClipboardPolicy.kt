/*
 * Remembers the token of the app's last public copy and whether that copy is still on the
 * clipboard. A lock-time clear can then spare it even when the clipboard cannot be read. Every
 * method synchronizes on the instance.
 */
package com.sollemex.fieldwatch.vault

/** Owns the small amount of clipboard memory required to avoid blind erasure. */
class ClipboardPolicy {
    private var publicToken: String? = null
    private var publicOnClipboard = false

    @Synchronized fun publicCopy(token: String) {
        publicToken = token
        publicOnClipboard = true
    }

    @Synchronized fun sensitiveCopy() {
        publicToken = null
        publicOnClipboard = false
    }

    @Synchronized fun clipChanged(token: String?) {
        publicOnClipboard = token != null && token == publicToken
        if (!publicOnClipboard) publicToken = null
    }

    @Synchronized fun shouldClearOnLock(visibleToken: String?, panic: Boolean = false): Boolean = when {
        panic -> true
        // When the clip is unreadable, the remembered state decides: clear unless the public copy
        // is believed to still be there.
        visibleToken == UNREADABLE -> !publicOnClipboard
        visibleToken != null && visibleToken == publicToken -> false
        else -> true
    }

    @Synchronized fun cleared() {
        publicToken = null
        publicOnClipboard = false
    }

    companion object { const val UNREADABLE = "\u0000unreadable" }
}
