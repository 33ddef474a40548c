package com.sollemex.fieldwatch.net

/** Verdict for a scanned device. The declaration order is the order lists are sorted in. */
enum class NetVerdict { LOOK, UNKNOWN, ORDINARY }
