/*
 * Opens the rear camera, shows its preview on the given TextureView and sends the same frames to
 * an ImageReader, whose luminance plane is decoded for a QR payload. start clears any earlier run,
 * starts a worker thread and opens the camera once the view's surface exists. The opened camera
 * builds the capture session in preview, and each frame then reaches read on the worker. Camera
 * and session callbacks run on the main handler, and a decoded payload is handed to onResult there
 * after stop. The running flag gates every asynchronous callback, so anything that arrives after
 * stop closes what it was given and does nothing more.
 */
package com.sollemex.fieldwatch.sweep

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import com.sollemex.fieldwatch.R

/**
 * A live viewfinder that reads QR codes by itself.
 *
 * Frames come from the camera2 preview and are decoded on a background
 * thread by [QrDecoder]. Reading is throttled to one attempt every
 * 250 ms.
 *
 * [start] attaches to a [TextureView] and waits for its surface if it is
 * not ready yet.
 */
class QrScanner(
    private val context: Context,
    private val view: TextureView,
    private val onResult: (String) -> Unit,
    private val onError: (String) -> Unit
) {
    /**
     * Requested size for both the preview buffers and the ImageReader, so the decoded frame has
     * the same framing as what is shown.
     */
    private companion object {
        const val WIDTH = 1280
        const val HEIGHT = 720
    }

    private val manager =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Camera, session and result callbacks all run on this handler, so stop and onResult happen on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * These exist only between start and stop; the ImageReader delivers frames on worker, which
     * keeps the copy and decode off the main thread.
     */
    private var thread: HandlerThread? = null
    private var worker: Handler? = null
    /**
     * Held so stop can close them; each stays null until its callback sets it.
     */
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null

    /**
     * Written on the main thread and read by read on the worker, hence volatile.
     */
    @Volatile
    var running = false
        private set
    /**
     * Set on the worker at the first decoded payload, so later frames skip decoding while the
     * posted result waits for the main thread.
     */
    private var delivered = false
    private var lastAttempt = 0L

    /**
     * First camera whose lens faces back, or null when there is none or reading the
     * characteristics throws.
     */
    private fun rearId(): String? = try {
        manager.cameraIdList.firstOrNull { id ->
            manager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
        }
    } catch (_: Exception) {
        null
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // Closes any earlier run first, so calling start twice never holds two cameras or two
        // threads.
        stop()
        val id = rearId()
        if (id == null) {
            onError(context.getString(R.string.sweep_lens_no_rear))
            return
        }
        running = true
        delivered = false
        val ht = HandlerThread("qr-scan").also { it.start() }
        thread = ht
        worker = Handler(ht.looper)

        // Shared by both paths below: called at once if the surface exists, otherwise from the
        // surface listener.
        fun open() {
            try {
                manager.openCamera(id, object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {
                        // stop may have run while the camera was opening; closing it here releases
                        // a device that no field would otherwise hold.
                        if (!running) {
                            camera.close()
                            return
                        }
                        device = camera
                        preview(camera)
                    }

                    override fun onDisconnected(camera: CameraDevice) {
                        stop()
                    }

                    override fun onError(camera: CameraDevice, error: Int) {
                        stop()
                        onError(
                            context.getString(
                                R.string.sweep_lens_camera_error, error
                            )
                        )
                    }
                }, main)
            } catch (e: Exception) {
                stop()
                onError(
                    context.getString(
                        R.string.sweep_lens_open_failed, e.message ?: ""
                    )
                )
            }
        }

        if (view.isAvailable) {
            open()
        } else {
            view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(
                    surface: SurfaceTexture, width: Int, height: Int
                ) {
                    // Opens only if stop has not run while waiting for the surface.
                    if (running) open()
                }

                override fun onSurfaceTextureSizeChanged(
                    surface: SurfaceTexture, width: Int, height: Int
                ) {
                }

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    return true
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                }
            }
        }
    }

    private fun preview(camera: CameraDevice) {
        try {
            val surfaceTexture = view.surfaceTexture ?: return
            surfaceTexture.setDefaultBufferSize(WIDTH, HEIGHT)
            val previewSurface = Surface(surfaceTexture)
            val imageReader =
                ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.YUV_420_888, 2)
            reader = imageReader
            imageReader.setOnImageAvailableListener({ read(it) }, worker)

            // One request targets both surfaces, so every preview frame also reaches the reader;
            // continuous autofocus keeps a nearby code sharp.
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(previewSurface)
                addTarget(imageReader.surface)
                set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                )
            }
            camera.createCaptureSession(
                listOf(previewSurface, imageReader.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(configured: CameraCaptureSession) {
                        // Same guard as onOpened: a session configured after stop is closed rather
                        // than started.
                        if (!running) {
                            configured.close()
                            return
                        }
                        session = configured
                        try {
                            configured.setRepeatingRequest(request.build(), null, main)
                        } catch (e: Exception) {
                            stop()
                            onError(context.getString(R.string.sweep_lens_preview_stopped))
                        }
                    }

                    override fun onConfigureFailed(failed: CameraCaptureSession) {
                        stop()
                        onError(context.getString(R.string.sweep_lens_preview_failed))
                    }
                }, main
            )
        } catch (e: Exception) {
            stop()
            onError(
                context.getString(
                    R.string.sweep_lens_preview_failed_detail, e.message ?: ""
                )
            )
        }
    }

    /** Reads the newest frame, throttled, and stops on the first hit.
     *  The decoder reads a luminance plane, so the YUV frame's Y plane
     *  goes in directly. */
    private fun read(reader: ImageReader) {
        var image: Image? = null
        try {
            // Takes the newest frame and drops older queued ones; the finally block closes it on
            // every path, including the early returns, so the reader's two buffers are freed.
            image = reader.acquireLatestImage() ?: return
            val now = System.nanoTime() / 1_000_000
            // Throttle example: after an attempt at 1000 ms, a frame at 1200 ms returns (200 <
            // 250) and a frame at 1260 ms goes ahead.
            if (!running || delivered || now - lastAttempt < 250) return
            lastAttempt = now

            val plane = image.planes[0]
            val width = image.width
            val height = image.height
            val rowStride = plane.rowStride
            val buffer = plane.buffer
            // Copy the Y plane flat, honoring the row padding, so the
            // decoder reads a tight w-by-h array.
            val y = ByteArray(width * height)
            // With width 1280 and a row stride of, say, 1344, row 1 is read from buffer offset
            // 1344 into y[1280..2559], so the 64 padding bytes are skipped.
            for (row in 0 until height) {
                buffer.position(row * rowStride)
                buffer.get(y, row * width, width)
            }
            // A null result means no code was found in this frame; the next throttled frame tries
            // again.
            val payload = QrDecoder.decode(y, width, height) ?: return
            delivered = true
            // The running check drops the result if stop ran after the decode; stop comes before
            // onResult, so the camera is released first.
            main.post {
                if (running) {
                    stop()
                    onResult(payload)
                }
            }
        } catch (_: Exception) {
            // A bad frame is not an error; the next one will do.
        } finally {
            image?.close()
        }
    }

    /**
     * Closes the session, the device and the reader, each in its own try so that one failure
     * leaves none of the others open, then ends the worker thread. The listener is cleared before
     * close, so no further frames reach read.
     */
    fun stop() {
        running = false
        try {
            session?.close()
        } catch (_: Exception) {
        }
        try {
            device?.close()
        } catch (_: Exception) {
        }
        try {
            reader?.apply { setOnImageAvailableListener(null, null); close() }
        } catch (_: Exception) {
        }
        session = null
        device = null
        reader = null
        thread?.quitSafely()
        thread = null
        worker = null
    }
}
