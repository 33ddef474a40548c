package com.sollemex.fieldwatch.sweep

/**
 * A named route through the screen: an ordered playbook for a situation,
 * with each step pointing at the card that performs it.
 *
 * Pure data, no Android types.
 */
data class Scenario(
    val id: String,
    val title: String,
    val summary: String,
    val steps: List<Step>
) {
    /** Every card a run can open. */
    val sections: Set<Section> get() = steps.map { it.section }.toSet()
}
