/*
 * Copies the app's own installed APK into the share directory under a fixed name, replacing any
 * earlier copy.
 */
package com.sollemex.fieldwatch.field

import com.sollemex.fieldwatch.BuildConfig
import java.io.File

internal class InstallerApkCopier(private val controller: FieldHomeController) {
    fun copy(): File {
        val apk = File(ShareFiles.directory(controller.activity), "Field-Watch-${BuildConfig.VERSION_NAME}.apk")
        File(controller.activity.applicationInfo.sourceDir).copyTo(apk, overwrite = true)
        return apk
    }
}
