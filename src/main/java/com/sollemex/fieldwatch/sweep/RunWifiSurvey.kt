/*
 * Runs the survey step of SweepExtras from a suspending caller.
 */
package com.sollemex.fieldwatch.sweep

internal suspend fun SweepExtras.runWifiSurvey() {
    survey()
}
