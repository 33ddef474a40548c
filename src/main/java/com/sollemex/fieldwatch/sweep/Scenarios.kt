/*
 * Holds the fixed scenario catalogue and answers two lookups over it. byId picks a scenario by id,
 * with a fallback. inScope decides whether a checklist category is reported by a card the scenario
 * opens, going from the category name through CHECK_SECTION to a section and then testing that
 * section against the scenario's distinct sections. Every scenario is built once, when the object
 * is first used.
 */
package com.sollemex.fieldwatch.sweep

/**
 * The catalogue of scenarios, in the order they are offered.
 */
object Scenarios {
    /**
     * Opens NOW, TRACKERS and TOOLS, so inScope accepts the Watch and Trackers nearby categories
     * and rejects the network and phone ones.
     */
    val FOLLOWED = Scenario(
        "followed", "I think I'm being followed",
        "Listen for tracker signals that stay with you, then keep a record.",
        listOf(
            Step(
                Section.NOW,
                "Start the watch, then go on as normal. It reports a tracker format that moves with you or stays near you.",
                "Being followed, on foot or by a vehicle"
            ),
            Step(
                Section.TRACKERS,
                "See which tracker formats are in range right now. Signal strength changes as you move; it is not a distance."
            ),
            Step(
                Section.TOOLS,
                "Write down what you see and when, in the sighting log. A pattern is an observation, not proof of intent."
            )
        )
    )

    /**
     * Six steps on six distinct cards, so sections has six members; its NETWORK step puts This
     * network and Wi-Fi survey in scope.
     */
    val ROOM = Scenario(
        "room", "Check a room",
        "A rental, hotel room or office: network, radios, lenses, magnets and a look by hand.",
        listOf(
            Step(
                Section.NETWORK,
                "Scan the network you are on. Devices on another network or recording to a card do not appear."
            ),
            Step(Section.TRACKERS, "Scan for tracker formats and other radios in the room."),
            Step(
                Section.LENS,
                "Lights off, scan slowly. A reflection is a reason to look closer, not proof of a camera."
            ),
            Step(
                Section.MAGNET,
                "Pass the phone slowly over objects. A change means something magnetic or steel is close."
            ),
            Step(
                Section.SOUND,
                "Listen for ten seconds for a steady high tone. Many ordinary devices make one; a tone is not proof of anything."
            ),
            Step(Section.CHECKLIST, "What no phone can check.", checklist = "Room or rental")
        )
    )

    /**
     * Step order is run order, not screen order: NOW comes last here although it comes first in
     * EVERYTHING.
     */
    val CAR = Scenario(
        "car", "Check my car",
        "Trackers and magnets on and under a vehicle, then a short drive with the watch on.",
        listOf(
            Step(
                Section.TRACKERS,
                "Scan beside the vehicle, then again somewhere else, so you can compare."
            ),
            Step(
                Section.MAGNET,
                "Pass the phone over wheel wells, bumpers and the frame. A tracker box is often magnet-mounted."
            ),
            Step(Section.CHECKLIST, "The places a phone cannot reach.", checklist = "Vehicle"),
            Step(
                Section.NOW,
                "Start the watch and drive about fifteen minutes. It reports a tracker format that travels with you."
            )
        )
    )

    /**
     * Opens the same cards as HANDLED, PHONE and CHECKLIST, so inScope gives the same answer for
     * both.
     */
    val MY_PHONE = Scenario(
        "my_phone", "Check my phone",
        "What this phone reports about its own settings and apps, and what to check by hand.",
        listOf(
            Step(
                Section.PHONE,
                "Run the phone check, then the app review. Anything the phone will not report is marked Unknown, not assumed fine."
            ),
            Step(
                Section.CHECKLIST, "Accounts and settings the app cannot read.",
                checklist = "Phone and accounts"
            )
        )
    )

    /**
     * Its PHONE step compares against a baseline, and UNATTENDED's PHONE step is the one that
     * tells the user to save it.
     */
    val HANDLED = Scenario(
        "handled", "Someone had my phone",
        "Compare this phone with how it was before, then check accounts by hand.",
        listOf(
            Step(
                Section.PHONE,
                "Compare with your saved baseline to see what changed. A change has ordinary causes too, such as updates.",
                "Someone else handled your unlocked phone"
            ),
            Step(
                Section.CHECKLIST, "Accounts and settings the app cannot read.",
                checklist = "Phone and accounts"
            )
        )
    )

    /**
     * Opens AWAY and PHONE, putting Away mode, This phone and Apps in scope.
     */
    val UNATTENDED = Scenario(
        "unattended", "Leaving my phone unattended",
        "Record what this phone does while you are away, and compare its settings when you return.",
        listOf(
            Step(
                Section.AWAY,
                "Start away mode just before you leave. It records events and sends no alert. Events are observations: the last unlock is probably you coming back."
            ),
            Step(
                Section.PHONE,
                "Save a baseline of this phone's apps and settings before you leave, and compare with it when you are back."
            )
        )
    )

    /**
     * Opens TOOLS and NOW, so among CHECK_SECTION's keys only Watch is in scope.
     */
    val BEFORE_MEETING = Scenario(
        "before_meeting", "Before meeting someone or going somewhere",
        "Score the place, check a link you were sent, and keep the watch on.",
        listOf(
            Step(
                Section.TOOLS,
                "Score the venue and check any link you were sent. Nothing is opened.",
                "Before agreeing to be somewhere"
            ),
            Step(Section.NOW, "Start the watch when you leave, stop it when you arrive.")
        )
    )

    /** Every card, exactly once, in screen order. */
    val EVERYTHING = Scenario(
        "everything", "Everything", "The whole screen, in order.",
        listOf(
            Step(Section.NOW, ""),
            Step(Section.AWAY, ""),
            Step(Section.PHONE, ""),
            Step(Section.TRACKERS, ""),
            Step(Section.NETWORK, ""),
            Step(Section.MAGNET, ""),
            Step(Section.LENS, ""),
            Step(Section.SOUND, ""),
            Step(Section.CHECKLIST, ""),
            Step(Section.TOOLS, "")
        )
    )

    /**
     * Offering order; a scenario left out of this list cannot be returned by byId, which searches
     * only here.
     */
    val ALL = listOf(
        FOLLOWED, ROOM, CAR, MY_PHONE, HANDLED, UNATTENDED,
        BEFORE_MEETING, EVERYTHING
    )

    /**
     * Must equal the id of EVERYTHING, which is what DEFAULT points to.
     */
    const val DEFAULT_ID = "everything"
    val DEFAULT = EVERYTHING

    /**
     * An unknown or null id falls back to DEFAULT: byId("car") gives CAR, and byId(null) gives
     * EVERYTHING.
     */
    fun byId(id: String?): Scenario = ALL.firstOrNull { it.id == id } ?: DEFAULT

    /**
     * Which card each checklist category reports under, named exactly as
     * the catalogue names it.
     */
    val CHECK_SECTION = mapOf(
        "This phone" to Section.PHONE,
        "Apps" to Section.PHONE,
        "Trackers nearby" to Section.TRACKERS,
        "This network" to Section.NETWORK,
        "Wi-Fi survey" to Section.NETWORK,
        "Watch" to Section.NOW,
        "Away mode" to Section.AWAY
    )

    /** True when [check] is reported by a card [scenario] opens. A
     *  category with no [CHECK_SECTION] row is in scope of no run. */
    fun inScope(scenario: Scenario, check: String): Boolean {
        // The lookup uses an exact, case-sensitive key. For example, "Wi-Fi survey" maps to
        // NETWORK, which ROOM opens (true) and CAR does not (false).
        val section = CHECK_SECTION[check] ?: return false
        return section in scenario.sections
    }
}
