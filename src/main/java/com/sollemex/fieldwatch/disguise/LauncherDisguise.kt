/*
 * Keeps the chosen LauncherIdentity in private shared preferences and applies it through
 * PackageManager component states. setActive enables one launcher alias, disables every other
 * alias, sets the share-target activity to match, and then records the choice. currentIdentity
 * reads that record back, and syncShareTarget reapplies the share-target state from it.
 * DONT_KILL_APP keeps the running process alive while the components change.
 */
package com.sollemex.fieldwatch.disguise

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.sollemex.fieldwatch.LockActivity

/**
 * Switches which icon + label the OS shows for Field Watch, by enabling
 * exactly one launcher activity-alias and disabling the rest.
 */
object LauncherDisguise {

    private const val PREFS_NAME = "fieldwatch_prefs"
    private const val KEY_ACTIVE_IDENTITY = "active_launcher_identity"

    private const val SHARE_TARGET = "com.sollemex.fieldwatch.sweep.LinkCheckActivity"

    fun currentIdentity(context: Context): LauncherIdentity {
        val name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ACTIVE_IDENTITY, LauncherIdentity.DEFAULT.name)
        // A stored name that matches no entry falls back to DEFAULT instead of failing.
        return LauncherIdentity.entries.find { it.name == name } ?: LauncherIdentity.DEFAULT
    }

    /** The share target is enabled only under the default identity. */
    fun syncShareTarget(context: Context) {
        val state = if (currentIdentity(context) == LauncherIdentity.DEFAULT) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        val shareTarget = ComponentName(context.packageName, SHARE_TARGET)
        // Reading the current state first skips the PackageManager write when nothing would
        // change.
        if (context.packageManager.getComponentEnabledSetting(shareTarget) != state) {
            context.packageManager.setComponentEnabledSetting(shareTarget, state, PackageManager.DONT_KILL_APP)
        }
    }

    /**
     * Activates the chosen identity and quietly disables the others.
     */
    fun setActive(context: Context, identity: LauncherIdentity) {
        val pm = context.packageManager
        LauncherIdentity.entries.forEach { id ->
            val state = if (id == identity) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            // The alias class name is built from LockActivity's package plus aliasName. For
            // example, LauncherAliasCalc becomes that package followed by ".LauncherAliasCalc",
            // and the result has to name a declared component.
            val component = ComponentName(
                context.packageName,
                "${LockActivity::class.java.name.substringBeforeLast('.')}.${id.aliasName}"
            )
            pm.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP)
        }
        pm.setComponentEnabledSetting(
            ComponentName(context.packageName, SHARE_TARGET),
            if (identity == LauncherIdentity.DEFAULT) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
        // The choice is saved only after every component change, using apply, which writes
        // asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_ACTIVE_IDENTITY, identity.name).apply()
    }
}
