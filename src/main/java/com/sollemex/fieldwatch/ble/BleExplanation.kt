package com.sollemex.fieldwatch.ble

/**
 * The plain-language explanation shown for a device: a verdict, a headline,
 * what the device is, and what to do about it.
 */
data class BleExplanation(
    val verdict: BleVerdict,
    val headline: String,
    val what: String,
    /** null when nothing needs doing. */
    val action: String?,
)
