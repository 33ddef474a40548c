/*
 * Reduces timestamped network-generation labels to a list of changes, dropping labels outside 2G
 * to 5G and any sample whose label repeats the one before it.
 */
package com.sollemex.fieldwatch.watch

/** Spots changes in the reported network generation (2G to 5G) between samples,
 * flagging downgrades and drops to 2G. */
object CellLog {
    private val rank = mapOf("2G" to 2, "3G" to 3, "4G" to 4, "5G" to 5)

    data class Change(
        val timeMillis: Long,
        val from: String,
        val to: String,
        val downgrade: Boolean,
        val to2g: Boolean,
    )

    fun change(time: Long, from: String, to: String): Change? {
        val fromRank = rank[from] ?: return null
        val toRank = rank[to] ?: return null
        if (from == to) return null
        return Change(time, from, to, toRank < fromRank, to == "2G")
    }

    /**
     * Unknown labels are removed before pairing, so a change is measured against the last known
     * label. For example, (1,"4G"), (2,"LTE"), (3,"2G") becomes one Change at time 3 from 4G to
     * 2G, marked as both a downgrade and a drop to 2G.
     */
    fun changes(samples: List<Pair<Long, String>>): List<Change> =
        samples.filter { it.second in rank }.zipWithNext().mapNotNull { (previous, next) ->
            change(next.first, previous.second, next.second)
        }
}
