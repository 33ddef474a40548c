/*
 * Turns per-section sweep results into a plain verdict: a headline, the items needing a look, and
 * notes on what was skipped or cannot be seen. summarize matches results to CHECKS by name and
 * counts the in-scope checks and the ones that completed. It then collects prefixed items from
 * sections that ran and builds the gap and limit notes. Verdict renders lines, status and progress
 * from those fields, and nothing is kept between calls.
 */
package com.sollemex.fieldwatch.sweep

/**
 * A run-it-once summary of everything checked in the area - the plain answer a non-technical user needs: "should I
 * worry, and about what?" One sentence up front, the items that actually need a look, and, once anything has run, the
 * scope line so an empty result is never mistaken for "nothing is wrong."
 *
 * It is deterministic on purpose: each section reports the items it found worth a look, and the summary is built
 * from those. Pure and free of Android types so it is testable without a device. The hard rule it encodes:
 * zero findings is never reported as "clean." A sweep that ran always states what it could NOT see.
 */
object SweepVerdict {

  /** What one section contributed to the sweep. [name] labels it; [ran] tells whether it completed. */
  data class SectionResult(
    val name: String,
    val ran: Boolean,
    /** Short, user-facing item lines for the findings worth looking at. */
    val needsLook: List<String> = emptyList(),
    /** Checks this section had to leave Unknown because the phone would not report them. */
    val couldNotCheck: Int = 0,
    /** This section's blind spot, when it has one (listed before the generic scope footer). */
    val coverage: String? = null,
  )

  /**
   * The result of summarize. Its coverage arrives as gaps followed by limits, so lines() prints
   * the headline, then the bulleted items, then every gap and limit note.
   */
  data class Verdict(
    val headline: String,
    /** Only the items that need a look; never padded with everything "looks fine." */
    val items: List<String>,
    val coverage: List<String>,
    /** How much actually ran versus how wide the sweep was, so "clean" is never reported with nothing checked. */
    val checksRun: Int = 0,
    val checksCounted: Int = 0,
    /**
     * Notes about what the sweep left out: checks that did not run, checks outside this sweep that were not counted,
     * and items the phone would not report.
     */
    val gaps: List<String> = coverage,
    /** What the checks that ran could not see: each section's blind spot and the general scope footer. */
    val limits: List<String> = emptyList(),
  ) {
    /** The lines a report and a notification both use, in plain order. Items and coverage only appear when present. */
    fun lines(): List<String> = listOf(headline) + items.map { "$BULLET$it" } + coverage

    /**
     * The short status the sweep result screen leads with - never "Clean" on its own. A completed sweep that found
     * things says so; one that ran but found nothing qualified what it actually looked at; one that did not run says
     * nothing has been checked yet.
     */
    val status: String
      get() = when {
        // Items take priority over the run count, so a section that ran under a name outside
        // CHECKS can still yield "Review suggested" while checksRun is 0.
        items.isNotEmpty() -> "Review suggested"
        checksRun == 0 -> "Not checked yet"
        else -> "Nothing needing a look in what was checked"
      }

    /** How much of the sweep actually ran, so "clean" is never read as "everything ran clean". */
    val progress: String get() = "$checksRun of $checksCounted checks completed"
  }

  /** Renders a verdict from the sections that ran. Pure: no I/O, no Android types. */

  /**
   * @param results one entry per section, in report order.
   * @param inScope the names this particular sweep intended to check. A section that was asked to run but did not
   *   complete counts as not run; one that was never in scope (and did not run) is not counted at all.
   */
  fun summarize(
    results: List<SectionResult>,
    inScope: (String) -> Boolean = { true },
  ): Verdict {
    // Duplicate names keep only the last result here, while actuallyRan below still sees every
    // entry.
    val byName = results.associateBy { it.name }
    // The checks counted for this sweep: those in scope, plus any that ran anyway.
    val total = CHECKS.filter { inScope(it) || byName[it]?.ran == true }
    // Only names listed in CHECKS are counted here; a section that ran under another name adds
    // items but does not raise ran.
    val ran = total.filter { byName[it]?.ran == true }
    // Items, Unknown counts and blind spots all come from these results, whether or not the name
    // is in CHECKS.
    val actuallyRan = results.filter { it.ran }

    // The items worth a glance, each prefixed with the section that found it, so a reader doesn't have to know WHICH
    // scan found something to go find it.
    val items = actuallyRan.flatMap { s -> s.needsLook.map { "${s.name}: $it" } }

    // Example: with the scope limited to "This phone" and "Apps", both ran and neither found
    // anything, so the headline ends "(2 of 2 checks run)."
    val headline = when {
      items.isNotEmpty() -> "Needs a look: ${items.size}"
      ran.isEmpty() -> "Nothing has been checked yet."
      else -> "Nothing needing a look in what was checked (${ran.size} of ${total.size} checks run)."
    }

    val gaps = mutableListOf<String>()
    // A partial sweep is never reported as complete: name the checks that did not run, and those left out of it.
    val notRun = total.filter { it !in ran }
    // The ran.isNotEmpty guard means a sweep where no counted check ran adds no gap notes; its
    // headline already says nothing has been checked.
    if (ran.isNotEmpty() && notRun.isNotEmpty()) gaps.add("Not run: ${notRun.joinToString(", ")}.")
    // With the default scope every check is in total, so this list is empty. Narrowing the scope
    // to two checks that both ran lists the other five here.
    val unreferenced = CHECKS.filter { it !in total }
    if (ran.isNotEmpty() && unreferenced.isNotEmpty()) {
      gaps.add("Not part of this check, so not counted: ${unreferenced.joinToString(", ")}.")
    }
    // Only sections that ran add to this count; one that did not complete contributes no Unknown
    // items.
    val unknown = actuallyRan.sumOf { it.couldNotCheck }
    if (unknown > 0) {
      gaps.add("$unknown item(s) the phone would not report are marked Unknown, not assumed fine.")
    }

    // Per-section blind spots, from every section that ran.
    val blindSpots = actuallyRan.mapNotNull { it.coverage }

    // Limits are ordered so each section's blind spot comes first and the general footer comes
    // last.
    val coverage = buildList {
      // Each section's own blind spot comes before the generic footer.
      addAll(blindSpots)

      // The footer is added only when some counted check ran, so a sweep with nothing counted
      // carries only section blind spots, if any.
      if (ran.isNotEmpty()) add(
        "This describes only what was checked. A tracker beside its owner, a camera recording " +
          "to a card, or a device on another network shows nothing here.",
      )
    }

    // gaps + coverage becomes the combined coverage list that lines() uses, while gaps and limits
    // are also kept separately for callers that show them apart.
    return Verdict(
      headline,
      items,
      gaps + coverage,
      checksRun = ran.size,
      checksCounted = total.size,
      gaps = gaps,
      limits = coverage,
    )
  }

  /**
   * Prefixed to each item only when lines() renders it; the items list itself stays unprefixed.
   */
  private const val BULLET = "• "

  /** The checks a full sweep can run, in report order. Used to say what was done AND what was skipped. */
  val CHECKS = listOf("This phone", "Apps", "Trackers nearby", "This network", "Wi-Fi survey", "Watch",
    "Away mode")
}
