/*
 * Checks a 16-bit mono recording for a prominent tone above 18 kHz and turns the result into
 * plain-language evidence. `analyse` first rules out sample rates that cannot reach the band and
 * recordings shorter than four frames. It then windows and FFTs each 4096-sample frame and keeps
 * the peak frequency of every frame whose band peak stands out. Those kept peaks are reduced to a
 * median and classed as sustained or brief. `describe`, reached through `Result.evidence`, maps
 * each `Kind` to wording; `fft` and `rmsDbfs` are standalone helpers.
 */
package com.sollemex.fieldwatch.sweep

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Ultrasound / ambient-tone check.
 *
 * Scans the spectrum above [BAND_LOW_HZ] for a prominent tone in short frames of
 * a recording and reports whether one was steady, brief, or absent.
 *
 * It can detect *an ultrasonic tone*: it cannot attribute it, prove it is a
 * surveillance device, or detect anything above what the microphone captures and
 * digitises.
 */
object UltrasoundAnalyzer {

    const val BAND_LOW_HZ = 18_000.0
    const val FRAME = 4096
    const val PROMINENCE_DB = 15.0
    const val FLOOR_DBFS = -70.0
    const val SUSTAINED_SHARE = 0.5
    const val STEADY_HZ = 150.0

    enum class Kind { NONE, BRIEF, SUSTAINED, TOO_SHORT, UNSUPPORTED }

    data class Result(
        val kind: Kind,
        val peakHz: Double?,
        val tonalFrames: Int,
        val frames: Int,
        val seconds: Double,
        val sampleRate: Int,
    ) {
        /**
         * Recomputed by `describe` on every access; nothing is cached.
         */
        val evidence: Evidence get() = describe(this)
    }

    /** [samples] is 16-bit PCM mono. */
    fun analyse(samples: ShortArray, sampleRate: Int): Result {
        // The divisor is clamped to at least 1, so a zero or negative rate cannot cause a division
        // by zero here.
        val seconds = samples.size.toDouble() / sampleRate.coerceAtLeast(1)
        // Uses 95% of Nyquist as the usable top of the band. At 44100 Hz this gives 20947.5, which
        // is above 18000, so analysis proceeds. At 32000 Hz it gives 15200, so the result is
        // UNSUPPORTED.
        val nyquist = sampleRate.toDouble() / 2.0 * 0.95
        if (nyquist <= BAND_LOW_HZ) {
            return Result(Kind.UNSUPPORTED, null, 0, 0, seconds, sampleRate)
        }
        // Whole frames only, so leftover samples are dropped. Ten seconds at 44100 Hz is 441000
        // samples, which gives 107 frames.
        val nFrames = samples.size / FRAME
        if (nFrames < 4) {
            return Result(Kind.TOO_SHORT, null, 0, nFrames, seconds, sampleRate)
        }

        // Symmetric Hann window of length FRAME.
        val window = DoubleArray(FRAME) { 0.5 - 0.5 * cos(2.0 * PI * it / (FRAME - 1)) }
        // A Hann-windowed full-scale sine peaks at about sum(window)/2 in magnitude. Dividing by
        // this scale puts such a tone near 0 dBFS.
        val scale = window.sum() / 2.0  // coherent amplitude correction

        // At 44100 Hz, hzPerBin is about 10.77, binLow is ceil(1671.8) = 1672 and binHigh is
        // floor(1945.6) = 1945, which gives 274 bins in the band.
        val hzPerBin = sampleRate.toDouble() / FRAME
        val binLow = ceil(BAND_LOW_HZ / hzPerBin).toInt()
        val binHigh = floor(nyquist / hzPerBin).toInt().coerceAtMost(FRAME / 2 - 1)

        val tonalPeaks = ArrayList<Double>()
        for (f in 0 until nFrames) {
            // Fresh arrays for each frame, because `fft` overwrites its inputs in place.
            val re = DoubleArray(FRAME)
            val im = DoubleArray(FRAME)
            for (i in 0 until FRAME) {
                // Scales a sample to roughly -1..1 before windowing. Frame f covers samples f*4096
                // through f*4096+4095.
                re[i] = (samples[f * FRAME + i] / 32768.0) * window[i]
            }
            fft(re, im)

            // dBFS relative to full scale.
            val span = binHigh - binLow + 1
            val logSpec = DoubleArray(span)
            for (k in 0 until span) {
                val bin = binLow + k
                val mag = hypot(re[bin], im[bin])
                // The 1e-12 keeps log10 finite when a bin is exactly zero.
                logSpec[k] = 20.0 * log10(mag / scale + 1e-12)
            }
            var peak = 0
            // Strict `>` keeps the lowest-frequency bin when two bins tie.
            for (k in 0 until span) if (logSpec[k] > logSpec[peak]) peak = k
            // For an even span this takes the upper of the two middle values. The median serves as
            // the frame's noise floor, so a single loud bin barely moves it.
            val floor = logSpec.sortedArray().let { it[it.size / 2] }  // median

            // A frame counts as tonal only if its peak is at least 15 dB above that floor and also
            // above -70 dBFS. This keeps very quiet frames from counting just because their floor
            // is lower still.
            if (logSpec[peak] >= floor + PROMINENCE_DB && logSpec[peak] > FLOOR_DBFS) {
                tonalPeaks.add((binLow + peak) * hzPerBin)
            }
        }

        if (tonalPeaks.isEmpty()) {
            return Result(Kind.NONE, null, 0, nFrames, seconds, sampleRate)
        }

        val ordered = tonalPeaks.sorted()
        // The median of the tonal peaks, using the upper middle for an even count, is the reported
        // frequency.
        val dominant = ordered[ordered.size / 2]  // median
        val steady = tonalPeaks.count { abs(it - dominant) <= STEADY_HZ }
        // Sustained needs at least half of all frames to be steady, not half of the tonal frames.
        // With 107 frames, that means 54 or more peaks within ±150 Hz of the dominant frequency.
        val kind = if (steady.toDouble() / nFrames >= SUSTAINED_SHARE) Kind.SUSTAINED else Kind.BRIEF
        // For SUSTAINED, tonalFrames is the steady count. For BRIEF, it is raised to at least the
        // number of all tonal frames.
        return Result(kind, dominant, steady.coerceAtLeast(if (kind == Kind.BRIEF) tonalPeaks.size else 0),
            nFrames, seconds, sampleRate)
    }

    /**
     * In-place iterative radix-2 FFT. [re] and [im] must be the same length, a
     * power of two. Computes the forward DFT (negative exponent, no scaling).
     */
    fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        // Checks that n has a single set bit and that both arrays have the same length.
        require(n and (n - 1) == 0 && im.size == n) { "length must be a power of two" }

        // Bit-reversal permutation.
        var j = 0
        // Keeps j as the bit-reversed value of i by incrementing j from its top bit down. Swapping
        // only when i < j makes each pair swap once.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
                im[i] = im[j].also { im[j] = im[i] }
            }
        }

        // Butterfly stages run over block sizes 2, 4, … n. Each block combines two halves of
        // length len/2.
        var len = 2
        while (len <= n) {
            // A negative angle gives the forward transform.
            val angle = -2.0 * PI / len
            val wCos = cos(angle)
            val wSin = sin(angle)
            var start = 0
            while (start < n) {
                var cCos = 1.0
                var cSin = 0.0
                for (k in 0 until len / 2) {
                    val uRe = re[start + k]
                    val uIm = im[start + k]
                    val vRe = re[start + k + len / 2] * cCos - im[start + k + len / 2] * cSin
                    val vIm = re[start + k + len / 2] * cSin + im[start + k + len / 2] * cCos
                    re[start + k] = uRe + vRe
                    im[start + k] = uIm + vIm
                    re[start + k + len / 2] = uRe - vRe
                    im[start + k + len / 2] = uIm - vIm
                    // Advances the twiddle factor by one complex multiply per k instead of calling
                    // cos and sin for each k. The temporary holds the old cCos while cSin is
                    // updated.
                    val nCos = cCos * wCos - cSin * wSin
                    cSin = cCos * wSin + cSin * wCos
                    cCos = nCos
                }
                start += len
            }
            len = len shl 1
        }
    }

    /** RMS level in dBFS, relative to PCM full scale. */
    fun rmsDbfs(samples: ShortArray): Double {
        // An empty input returns a fixed -120 dBFS.
        if (samples.isEmpty()) return -120.0
        var sum = 0.0
        for (s in samples) {
            val v = s / 32768.0
            sum += v * v
        }
        val rms = sqrt(sum / samples.size)
        // Digital silence gives 20*log10(1e-12) = -240 dBFS instead of negative infinity.
        return 20.0 * log10(rms + 1e-12)
    }

    // Plain language. Tone-finding only; no attribution, no "bug" vocabulary.
    private const val BENIGN =
        "Ordinary sources come first: motion sensors, some chargers and power " +
            "supplies, TVs and monitors, pest repellers, and door or shop sensors " +
            "all emit tones like this."
    private const val COVERAGE_TAIL =
        "Phone microphones fade above about 20 kHz, so tones higher than that, " +
            "and sounds from a device that is off or silent, are not covered. One " +
            "10-second listen at one spot."

    /**
     * Locale.US forces a dot as the decimal separator in the kHz text.
     */
    private fun khz(hz: Double): String = String.format(Locale.US, "%.1f kHz", hz / 1000.0)

    private fun describe(r: Result): Evidence = when (r.kind) {
        Kind.SUSTAINED -> {
            // This is non-null here because `analyse` always sets peakHz to the dominant frequency
            // for SUSTAINED and BRIEF.
            val peak = r.peakHz!!
            Evidence(
                observation = "A steady tone near ${khz(peak)} was present in " +
                    "${r.tonalFrames} of ${r.frames} short slices over " +
                    "${"%.0f".format(r.seconds)} seconds.",
                interpretation = "$BENIGN A tone by itself does not show what made it or " +
                    "what it is for, and this check does not call it a beacon.",
                coverage = COVERAGE_TAIL,
                nextAction = "Move the phone toward and away from the suspected spot " +
                    "and repeat. If the tone follows a particular object, unplug or " +
                    "switch it off and listen again.",
            )
        }
        Kind.BRIEF -> {
            val peak = r.peakHz!!
            Evidence(
                observation = "Short bursts of a high tone (around ${khz(peak)}) appeared " +
                    "in ${r.tonalFrames} of ${r.frames} slices, not steadily.",
                interpretation = "$BENIGN Brief bursts are also common from the phone's " +
                    "own hardware and from nearby traffic and doors.",
                coverage = COVERAGE_TAIL,
                nextAction = "Listen again once, in a quieter moment. A single brief " +
                    "burst is weak evidence.",
            )
        }
        Kind.NONE -> Evidence(
            observation = "No tone stood out above ${"%.0f".format(BAND_LOW_HZ / 1000.0)} " +
                "kHz in ${r.frames} slices over ${"%.0f".format(r.seconds)} seconds.",
            interpretation = "No steady high tone was heard at this spot during this " +
                "listen. That is all it says.",
            coverage = COVERAGE_TAIL,
            nextAction = "If you still have a concern, repeat in another spot or near " +
                "the object you are wondering about.",
        )
        // Also used when fewer than four full frames were read, for example after an early stop or
        // a short read.
        Kind.TOO_SHORT -> Evidence(
            observation = "The recording was too short to analyse " +
                "(${"%.1f".format(r.seconds)} seconds).",
            interpretation = "Nothing can be said about high tones from it.",
            coverage = "No usable audio was analysed.",
            nextAction = "Run the check again and keep the screen on until it finishes.",
        )
        Kind.UNSUPPORTED -> Evidence(
            observation = "The microphone is sampled at ${r.sampleRate} Hz, too low to " +
                "see tones above ${"%.0f".format(BAND_LOW_HZ / 1000.0)} kHz.",
            interpretation = "This phone's recording mode cannot show the range this check " +
                "looks at.",
            coverage = "Nothing in the range was examined.",
            nextAction = "Nothing to do; the check cannot run on this input.",
        )
    }
}
