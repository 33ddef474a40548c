/*
 * Scores each user-installed app from its capabilities, install source, launcher visibility and
 * install age, and keeps only the apps scoring 3 or more. evaluate first drops system apps and
 * this app itself. It then builds a score and a matching list of reasons for each remaining app,
 * and finally filters and sorts the results. Every point added to a score comes with a reason
 * string, so the report can show why each app was flagged.
 */
package com.sollemex.fieldwatch.sweep

/**
 * Decides how worrying an app is. The rules are deliberately plain and the weights are
 * constants you can read.
 *
 * Capabilities (accessibility, device admin, notification access, sensitive permissions)
 * build the score. Once they reach 3, an installer outside a known store and a missing
 * launcher icon weigh more. Only apps scoring 3 or more are reported.
 *
 * End result: a report names specific things to go and look at, not "this app is bad".
 */
object AppRiskRules {

    /** Apps installed in the last two weeks get a small nudge. */
    const val RECENT_DAYS = 14L

    /**
     * Installers treated as app stores. An app installed by anything else, or from a file,
     * adds to its score.
     */
    val STORES = setOf(
        "com.android.vending",            // Google Play
        "com.sec.android.app.samsungapps", // Galaxy Store
        "org.fdroid.fdroid",              // F-Droid
        "com.amazon.venezia",             // Amazon Appstore
        "com.aurora.store",               // Aurora Store
        "com.machiav3lli.fdroid",         // F-Droid client
    )

    /** Sensitive permissions worth naming, each with a plain description. */
    private val SENSITIVE = linkedMapOf(
        "android.permission.ACCESS_BACKGROUND_LOCATION" to "location in the background",
        "android.permission.ACCESS_FINE_LOCATION" to "precise location",
        "android.permission.RECORD_AUDIO" to "microphone",
        "android.permission.CAMERA" to "camera",
        "android.permission.READ_SMS" to "text messages",
        "android.permission.READ_CALL_LOG" to "call history",
        "android.permission.READ_CONTACTS" to "contacts",
        "android.permission.SYSTEM_ALERT_WINDOW" to "draw over other apps",
        "android.permission.PACKAGE_USAGE_STATS" to "which apps you use",
    )

    /**
     * Results come out highest score first. Ties are ordered with the most recent install first,
     * because the sort negates firstInstallMillis.
     */
    fun evaluate(
        apps: List<InstalledApp>,
        nowMillis: Long,
        ownPackage: String,
    ): List<AppFinding> = apps
        // System apps are the baseline, not the finding - including them would bury
        // the user's own installs under phone plumbing. We report what *they* installed.
        .filter { !it.system && it.packageName != ownPackage }
        .map { app ->
            var score = 0
            val reasons = mutableListOf<String>()

            if (app.accessibilityService) {
                score += 4
                reasons += "runs an enabled accessibility service (can read the screen and typing)"
            }
            if (app.deviceAdmin) {
                score += 3
                reasons += "is a device administrator"
            }
            if (app.notificationListener) {
                score += 2
                reasons += "reads notifications"
            }

            // Walks SENSITIVE in its declared order, so the descriptions always come out in that
            // order whatever order grantedPermissions has.
            val dangerous = SENSITIVE.filterKeys { it in app.grantedPermissions }.values.toList()
            if (dangerous.isNotEmpty()) {
                // Adds at most 4 points. For example, six sensitive grants add 4 and two grants
                // add 2.
                score += minOf(dangerous.size, 4)
                reasons += "can access: " + dangerous.joinToString(", ")
            }

            // Capabilities alone reaching 3 make the following signals weigh more.
            val corroborates = score >= 3

            // A null installer is never in STORES, so it always lands here. Example: accessibility
            // (4) plus an unknown installer gives 4 + 3 = 7, and no launcher icon raises it to 11.
            // Notification access alone (2) plus an unknown installer gives 2 + 1 = 3, just enough
            // to be reported.
            if (app.installer !in STORES) {
                score += if (corroborates) 3 else 1
                reasons += if (app.installer == null) "installed from a file, not a store"
                else "installed by ${app.installer}"
            }

            // A missing icon counts only when capabilities already reached 3. Otherwise it adds
            // nothing and no reason is recorded.
            if (!app.launcherVisible && corroborates) {
                score += 4
                reasons += "has no icon in the app drawer"
            }

            // Counts whole days by integer division, so 23 hours counts as 0 days. An install
            // stamp more than a day after nowMillis gives a negative count and gets no nudge.
            val days = (nowMillis - app.firstInstallMillis) / 86_400_000L
            if (days in 0..RECENT_DAYS) {
                score += 1
                reasons += "installed $days day(s) ago"
            }

            AppFinding(app, score, reasons)
        }
        .filter { it.score >= 3 }
        .sortedWith(compareBy<AppFinding>({ -it.score }, { -it.app.firstInstallMillis }))
}
