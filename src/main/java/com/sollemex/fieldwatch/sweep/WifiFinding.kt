package com.sollemex.fieldwatch.sweep

/** One Wi-Fi observation. [kind] names the type of finding ("camera", "twin", ...). */
data class WifiFinding(val kind: String, val title: String, val detail: String)
