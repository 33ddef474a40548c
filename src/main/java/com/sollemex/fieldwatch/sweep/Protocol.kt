package com.sollemex.fieldwatch.sweep

/**
 * A titled list of protocol steps.
 */
data class Protocol(val title: String, val steps: List<String>)
