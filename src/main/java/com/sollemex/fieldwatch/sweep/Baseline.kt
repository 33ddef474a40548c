/*
 * Records the user-installed apps (package and first-install time) and the privileged-role entries
 * as tab-separated text, reads that text back, and compares it with the current state. encode and
 * decode are tied together by the marker line and by the "app" and "priv" line formats, so a
 * change to one needs the same change to the other. diff takes a decoded Snapshot plus fresh
 * lists. System apps are excluded in both encode and diff, so they never show up as added or
 * removed.
 */
package com.sollemex.fieldwatch.sweep

/**
 * A snapshot of installed user apps and privileged roles. Lets the next sweep say
 * *what changed* - including the quiet case where an already-present app is
 * reinstalled (a new install stamp), which per-app review alone cannot see.
 *
 * It is a metadata snapshot (package, install time, privileged roles), not re-collected
 * forensic content.
 */
object Baseline {

    /** Platform label of the baseline note. */
    const val PLATFORM = "Sweep baseline"
    /**
     * decode looks for a line exactly equal to this one, so any text before it, such as the intro
     * sentence, is ignored.
     */
    private const val MARK = "#fieldwatch-baseline-v1"

    /**
     * apps maps each package name to its first-install time in milliseconds. privileged holds the
     * entries exactly as written.
     */
    data class Snapshot(
        val apps: Map<String, Long>,
        val privileged: Set<String>,
    )

    /** Human-readable text with a versioned marker; user apps sorted by package, then privileged entries. */
    fun encode(apps: List<InstalledApp>, privileged: List<String>): String {
        val sb = StringBuilder()
        sb.appendLine("Installed apps and special access at the time of this note. " +
            "Used to show what changed later; delete it to start over.")
        sb.appendLine(MARK)
        for (app in apps.filter { !it.system }.sortedBy { it.packageName }) {
            sb.appendLine("app\t${app.packageName}\t${app.firstInstallMillis}")
        }
        /**
         * Sorting and removing duplicates means the same state always encodes to the same text.
         */
        for (entry in privileged.sorted().distinct()) sb.appendLine("priv\t$entry")
        return sb.toString().trimEnd()
    }

    /** Parses a baseline note's text, or null if it has no marker. */
    fun decode(text: String): Snapshot? {
        val lines = text.lines()
        val start = lines.indexOf(MARK)
        if (start < 0) return null
        val apps = linkedMapOf<String, Long>()
        val priv = linkedSetOf<String>()
        // Lines that fit neither format, or whose time is not a number, are skipped without error.
        // A repeated package keeps its last time.
        for (line in lines.drop(start + 1)) {
            val parts = line.split('\t')
            when {
                parts.size == 3 && parts[0] == "app" ->
                    parts[2].toLongOrNull()?.let { apps[parts[1]] = it }
                parts.size == 2 && parts[0] == "priv" -> priv.add(parts[1])
            }
        }
        return Snapshot(apps, priv)
    }

    data class Diff(
        val added: List<String>,
        val removed: List<String>,
        val reinstalled: List<String>,
        val privilegedAdded: List<String>,
        val privilegedRemoved: List<String>,
    ) {
        /**
         * True only when all five lists are empty.
         */
        val empty get() = added.isEmpty() && removed.isEmpty() && reinstalled.isEmpty() &&
            privilegedAdded.isEmpty() && privilegedRemoved.isEmpty()
    }

    /** Change since [before]: new/removed apps, new install stamps (reinstalls), role changes. */
    fun diff(before: Snapshot, apps: List<InstalledApp>, privileged: List<String>): Diff {
        val after = apps.filter { !it.system }.associate { it.packageName to it.firstInstallMillis }
        val added = (after.keys - before.apps.keys).sorted()
        val removed = (before.apps.keys - after.keys).sorted()
        // Only packages present in both snapshots can count as reinstalled. For example, with
        // before {a:100, b:200} and now {a:100, b:300, c:50}, added is [c], removed is empty and
        // reinstalled is [b].
        val reinstalled = after.filter { (pkg, time) ->
            before.apps[pkg]?.let { it != time } == true
        }.keys.sorted()
        val priv = privileged.toSet()
        return Diff(
            added = added,
            removed = removed,
            reinstalled = reinstalled,
            privilegedAdded = (priv - before.privileged).sorted(),
            privilegedRemoved = (before.privileged - priv).sorted(),
        )
    }
}
