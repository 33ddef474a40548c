package com.sollemex.fieldwatch.sweep

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * A static "anything near me" probe.
 *
 * Reports the change in magnetic field strength from a baseline taken at
 * rest (the median of the first samples), rather than absolute values. It
 * is a hint, never a verdict.
 */
class MagneticBaseline(private val calibrationSamples: Int = 25) {

    enum class Band { CALIBRATING, NEAR_BASELINE, CHANGE, STRONG_CHANGE }

    data class Reading(
        val microTesla: Double,
        val baseline: Double?,
        val delta: Double,
        val band: Band,
        val peakDelta: Double,
    )

    private var baseline: Double? = null
    var peakDelta = 0.0
        private set
    private val calSamples = ArrayList<Double>()

    /** Change from the baseline, in microtesla, at which each band starts. */
    companion object {
        const val CHANGE_DELTA = 15.0
        const val STRONG_DELTA = 40.0
    }

    fun add(x: Float, y: Float, z: Float): Reading {
        val mag = sqrt((x * x + y * y + z * z).toDouble())
        val base = baseline
        if (base == null) {
            calSamples.add(mag)
            if (calSamples.size >= calibrationSamples) {
                baseline = calSamples.sorted()[calSamples.size / 2] // median resists a bump during taking
            }
            return Reading(mag, null, 0.0, Band.CALIBRATING, 0.0)
        }
        val delta = abs(mag - base)
        if (delta > peakDelta) peakDelta = delta
        val band = when {
            delta >= STRONG_DELTA -> Band.STRONG_CHANGE
            delta >= CHANGE_DELTA -> Band.CHANGE
            else -> Band.NEAR_BASELINE
        }
        return Reading(mag, base, delta, band, peakDelta)
    }
}
