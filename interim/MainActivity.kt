/*
 * Interim placeholder for com.sollemex.fieldwatch.MainActivity, so that LockActivity (which starts
 * it) compiles and its tests run while the real MainActivity.kt does not compile yet (issue 11).
 * Only the pom's Kotlin sourceDirs name this folder: drop this file and that line as soon as
 * MainActivity.kt is listed there.
 */
package com.sollemex.fieldwatch

/** Stands in for the main screen until MainActivity.kt compiles; it shows nothing. */
class MainActivity : SecureActivity()
