/*
 * The device-admin receiver behind the unlock log. Android reports each wrong and each accepted
 * PIN, pattern or password to an enabled admin; both go into the unlock journal, and while away
 * mode runs they are also away-mode events. The admin asks only to watch logins (xml/unlock_admin).
 */
package com.sollemex.fieldwatch.watch

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.os.UserHandle

/** Records unlock attempts once the Sweep's unlock-log switch has made this an active admin. */
class UnlockAdminReceiver : DeviceAdminReceiver() {
    override fun onPasswordFailed(context: Context, intent: Intent, user: UserHandle) {
        UnlockJournal.recordFailure(context)
        WatchService.noteAway(AwayType.UNLOCK_FAILED)
    }

    override fun onPasswordSucceeded(context: Context, intent: Intent, user: UserHandle) {
        UnlockJournal.recordSuccess(context)
        WatchService.noteAway(AwayType.UNLOCKED)
    }
}
