package com.sollemex.fieldwatch.watch

/** What was established. Conservative: we report what was observed, never who owns what. */
enum class FollowLevel {
    /** Heard in enough windows while the phone moved far enough between located hearings. */
    MOVED_WITH_YOU,
    /**
     * A tracker that stayed within range for a while when the phone's
     * position could not be measured. Says what was observed and never
     * claims movement it could not measure.
     */
    STAYED_NEAR,
}
