/*
 * The three answers a device settings check can give: the risky state is absent, present, or
 * could not be read.
 */
package com.sollemex.fieldwatch.audit

/** Outcome of one perimeter check. WARNING means the state the check looks for is present. */
enum class AuditStatus { SAFE, WARNING, UNKNOWN }
