package com.sollemex.fieldwatch.sweep

/** A single report line. */
data class Finding(
    val id: String,
    val level: FindingLevel,
    val title: String,
    val detail: String,
    val action: String = "",
)
