package com.sollemex.fieldwatch.watch

/** The watch's own health, reported separately from capability. */
data class Health(val state: MonitorState, val reasons: List<String> = emptyList())
