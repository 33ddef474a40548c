/*
 * Scenario steps and CHECK_SECTION point at these; declaration order matches EVERYTHING.
 */
package com.sollemex.fieldwatch.sweep

/**
 * The cards a scenario can open, named by what they are for rather than
 * by the screen they happen to live on.
 */
enum class Section {
    NOW, AWAY, PHONE, TRACKERS, NETWORK, MAGNET, LENS, SOUND, CHECKLIST, TOOLS
}
