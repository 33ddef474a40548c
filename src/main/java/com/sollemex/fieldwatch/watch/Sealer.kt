package com.sollemex.fieldwatch.watch

/**
 * Encrypts and decrypts the watch journal at rest. An implementation reports a blob it cannot open
 * as null rather than throwing.
 */
interface Sealer {
    /** Seal [plain], binding [aad] as AEAD associated data. */
    fun seal(plain: ByteArray, aad: ByteArray): ByteArray

    /**
     * Open [sealed] with [aad] supplied identically as for [seal]. Returns the plaintext, or null when
     * the sealed blob cannot be opened.
     */
    fun open(sealed: ByteArray, aad: ByteArray): ByteArray?
}
