/*
 * Runs a caller's action only after the user proves identity with the phone's own lock, either by
 * a strong biometric or by the device credential. authenticate stores the action in pending and
 * the refusal callback in onDenied. On Android 11 and newer it shows a BiometricPrompt; on older
 * versions it launches the keyguard credential screen, whose result comes back through a
 * registered launcher. Every path clears pending before acting, so only one request is open at a
 * time. screenLock skips the biometric prompt and cancels any prompt already showing.
 */
package com.sollemex.fieldwatch

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class DeviceAuthentication(
    private val activity: AppCompatActivity,
    private val onError: (String) -> Unit
) {
    private var pending: (() -> Unit)? = null
    private var onDenied: (() -> Unit)? = null
    // Bumped for every new prompt so callbacks from a superseded prompt are ignored.
    private var promptGeneration = 0
    private var cancellation: CancellationSignal? = null

    /**
     * Registered while the object is built, because result launchers must be registered before the
     * activity starts; credential screens from both authenticate and screenLock report here.
     */
    private val credential = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val action = pending
        pending = null
        // A success that arrives while the activity is finishing runs the refusal callback instead
        // of the action.
        if (result.resultCode == Activity.RESULT_OK && !activity.isFinishing) {
            onDenied = null
            action?.invoke()
        } else {
            deny()
            onError("Not opened. Tap Open to try again.")
        }
    }

    fun authenticate(denied: () -> Unit = {}, action: () -> Unit) {
        // A second request while one is open is refused at once rather than replacing the first.
        if (pending != null) {
            denied()
            return
        }
        val keyguard = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (!keyguard.isDeviceSecure) {
            denied()
            onError("Set a phone screen lock in Android Settings first. Field Watch does not need its own password.")
            return
        }
        pending = action
        this.onDenied = denied
        // Captured locally so each callback can compare it with the current counter; after
        // screenLock bumps the counter, late callbacks from this prompt do nothing.
        val generation = ++promptGeneration
        // setAllowedAuthenticators exists only from Android 11, so older versions go straight to
        // the credential screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            useScreenLock()
            return
        }
        val signal = CancellationSignal()
        cancellation = signal
        val prompt = BiometricPrompt.Builder(activity)
            .setTitle("Open Field Watch")
            .setSubtitle("Use fingerprint, supported face unlock, or your phone screen lock")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            .build()
        prompt.authenticate(
            signal,
            activity.mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    if (generation != promptGeneration) return
                    val pendingAction = pending
                    pending = null
                    if (activity.isFinishing) {
                        deny()
                    } else {
                        // Cleared so a later deny cannot fire this request's refusal callback.
                        this@DeviceAuthentication.onDenied = null
                        pendingAction?.invoke()
                    }
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (generation != promptGeneration) return
                    // Clearing pending lets the next authenticate call start instead of being
                    // refused.
                    pending = null
                    deny()
                    onError("$errString. You can use Phone screen lock instead.")
                }
            }
        )
    }

    fun screenLock(action: () -> Unit) {
        promptGeneration += 1
        cancellation?.cancel()
        pending = action
        onDenied = null
        useScreenLock()
    }

    /**
     * onDenied is cleared before the call, so each refusal callback runs at most once.
     */
    private fun deny() {
        val action = onDenied
        onDenied = null
        action?.invoke()
    }

    private fun useScreenLock() {
        val keyguard = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        @Suppress("DEPRECATION")
        val intent = keyguard.createConfirmDeviceCredentialIntent("Open Field Watch", "Use your phone's existing screen lock")
        // A null intent means the device has no secure lock.
        if (intent == null) {
            pending = null
            deny()
            onError("Set a phone screen lock in Android Settings first.")
        } else {
            credential.launch(intent)
        }
    }
}
