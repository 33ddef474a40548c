/*
 * Exception for vault unlock failures, carrying a message and an optional cause.
 */
package com.sollemex.fieldwatch.vault

class VaultUnlockException(message: String, cause: Throwable? = null) : Exception(message, cause)
