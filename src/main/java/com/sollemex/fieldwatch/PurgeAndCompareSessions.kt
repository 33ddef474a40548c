/*
 * Delegates session purging and comparison to BleSessionRepository using the activity's database.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.ble.BleSessionRepository

internal suspend fun MainActivity.purgeAndCompareSessions(): Map<String, List<String>> =
    BleSessionRepository.purgeAndCompare(db)
