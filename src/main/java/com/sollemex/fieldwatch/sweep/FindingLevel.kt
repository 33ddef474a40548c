package com.sollemex.fieldwatch.sweep

/** Severity of a finding. */
enum class FindingLevel { REVIEW, UNKNOWN, NOTE, OK }
