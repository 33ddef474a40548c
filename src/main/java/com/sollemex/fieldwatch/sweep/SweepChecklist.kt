/*
 * One checklist sheet: a display name and its ordered item strings.
 */
package com.sollemex.fieldwatch.sweep

data class SweepChecklist(val name: String, val items: List<String>)
