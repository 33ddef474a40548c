/*
 * Base of every screen that shows vault data (the lock screen, the main screen and the link
 * check). It marks the window secure before any content is set, so the system keeps the screen
 * out of screenshots, screen recordings and the recent-apps thumbnails.
 */
package com.sollemex.fieldwatch

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

/** An AppCompatActivity whose window is secure. */
abstract class SecureActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        super.onCreate(savedInstanceState)
    }
}
