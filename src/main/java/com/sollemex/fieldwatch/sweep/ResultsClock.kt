package com.sollemex.fieldwatch.sweep

/** Clock wording for the results. */
internal class ResultsClock(private val receiver: SweepExtras) :
    (Long) -> String by receiver::clock
