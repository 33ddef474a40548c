/*
 * Copies the app's own installed APK into the share directory under a fixed name, replacing any
 * earlier copy.
 */
package com.sollemex.fieldwatch.field

import java.io.File

internal class InstallerApkCopier(private val controller: FieldHomeController) {
    fun copy(): File {
        val apk = File(ShareFiles.directory(controller.activity), "Field-Watch-1.0.0-rc4.apk")
        File(controller.activity.applicationInfo.sourceDir).copyTo(apk, overwrite = true)
        return apk
    }
}
