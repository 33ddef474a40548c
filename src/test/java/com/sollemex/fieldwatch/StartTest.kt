/*
 * Starts the app the way the phone's launcher does: resolves the manifest's enabled launcher entry,
 * opens the activity behind it, prints the text on the first screen and writes a screenshot to
 * target/start-screen.png. README's start command runs this test alone.
 */
package com.sollemex.fieldwatch

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.sollemex.fieldwatch.host.AndroidKeyStoreStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode is what lets root.draw further down put real pixels into the bitmap, so the
 * screenshot shows the rendered screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test fun launcherOpensTheLockScreen() {
        AndroidKeyStoreStandIn.register()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Exactly one entry must resolve: with none or several, single() on the next line would
        // throw, so this assertion fails first with a readable message.
        val entries = app.packageManager.queryIntentActivities(launch, 0)
        assertEquals("one launcher entry is enabled", 1, entries.size)
        val info = entries.single().activityInfo
        // For an activity-alias, targetActivity holds the real class and name holds the alias; for
        // a plain activity targetActivity is null and name is the class to load.
        val target = Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java)
        // The intent keeps the entry's own name (the alias, if there is one) as its component, the
        // way the launcher sends it; setup() carries the activity through creation to a resumed,
        // visible state.
        val activity = Robolectric.buildActivity(target, launch.setClassName(app, info.name)).setup().get()

        val root = activity.window.decorView
        val texts = ArrayList<String>()
        // Depth-first walk: a view that is not VISIBLE is skipped together with all its children,
        // so hidden or gone text is never listed, and blank texts are dropped.
        fun collect(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        println("Launcher entry ${info.name} opened ${target.simpleName}:")
        texts.forEach { println("  $it") }
        // The match is on the whole text, so a button reading "Start Field Watch now" would fail.
        assertTrue(texts.contains("Start Field Watch"))

        // Measuring and laying out at an exact 1080 by 1920 gives every view a fixed phone-sized
        // frame before drawing; without these two calls views can have zero size and draw nothing.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
        )
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and the target directory must
        // already exist or outputStream throws.
        val file = File("target/start-screen.png")
        // PNG is lossless, so the quality value 100 has no effect; use closes the stream after
        // compress.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
