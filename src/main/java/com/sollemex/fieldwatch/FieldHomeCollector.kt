/*
 * Forwards every emitted list of field entries to the activity's home, which updates from it.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.data.FieldEntry
import kotlinx.coroutines.flow.FlowCollector

class FieldHomeCollector(
    private val activity: MainActivity,
) : FlowCollector<List<FieldEntry>> {
    override suspend fun emit(value: List<FieldEntry>) {
        activity.home.update(value)
    }
}
