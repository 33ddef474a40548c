/*
 * Re-renders the access log on every emission of stored access events.
 */
package com.sollemex.fieldwatch

suspend fun observeAccessEvents(
    activity: MainActivity,
) = activity.db.accessEventDao().observeAll()
    .collect(activity::renderAccessLog)
