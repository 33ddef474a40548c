/*
 * Keeps the monitor's session state in one process-wide object. add() files each sighting under
 * its key and marks the key dirty. findings() re-scores only the dirty keys through FollowDetector
 * and keeps the latest finding per key, and newFindings() narrows those to findings not yet
 * alerted. The sightings, counts and findings are shared under the object's lock through the
 * @Synchronized methods, while the @Volatile status fields are read and written without it.
 * reset() restores nearly everything to its starting values, but the known set,
 * unreadableJournals, running and the session start times survive it.
 */
package com.sollemex.fieldwatch.watch

/**
 * The monitor's working state: retained sightings grouped per advertising key, the latest finding
 * per key, coverage and health.
 *
 * Volume is bounded by a global cap (90% target / 100 hard) and by per-key thinning: a device holding
 * more than `perKeyCap` sightings is thinned to its first and last sighting plus every other one.
 */
object WatchState {

    @Volatile var running: Boolean = false

    /** Monotonic ms when this monitor session started. */
    @Volatile var startedElapsed: Long = 0

    /** Wall-clock ms when this session started. */
    @Volatile var startedMillis: Long = 0
    @Volatile var allDevices: Boolean = false
    @Volatile var awayMode: Boolean = false
    @Volatile var motionAvailable: Boolean? = null
    @Volatile var located: Boolean = false
    @Volatile var windows: Int = 0
    @Volatile var lastError: String? = null
    @Volatile var health: Health = Health(MonitorState.STOPPED)

    /** Devices dropped to keep within the global cap. */
    @Volatile var evictedDevices: Int = 0

    /** Detector work counters: keys evaluated and comparisons made. */
    @Volatile var evaluations: Int = 0
    @Volatile var comparisons: Long = 0

    /** The session journal's current state. */
    @Volatile var journalName: String? = null
    @Volatile var journalRecords: Int = 0
    @Volatile var journalNote: String? = null

    @Volatile var lastAnyAdvertisementElapsed: Long = 0
    @Volatile var lastReceiveProofElapsed: Long = 0
    @Volatile var sessionId: String? = null

    /** Latest finding per key. */
    private val current: MutableMap<String, FollowFinding> = HashMap()

    /**
     * Key and level pairs already reported by newFindings; a key is reported again when it appears
     * at a level not yet in this set, and the set is cleared only by reset.
     */
    private val alerted = HashSet<Pair<String, FollowLevel>>()

    /** Keys treated as already triaged. Replaced wholesale by [setKnown] and checked only when
     *  reporting new findings, so it never changes what the detector computes or retains. */
    private val known = HashSet<String>()

    /** Last advertisement and scanner restart times. */
    @Volatile var lastAdvertisementWall: Long = 0
    @Volatile var lastAdvertisementElapsed: Long = 0
    @Volatile var lastRestartWall: Long = 0
    @Volatile var lastRestartElapsed: Long = 0
    @Volatile var lastRestartOk: Boolean? = null

    @Volatile var lastAlarmDelayMillis: Long? = null

    /** Away-mode log. */
    val away = AwayLog()

    /** Session coverage intervals. */
    val coverage = CoverageLog()

    /** Journals that could not be read. */
    @Volatile var unreadableJournals: List<JournalImport.Unreadable> = emptyList()

    /**
     * The caps are plain fields read inside the synchronized methods; reset restores both to the
     * defaults.
     */
    internal var globalCap = DEFAULT_GLOBAL_CAP
    internal var perKeyCap = DEFAULT_PER_KEY_CAP

    /** Cell generation samples as (time, generation), capped at [MAX_CELL]. */
    private val cell = ArrayList<Pair<Long, String>>()

    /** Records a cell generation sample; further samples are dropped once the cap is reached. */
    @Synchronized
    fun addCell(time: Long, generation: String) {
        if (cell.size < MAX_CELL) cell.add(time to generation)
    }

    @Synchronized
    fun cellChanges(): List<CellLog.Change> = CellLog.changes(cell)

    /** Distinct advertising identities being watched. */
    @Synchronized
    fun distinctKeys(): Int = devices.size

    @Synchronized
    fun storedSightings(): Int = total

    /** Whether a device is held for [key]. */
    @Synchronized
    internal fun hasDevice(key: String): Boolean = devices.containsKey(key)

    @Synchronized
    fun reset() {
        // Clears sightings, findings, alerts, cell samples, the away and coverage logs, and the
        // counters, but leaves the known set untouched.
        devices.clear()
        dirtyKeys.clear()
        current.clear()
        total = 0
        cell.clear()
        alerted.clear()
        windows = 0
        lastError = null
        located = false
        allDevices = false
        awayMode = false
        motionAvailable = null
        away.clear()
        lastAdvertisementWall = 0
        lastAdvertisementElapsed = 0
        lastRestartWall = 0
        lastRestartElapsed = 0
        lastRestartOk = null
        lastAlarmDelayMillis = null
        health = Health(MonitorState.STOPPED)
        evictedDevices = 0
        evaluations = 0
        comparisons = 0
        lastAnyAdvertisementElapsed = 0
        lastReceiveProofElapsed = 0
        sessionId = null
        journalName = null
        journalRecords = 0
        journalNote = null
        coverage.clear()
        globalCap = DEFAULT_GLOBAL_CAP
        perKeyCap = DEFAULT_PER_KEY_CAP
    }

    /**
     * Adds a sighting under its key. Returns false when it arrives less than [MIN_GAP_MILLIS] after
     * the device's last sighting.
     */
    @Synchronized
    fun add(s: Sighting): Boolean {
        // A new key's Device takes its tracker flag from the first sighting, and later sightings
        // never change it.
        val device = devices.getOrPut(s.key) { Device(tracker = s.tracker) }
        val last = device.rows.lastOrNull()
        // Rejects only gaps from 0 to 29,999 ms after the newest time seen. With lastElapsed
        // 100,000, a sighting at 120,000 is dropped and one at 130,000 is kept. An out-of-order
        // one at 90,000 gives a negative gap and is kept. A first sighting always passes because
        // last is null.
        if (last != null && s.elapsedMillis - device.lastElapsed in 0 until MIN_GAP_MILLIS) return false
        device.rows.add(s)
        total++
        device.lastElapsed = maxOf(device.lastElapsed, s.elapsedMillis)
        device.dirty = true
        dirtyKeys.add(s.key)
        if (s.lat != null && s.lon != null) located = true

        // Per-key thinning runs before the global check, so the cap sees the reduced total; with
        // the default cap of 120, the 121st sighting thins the key to 61.
        if (device.rows.size > perKeyCap) thin(device)
        // The key just fed is protected, so phase-one eviction never drops the sighting that was
        // just accepted.
        if (total > globalCap) enforceGlobalCap(protectedKey = s.key)
        return true
    }

    /**
     * The whole current picture - every currently-evaluable key's finding. Incremental: only the keys
     * that received sightings since the last pass are re-scored.
     */
    @Synchronized
    fun findings(): List<FollowFinding> {
        if (dirtyKeys.isNotEmpty()) {
            // Iterates a copy, and the set is cleared as a whole after the loop.
            for (key in dirtyKeys.toList()) {
                val device = devices[key] ?: continue
                device.dirty = false
                evaluations++
                val work = FollowDetector.Work()
                var fresh = FollowDetector.evaluateKey(device.rows, work)
                comparisons += work.comparisons
                val held = current[key]
                // Never let one quiet pass erase a finding the user may already be acting on.
                if (fresh == null || (held != null && fresh.level.ordinal > held.level.ordinal)) fresh = held
                if (fresh == null) current.remove(key) else {
                    current[key] = fresh
                    // hadFinding is never cleared, which exempts the key from prune and from
                    // whole-device eviction for the rest of the session.
                    device.hadFinding = true
                }
            }
            dirtyKeys.clear()
        }
        // Returns every held finding, including those of keys not re-scored in this pass, in
        // FollowDetector.ORDER.
        return current.values.sortedWith(FollowDetector.ORDER)
    }

    /** Findings not yet alerted at their level, skipping known keys. */
    @Synchronized
    fun newFindings(): List<FollowFinding> {
        val out = ArrayList<FollowFinding>()
        // Calling findings first re-scores any dirty keys before filtering.
        for (f in findings()) {
            // Known keys are skipped without entering alerted, so a key that later leaves the
            // known set has its current finding reported then.
            if (f.key in known) continue
            if (alerted.add(f.key to f.level)) out.add(f)
        }
        return out
    }

    /** Replace the known-device set. */
    @Synchronized
    fun setKnown(keys: Set<String>) {
        known.clear()
        known.addAll(keys)
    }

    @Synchronized
    fun isKnown(key: String): Boolean = key in known

    /**
     * Drops devices that never had a finding, hold at most [PRUNE_MAX_ROWS] sightings and were last
     * seen more than [PRUNE_AFTER_MILLIS] ago. Returns how many were dropped.
     */
    @Synchronized
    fun prune(nowElapsed: Long): Int {
        // Example: a device with two sightings, no finding and a last sighting 61 minutes before
        // nowElapsed is dropped. At exactly 60 minutes it stays, because the age test is strict.
        val evict = devices.filterValues { d ->
            !d.hadFinding && d.rows.size <= PRUNE_MAX_ROWS && nowElapsed - d.lastElapsed > PRUNE_AFTER_MILLIS
        }.keys.toList()
        // Pruned devices are not counted in evictedDevices, which counts only global-cap eviction.
        for (key in evict) remove(key)
        return evict.size
    }

    @Synchronized
    fun noteAdvertisement(wall: Long, elapsed: Long) {
        lastAdvertisementWall = wall
        lastAdvertisementElapsed = elapsed
    }

    @Synchronized
    fun setHealth(h: Health, elapsed: Long, wall: Long) {
        health = h
        // The coverage log receives every health change made here, with the caller's elapsed and
        // wall times.
        coverage.record(h, elapsed, wall)
    }

    /** Keep the first and last sighting and every even-indexed one in between. */
    private fun thin(device: Device) {
        val rows = device.rows
        val last = rows.size - 1
        val kept = ArrayList<Sighting>(rows.size / 2 + 2)
        // Example: six rows (indices 0 to 5) keep 0, 2, 4 and the last index 5, so four remain.
        // With an odd count the last index is even, so (n+1)/2 remain.
        rows.forEachIndexed { i, s -> if (i == 0 || i == last || i % 2 == 0) kept += s }
        // Lowers total by exactly the rows removed, keeping it equal to the sum of all devices'
        // rows.
        total -= rows.size - kept.size
        rows.clear()
        rows.addAll(kept)
    }

    /** Forget every trace of a device - its sightings, dirty and current findings. */
    private fun remove(key: String) {
        val device = devices.remove(key) ?: return
        total -= device.rows.size
        dirtyKeys.remove(key)
        current.remove(key)
    }

    /** Evict whole devices - trackers after non-trackers, fewest and oldest sightings first - until the
     *  global cap target is met. The device just fed and devices that ever had a finding are never
     *  evicted; if the cap is still exceeded, the largest devices are thinned instead. */
    private fun enforceGlobalCap(protectedKey: String) {
        // With the default cap of 20,000, whole devices are removed until total is at most 18,000,
        // so eviction does not rerun on each following sighting.
        val target = globalCap * 9 / 10
        for ((key, _) in devices.entries
            .filter { it.key != protectedKey && !it.value.hadFinding }
            .sortedWith(compareBy({ it.value.tracker }, { it.value.rows.size }, { it.value.lastElapsed }))) {
            if (total <= target) break
            remove(key)
            evictedDevices++
        }
        // Hard ceiling last: thin the largest device until the cap holds.
        var guard = 0
        // This phase may thin any device, including the protected key and devices with findings.
        // MAX_THIN_PASSES bounds the loop, and a largest device of three or fewer rows ends it.
        while (total > globalCap && guard++ < MAX_THIN_PASSES) {
            val biggest = devices.values.maxByOrNull { it.rows.size } ?: break
            if (biggest.rows.size <= 3) break
            thin(biggest)
        }
    }

    private class Device(val tracker: Boolean) {
        val rows: ArrayList<Sighting> = ArrayList()
        /**
         * Holds Long.MIN_VALUE only until the first sighting, which add always stores for a new
         * Device.
         */
        var lastElapsed: Long = Long.MIN_VALUE
        var dirty = false
        var hadFinding = false
    }

    private val devices = LinkedHashMap<String, Device>()
    private val dirtyKeys = LinkedHashSet<String>()
    /**
     * Sum of rows across all devices, kept in step by add, thin and remove; both caps are checked
     * against it.
     */
    private var total = 0

    private const val MAX_CELL = 20000

    const val DEFAULT_GLOBAL_CAP = 20000
    const val DEFAULT_PER_KEY_CAP = 120
    private const val MAX_THIN_PASSES = 1000
    /**
     * Each device accepts at most one sighting per 30 seconds of elapsed time, measured from its
     * latest sighting.
     */
    const val MIN_GAP_MILLIS = 30_000L
    private const val PRUNE_AFTER_MILLIS = 60 * 60_000L
    private const val PRUNE_MAX_ROWS = 2
}
