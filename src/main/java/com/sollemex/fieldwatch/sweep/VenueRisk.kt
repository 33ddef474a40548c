/*
 * Turns three 0–4 ratings into a product out of 64 and a verdict with a human-readable reason. A
 * separate helper maps a count of ticked checklist signs to a suggested vulnerability rating,
 * which a caller can then pass to score.
 */
package com.sollemex.fieldwatch.sweep

/**
 * Venue risk scoring. The score is a multiplication, never an addition, and
 * any single term at its maximum declines the venue outright: one severe
 * factor sinks the result no matter how good the other two look.
 */
object VenueRisk {

    enum class Verdict { ACCEPTABLE, CAUTION, DECLINE }

    data class Result(val score: Int, val verdict: Verdict, val reason: String)

    /** Each input is clamped to 0-4. */
    fun score(threat: Int, vulnerability: Int, impact: Int): Result {
        val t = threat.coerceIn(0, 4)
        val v = vulnerability.coerceIn(0, 4)
        val i = impact.coerceIn(0, 4)
        /**
         * With no term at 4 the product can reach at most 3·3·3 = 27, so the thresholds below only
         * ever see 0–27; for example 3,3,2 gives 18 (DECLINE), 2,2,2 gives 8 (CAUTION) and 2,2,1
         * gives 4 (ACCEPTABLE).
         */
        val product = t * v * i
        val severe = listOfNotNull(
            "threat".takeIf { t == 4 },
            "vulnerability".takeIf { v == 4 },
            "impact".takeIf { i == 4 }
        )
        /**
         * This check runs before the thresholds, so 4,0,0 declines even though its product is 0;
         * the reason lists every term at 4, for example "threat and impact".
         */
        if (severe.isNotEmpty()) {
            return Result(
                product, Verdict.DECLINE,
                "Severe ${severe.joinToString(" and ")}: disqualifying alone."
            )
        }
        /**
         * Any zero term makes the product 0, which is ACCEPTABLE here because no term reached 4.
         */
        return when {
            product >= 18 -> Result(
                product, Verdict.DECLINE,
                "Score $product of 64: too much of all three together."
            )
            product >= 8 -> Result(
                product, Verdict.CAUTION,
                "Score $product of 64: lower one term before going " +
                    "(your own transport, a different room, a different time)."
            )
            else -> Result(product, Verdict.ACCEPTABLE, "Score $product of 64.")
        }
    }

    /**
     * Vulnerability from a presence checklist, used to suggest a starting
     * value: none is 0, one is 1, two or three are 2, four or five are 3,
     * more are 4.
     */
    fun vulnerabilityFromSigns(checked: Int): Int = when {
        // The checks run from the highest threshold down, so the first match wins: 6 gives 4, 4
        // gives 3, and 0 or any negative count falls through to 0.
        checked > 5 -> 4
        checked > 3 -> 3
        checked > 1 -> 2
        checked > 0 -> 1
        else -> 0
    }

    /** The warning signs of a vulnerable location. */
    val VULNERABILITY_SIGNS: List<String> = listOf(
        "Rooms open directly to the outside",
        "Parking not watched; no key-card or staffed entry",
        "Poor lighting or blind stretches on the way in",
        "Entrance beside a busy transit stop or all-night cash point",
        "Front desk screens by look and judgment",
        "Only one way out of the room or building",
        "Construction has changed routes, lighting or exits",
        "Getting home depends on someone else's vehicle"
    )
}
