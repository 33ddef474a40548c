/*
 * Five storage-encryption states; the constants carry no fields or behaviour.
 */
package com.sollemex.fieldwatch.sweep

/** Storage-encryption state of the device. */
enum class StorageEncryption {
    ACTIVE,
    INACTIVE,
    DEFAULT_KEY,
    UNSUPPORTED,
    UNREADABLE,
}
