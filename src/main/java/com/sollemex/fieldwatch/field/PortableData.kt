package com.sollemex.fieldwatch.field

/**
 * Portable data: whether it is a resource pack, and its tables as lists of rows
 * keyed by table name.
 */
data class PortableData(
    val resourcePack: Boolean,
    val tables: Map<String, List<List<Any?>>>,
)
