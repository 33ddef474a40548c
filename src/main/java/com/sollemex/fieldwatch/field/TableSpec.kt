package com.sollemex.fieldwatch.field

/** A table's name, its columns, and which of them are numeric. */
data class TableSpec(val name: String, val columns: List<String>, val numeric: Set<String>)
