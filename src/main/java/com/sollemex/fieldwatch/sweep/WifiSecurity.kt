package com.sollemex.fieldwatch.sweep

/** Security class of a network. */
enum class WifiSecurity { OPEN, WEP, ENCRYPTED, UNKNOWN, NOT_WIFI }
