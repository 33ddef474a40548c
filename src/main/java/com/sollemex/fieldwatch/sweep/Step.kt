/*
 * Pairs a Section with hint text; card and checklist default to null.
 */
package com.sollemex.fieldwatch.sweep

data class Step(
    val section: Section,
    val hint: String,
    val card: String? = null,
    val checklist: String? = null
)
