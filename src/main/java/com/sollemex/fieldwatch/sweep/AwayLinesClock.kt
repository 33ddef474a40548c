package com.sollemex.fieldwatch.sweep

/** Clock wording for the away lines. */
internal class AwayLinesClock(private val receiver: SweepExtras) :
    (Long) -> String by receiver::clock
