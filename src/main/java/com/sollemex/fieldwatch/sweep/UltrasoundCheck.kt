/*
 * Records about ten seconds of microphone audio on a background thread, runs
 * `UltrasoundAnalyzer.analyse`, and delivers the result or an error message to the main thread.
 * `start` always calls `stop` first, so only the newest run's recorder is tracked. The worker and
 * `stop` share the volatile `cancelled` flag and `record` reference. `stop` uses them to end
 * reading early and free the recorder, and the worker's `finally` frees whatever it opened.
 */
package com.sollemex.fieldwatch.sweep

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper

/**
 * Live listen: records the microphone for [SECONDS] and runs
 * [UltrasoundAnalyzer] on the result.
 *
 * Asks for 44.1 kHz, which reaches above 18 kHz, and analyses at whatever rate
 * the opened recorder actually reports.
 */
class UltrasoundCheck(
    private val onDone: (UltrasoundAnalyzer.Result) -> Unit,
    private val onError: (String) -> Unit,
) {
    companion object {
        const val SECONDS = 10
    }

    /**
     * Published by the worker once opened so that `stop` on another thread can stop and release
     * it.
     */
    @Volatile private var record: AudioRecord? = null
    @Volatile private var cancelled = false
    /**
     * Counts the runs; each worker keeps its own number, so an older run that is still winding
     * down can neither deliver a result nor touch the recorder of a newer one.
     */
    @Volatile private var runId = 0
    private var worker: Thread? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * True only while a worker thread is alive and no stop has been requested.
     */
    val running: Boolean get() = worker?.isAlive == true && !cancelled

    fun start() {
        stop()
        val mine = ++runId
        cancelled = false
        val worker = Thread {
            // `cancelled` is shared by every run, so a newer start also ends this one.
            fun over() = cancelled || runId != mine
            var opened: AudioRecord? = null
            try {
                val preferredRate = 44_100
                val minBuffer = AudioRecord.getMinBufferSize(
                    preferredRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                // A zero or negative value means this rate and format combination cannot be
                // recorded.
                if (minBuffer <= 0) {
                    post(mine) { onError("The microphone could not be opened.") }
                    return@Thread
                }
                opened = open(preferredRate, minBuffer) ?: run {
                    post(mine) { onError("The microphone could not be opened.") }
                    return@Thread
                }
                synchronized(this) { if (runId == mine) record = opened }
                // Checked after `record` is set, so a `stop` that arrived during opening still
                // ends the run.
                if (over()) return@Thread

                // Uses the rate the recorder reports, and that same rate sizes the buffer and is
                // passed to the analyser.
                val rate = opened.sampleRate
                val total = rate * SECONDS
                val samples = ShortArray(total)
                var filled = 0
                opened.startRecording()
                while (filled < total && !over()) {
                    // Reads at most 4096 samples per call so that `cancelled` is rechecked often.
                    // The last read asks only for what remains.
                    val read = opened.read(samples, filled, minOf(4096, total - filled))
                    // A negative return is an AudioRecord error code, which ends the run with a
                    // message.
                    if (read < 0) {
                        post(mine) { onError("The microphone stopped providing audio.") }
                        return@Thread
                    }
                    filled += read
                }
                if (over()) return@Thread

                // Trims the buffer to the samples actually read, so a short read yields a shorter
                // recording rather than trailing zeros.
                val result = UltrasoundAnalyzer.analyse(samples.copyOf(filled), rate)
                // Checked again on the main thread, so a `stop` made after posting suppresses the
                // callback.
                post(mine) { if (!cancelled) onDone(result) }
            } catch (e: Exception) {
                post(mine) { onError("The microphone check failed: ${e.message ?: e.javaClass.simpleName}") }
            } finally {
                // Runs on every exit path. Stop and release errors are ignored because `stop` may
                // already have released the same recorder.
                try {
                    opened?.stop()
                } catch (e: Exception) {
                }
                try {
                    opened?.release()
                } catch (e: Exception) {
                }
                synchronized(this) { if (record === opened) record = null }
            }
        }
        this.worker = worker
        worker.start()
    }

    private fun open(rate: Int, minBuffer: Int): AudioRecord? {
        // Try the UNPROCESSED source first, then fall back to VOICE_RECOGNITION.
        val sources = intArrayOf(MediaRecorder.AudioSource.UNPROCESSED, MediaRecorder.AudioSource.VOICE_RECOGNITION)
        for (source in sources) {
            try {
                // The buffer is never smaller than 16384 bytes, even when the reported minimum is
                // lower.
                val candidate = AudioRecord(
                    source,
                    rate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minBuffer, 16_384),
                )
                // A recorder that failed to initialise is released and the next source is tried.
                // If both sources fail, the method returns null.
                if (candidate.state == AudioRecord.STATE_INITIALIZED) return candidate
                candidate.release()
            } catch (e: Exception) {
            }
        }
        return null
    }

    /** Runs [block] on the main thread unless a newer run has started since run [mine]. */
    private fun post(mine: Int, block: () -> Unit) {
        main.post { if (runId == mine) block() }
    }

    fun stop() {
        // Set first so that the read loop exits on its next check even if stopping the recorder
        // throws.
        cancelled = true
        try {
            record?.stop()
        } catch (e: Exception) {
        }
        try {
            record?.release()
        } catch (e: Exception) {
        }
        record = null
    }
}
