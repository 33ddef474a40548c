/*
 * Defines three fixed checklists (room, vehicle and phone), each a SweepChecklist with a display
 * name and an ordered list of plain-language actions. The values are built when SweepChecklists is
 * first accessed. ALL gathers the three checklists in a fixed order. Nothing here is mutable, so
 * changing the guidance means editing these string literals. Some items refer to other screens by
 * their wording, such as the Local network list, Bluetooth observations and the device check.
 */
package com.sollemex.fieldwatch.sweep

/**
 * Static content for the Sweep checklist sheets.
 *
 * Keep the wording plain and the actions concrete.
 */
object SweepChecklists {

    /**
     * listOf keeps insertion order, so reordering these lines reorders the checklist as written.
     */
    val ROOM = SweepChecklist(
        name = "Room or rental",
        items = listOf(
            "Lights off, torch held beside your eye: scan slowly for a pinpoint reflection from a lens",
            "Anything facing the bed, shower or changing area: clock, smoke detector, charger, air freshener, picture frame",
            "USB chargers and power strips that are not yours",
            "Smoke detectors: more than one in a room, or one placed off-centre facing the bed",
            "Small holes in walls, vents, and objects that sit at an odd angle",
            "Mirrors: fingertip against the glass; no gap between finger and reflection suggests two-way glass",
            "Router and anything plugged into it; compare with the Local network list",
            "Run Bluetooth observations here, then again somewhere else, and save both sessions",
        ),
    )

    /**
     * Bluetooth runs twice, before and after a drive, so anything travelling with the vehicle
     * appears in both saved sessions.
     */
    val VEHICLE = SweepChecklist(
        name = "Vehicle",
        items = listOf(
            "OBD port under the dashboard: nothing plugged in that you did not put there",
            "Wheel wells and behind bumpers, by hand and with the magnetic meter",
            "Under the frame rails front and rear; a tracker box is usually magnet-mounted and black",
            "Under seats, seat-back pockets, spare-wheel well, glovebox",
            "12V socket and USB ports: no unfamiliar adapter",
            "Run Bluetooth observations at the vehicle, drive ten minutes, run them again, save both sessions",
            "The vehicle's own app or connected-services account: who else is signed in",
        ),
    )

    /**
     * The *#21# code is only text for the user to read; nothing here dials it.
     */
    val PHONE = SweepChecklist(
        name = "Phone and accounts",
        items = listOf(
            "Run the device check on this screen and read every Review line",
            "Settings, Apps: sort by install date, look for anything you did not install",
            "Google account, Security, Your devices: sign out anything you do not recognize",
            "Google Maps, Location sharing: nobody you did not choose",
            "Messaging apps: linked devices list (WhatsApp, Signal, Telegram, Messages for web)",
            "Email: forwarding rules and filters you did not create",
            "Phone carrier account: SIM, eSIM and call-forwarding changes (dial *#21# to read forwarding)",
            "Settings, Safety and emergency, Unknown tracker alerts: on, and run a manual scan",
        ),
    )

    /**
     * ALL must stay below ROOM, VEHICLE and PHONE, because object properties initialize top to
     * bottom and an earlier declaration would capture nulls. A new checklist must also be added
     * here.
     */
    val ALL = listOf(ROOM, VEHICLE, PHONE)
}
