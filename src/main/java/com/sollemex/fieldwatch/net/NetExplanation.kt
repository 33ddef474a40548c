package com.sollemex.fieldwatch.net

import com.sollemex.fieldwatch.sweep.Evidence

/**
 * Explanation of one scanned device: its verdict, a headline and detail, and evidence
 * when the device is worth a look.
 */
data class NetExplanation(
    val verdict: NetVerdict,
    val headline: String,
    val detail: String,
    val evidence: Evidence?,
)
