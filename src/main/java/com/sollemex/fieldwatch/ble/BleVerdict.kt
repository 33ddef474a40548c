/*
 * Declares a three-value verdict enum: LOOK, UNKNOWN and ORDINARY.
 */
package com.sollemex.fieldwatch.ble

enum class BleVerdict { LOOK, UNKNOWN, ORDINARY }
