/*
 * Enumerates the four kinds of vault access event.
 */
package com.sollemex.fieldwatch.data

enum class AccessEventType {
    VAULT_CREATED,
    UNLOCK_SUCCESS,
    LOCK,
    FAILED_ATTEMPTS_SUMMARY
}
