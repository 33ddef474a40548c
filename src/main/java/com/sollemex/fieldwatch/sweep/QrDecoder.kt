/*
 * Turns one luminance plane into QR text with ZXing: the bytes are wrapped as a luminance source,
 * thresholded by HybridBinarizer and read by a new QRCodeReader on every call, so calls share no
 * state.
 */
package com.sollemex.fieldwatch.sweep

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Decodes a QR payload from a single camera luminance frame. Pure and offline. */
object QrDecoder {

    // Longest decoded text returned; longer text is cut to this length.
    const val MAX_CHARS = 2000

    /**
     * Returns the decoded text, or null when the frame holds no readable QR code. Never throws:
     * a frame the decoder cannot handle is treated exactly like a frame with no code in it.
     *
     * @param luma the Y (luminance) plane, top-left to bottom-right, one byte per pixel,
     * rows packed at [width] bytes each.
     */
    fun decode(luma: ByteArray, width: Int, height: Int): String? {
        // A 640 by 480 frame needs at least 307,200 bytes; any extra trailing bytes are ignored.
        if (width <= 0 || height <= 0 || luma.size < width * height) return null
        return try {
            // The crop is the whole frame from 0,0, and the data width equals width, so rows must
            // carry no padding.
            val source = PlanarYUVLuminanceSource(
                luma, width, height, 0, 0, width, height, /*reverseHorizontal=*/false,
            )
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            // TRY_HARDER spends more time per frame looking for a code.
            QRCodeReader()
                .decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true))
                .text
                .take(MAX_CHARS)
        } catch (e: Exception) {
            // NotFoundException, ChecksumException, FormatException, or a frame too small to
            // decode: all mean "no readable code in this frame".
            null
        }
    }
}
