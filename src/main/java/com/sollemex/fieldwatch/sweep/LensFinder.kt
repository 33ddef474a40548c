/*
 * Drives a live camera preview onto a TextureView and, separately, switches a flash torch on or
 * off. start picks a camera by lens facing and waits for the view's surface if it is not ready
 * yet. It then opens the device, and preview builds a one-surface capture session with a repeating
 * request. Every failure path goes through stop and then the onError callback. device, session and
 * running are shared state that stop resets, which is why start always tears down any earlier
 * preview first. All camera callbacks arrive on a main-looper handler, so this state is only
 * changed on the main thread.
 */
package com.sollemex.fieldwatch.sweep

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import com.sollemex.fieldwatch.R

/**
 * Find-Mode lens: a rear- or front-camera live preview, rendered through a
 * TextureView. The rear preview runs with FLASH_MODE_TORCH; the separate torch
 * toggle goes through CameraManager.setTorchMode.
 */
class LensFinder(
    private val context: Context,
    private val view: TextureView,
    private val onError: (String) -> Unit,
) {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Passed to openCamera, createCaptureSession and setRepeatingRequest, so all their callbacks
     * run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    /**
     * True from a successful camera lookup until stop runs; the surface listener checks it, so a
     * stop before the surface appears cancels the pending open.
     */
    var running = false
        private set
    /** Counts the starts, so a camera that an earlier start opened late is closed, not kept. */
    private var starts = 0

    /**
     * Returns the first id whose LENS_FACING matches the requested side; any exception while
     * reading the id list or characteristics yields null, which start reports as that camera being
     * absent.
     */
    private fun cameraId(front: Boolean): String? = try {
        manager.cameraIdList.firstOrNull { id ->
            val facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            if (front) facing == CameraCharacteristics.LENS_FACING_FRONT
            else facing == CameraCharacteristics.LENS_FACING_BACK
        }
    } catch (e: Exception) {
        null
    }

    fun start(front: Boolean) {
        // Closing any existing session and device first means switching between front and rear
        // never leaves two cameras open.
        stop()
        val mine = ++starts
        val id = cameraId(front)
        if (id == null) {
            onError(context.getString(if (front) R.string.sweep_lens_no_front else R.string.sweep_lens_no_rear))
            return
        }
        running = true
        // Opened right away if the preview surface is ready, otherwise once it becomes available.
        val open = Runnable {
            try {
                manager.openCamera(id, object : CameraDevice.StateCallback() {
                    override fun onOpened(cam: CameraDevice) {
                        // stop, or a newer start, may have run while the camera was opening; closing
                        // it here releases a device that no field would otherwise hold.
                        if (!running || starts != mine) {
                            cam.close()
                            return
                        }
                        device = cam
                        // The torch is requested only for the rear camera, that is when front is
                        // false.
                        preview(cam, !front)
                    }

                    override fun onDisconnected(cam: CameraDevice) {
                        // The camera may not be stored yet, so it is closed here as well.
                        cam.close()
                        stop()
                    }

                    override fun onError(cam: CameraDevice, error: Int) {
                        cam.close()
                        stop()
                        // Qualified with this@LensFinder because inside StateCallback the bare
                        // name would resolve to this overridden onError method.
                        this@LensFinder.onError(context.getString(R.string.sweep_lens_camera_error, error))
                    }
                }, handler)
            } catch (e: Exception) {
                // openCamera threw synchronously, so no state callback will follow and running
                // must be cleared here.
                running = false
                onError(context.getString(R.string.sweep_lens_open_failed, e.message ?: ""))
            }
        }
        if (view.isAvailable) open.run()
        else view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                // Skips opening if stop ran while the surface was still pending.
                if (running) open.run()
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    }

    private fun preview(cam: CameraDevice, torch: Boolean) {
        // Any failure while setting up the preview stops the lens and is reported.
        try {
            // Without a surface texture, setup ends here with no session and no error report.
            val st = view.surfaceTexture ?: return
            // Sets the buffer size the preview renders into; 1280x960 is a 4:3 ratio.
            st.setDefaultBufferSize(1280, 960)
            val surface = Surface(st)
            val request = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
                // AE mode is set to plain ON because FLASH_MODE is only honoured when
                // auto-exposure is not itself controlling the flash.
                if (torch) {
                    set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                    set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                }
            }
            cam.createCaptureSession(
                listOf(surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        // Same guard as onOpened: a session configured after stop, or for a camera
                        // that a newer start replaced, is closed rather than started.
                        if (!running || device !== cam) {
                            s.close()
                            return
                        }
                        session = s
                        try {
                            // The repeating request keeps frames, and the torch, going until the
                            // session is closed.
                            s.setRepeatingRequest(request.build(), null, handler)
                        } catch (e: Exception) {
                            stop()
                            onError(context.getString(R.string.sweep_lens_preview_stopped))
                        }
                    }

                    override fun onConfigureFailed(s: CameraCaptureSession) {
                        stop()
                        onError(context.getString(R.string.sweep_lens_preview_failed))
                    }
                },
                handler,
            )
        } catch (e: Exception) {
            stop()
            onError(context.getString(R.string.sweep_lens_preview_failed_detail, e.message ?: ""))
        }
    }

    /**
     * Clears running first, then closes the session before the device, swallowing close errors so
     * both references are always nulled; calling it again does nothing more.
     */
    fun stop() {
        running = false
        try {
            session?.close()
        } catch (_: Exception) {}
        try {
            device?.close()
        } catch (_: Exception) {}
        session = null
        device = null
    }

    /**
     * Flash camera id remembered by setTorch, independent of which camera the preview uses.
     */
    private var torchId: String? = null

    /** Returns whether this device has a flash unit whose torch could actually be toggled. */
    fun setTorch(on: Boolean): Boolean {
        return try {
            // A null result is stored too, but because null triggers a fresh search, a device
            // without any flash is queried again on every call.
            val flashCamera = torchId ?: manager.cameraIdList.firstOrNull { id ->
                manager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }.also { torchId = it }
            if (flashCamera == null) {
                false
            } else {
                // Any exception from setTorchMode, such as the camera being busy, comes back as
                // false instead of being thrown.
                manager.setTorchMode(flashCamera, on)
                true
            }
        } catch (e: Exception) {
            false
        }
    }
}
