/*
 * Pairs a keyboard's display label with its package name.
 */
package com.sollemex.fieldwatch.sweep

data class Keyboard(val label: String, val packageName: String)
