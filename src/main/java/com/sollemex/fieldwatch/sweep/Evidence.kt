package com.sollemex.fieldwatch.sweep

/**
 * A finding as four fields: what was observed, what it may mean, how much ground was
 * covered, and what to do next.
 */
data class Evidence(
    val observation: String,
    val interpretation: String,
    val coverage: String,
    val nextAction: String,
) {
    /** The labelled lines, one per field. */
    fun lines(): List<String> = listOf(
        "Observed: $observation",
        "May mean: $interpretation",
        "Coverage: $coverage",
        "Next: $nextAction",
    )
}
