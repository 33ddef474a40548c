/*
 * Holds the fixed response protocols as data: one read-only list of titled entries, each with an
 * ordered list of plain-text steps, built when the object is first used and never changed. There
 * is no logic here, and callers only read ALL. Steps name actions such as Log a sighting, Check a
 * link here, Check this phone and Compare with baseline only as plain words. Nothing ties these
 * strings to the real labels, so a rename elsewhere has to be copied here by hand.
 */
package com.sollemex.fieldwatch.sweep

/**
 * Fixed response protocols. Every entry is written so an exposed person can act without
 * deciding anything in the moment.
 */
object Protocols {

    /**
     * The list keeps the order written here, and each entry's steps keep theirs. Within an entry
     * the steps run from the mildest case to the worst and then to follow-up. For example, the
     * first entry goes from one pass, to looping, to blocking, to a physical threat, and then to
     * same-day logging and the seven-day route change. Times and counts inside the steps, such as
     * 72 hours or 30 days, are advice text only and are not parsed or checked by this object.
     */
    val ALL: List<Protocol> = listOf(
        Protocol(
            title = "Being followed, on foot or by a vehicle",
            steps = listOf(
                "One pass or a look: change route toward a public, staffed place and keep moving.",
                "Looping or a second pass: go straight into a staffed business with cameras and stay until it clears. Record if it is safe to.",
                "Blocking, or more than one vehicle working together: say once, loudly, \"Back off. I'm calling 911.\" Get inside. Ask staff to call.",
                "Someone gets out, or any physical threat: 911, make noise, run toward people.",
                "Never lead them to where you sleep. Never argue or explain. Never accept a ride to settle it.",
                "No side streets or cut-throughs to get away faster; visible beats quick.",
                "Same day: log time, cross-streets, description and vehicle details with Log a sighting. Repeats show up by themselves.",
                "Two or more in a week: change routes and timing by 5 to 20 minutes, rotate pickup points, use rides for the isolated stretches, for seven days.",
            ),
        ),
        Protocol(
            title = "A tracker alert, or you find a device",
            steps = listOf(
                "Do not go home or to where you sleep first. Go somewhere public.",
                "Check with the system too: Settings, Safety and emergency, Unknown tracker alerts, Scan now.",
                "Look: bag linings and pockets, coat hems, phone case, vehicle wheel wells, bumpers, under seats, OBD port.",
                "If you find one: photograph it where it is and note any serial number before touching anything.",
                "Disabling it tells its owner it was found. Leaving it somewhere busy, or handing it to police, does not lead anyone to you.",
                "Save the sweep; it records the time and what was heard.",
            ),
        ),
        Protocol(
            title = "The phone does something you did not ask for",
            steps = listOf(
                "Stop typing passwords and stop approving prompts.",
                "Write down the time, exactly what showed, and what you did just before. Screenshot only if nothing private is on screen.",
                "Force-stop the app involved. Turn off its network if it keeps going.",
                "From a different, trusted device: read the provider's own login, session and transaction history.",
                "Revoke only the session, permission or card that was affected. Wider resets follow evidence.",
                "Do not factory-reset or delete logs yet; that destroys what would explain it.",
                "One odd event does not establish malware, surveillance or harmlessness. Run Check this phone and Compare with baseline.",
            ),
        ),
        Protocol(
            title = "Someone else handled your unlocked phone",
            steps = listOf(
                "Treat the access as real; treat what they did as unknown.",
                "From another trusted device: secure the recovery email first, then review sessions on phone-maker, Google, messaging and money accounts.",
                "Remove unknown devices and sessions. Change passwords and sign-in codes only where exposure is plausible.",
                "On this phone: Check this phone, App audit, and Compare with baseline. Look at what was installed after the moment it left your hands.",
                "Check inside any second profile or secure folder too; this app only sees the profile it runs in.",
                "An unknown administrator, accessibility service, VPN or certificate: save the sweep as evidence before removing anything.",
            ),
        ),
        Protocol(
            title = "Phone lost, stolen or taken",
            steps = listOf(
                "From a trusted device: list which accounts, sessions and sign-in apps were on it.",
                "Save account, carrier and find-my-device records before any destructive step.",
                "Lock or locate it through the phone maker's or Google's find service.",
                "Revoke the high-value sessions and payment cards first.",
                "Confirm you can still sign in everywhere without it before wiping.",
                "Remote wipe when loss is real and the wipe will not destroy your only evidence or way back in. It is not the first step.",
                "Before a risky trip: power the phone fully off. A phone that has not been unlocked since starting gives up far less.",
            ),
        ),
        Protocol(
            title = "A link from someone you do not know",
            steps = listOf(
                "Do not open it on the phone that carries your working identity.",
                "Paste it into Check a link here: nothing is opened or fetched.",
                "Opening any link shows the sender your network address, browser and rough area. It does not give exact location, camera or microphone unless you allow it.",
                "Treat an unsolicited link as a probe, not as proof of anything. Keep the message.",
            ),
        ),
        Protocol(
            title = "\"I know you from…\" or questions about your routine",
            steps = listOf(
                "One line: \"I don't discuss private work, housing, or routines.\" Then leave the conversation.",
                "Do not invent a cover story; not confirming is enough.",
                "Same day: pause public posting for 72 hours, check recent posts and photo backgrounds for routine or place.",
                "Log it with Log a sighting so a second one in 30 days is visible.",
                "A second time within 30 days: pause all public content until the source is understood, and replace recognisable photos.",
            ),
        ),
        Protocol(
            title = "A threat to expose you, or a demand for money",
            steps = listOf(
                "Do not pay and do not negotiate. Payment marks you as someone who pays.",
                "Do not reply beyond nothing. Block after saving.",
                "Save everything first: screenshots with the account name and time, the profile link, payment details they gave.",
                "Report the account to the platform it is on.",
                "Log it in Notes with where the evidence is kept.",
            ),
        ),
        Protocol(
            title = "Before agreeing to be somewhere",
            steps = listOf(
                "Score the venue: threat, vulnerability, impact. Any one at 4 is a no.",
                "Outside-entry rooms, unwatched parking, no access control, judgment-based front desk: highest-risk class.",
                "Assume advertising and booking records can be matched. Keep names, numbers and photos separate between them.",
                "Know your own way out and your own transport, confirmed in writing, before moving.",
                "On arrival: run a sweep with the Room checklist, lens finder and Wi-Fi survey.",
            ),
        ),
    )
}
