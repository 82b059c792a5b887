/*
 * Turns image bytes into JPEGs within a byte budget: 800 KB for chat media and 64 KB for square
 * avatars. Large inputs are first subsampled while decoding. Every bitmap then goes through a
 * quality-lowering loop and, if that is not enough, repeated downscaling.
 */
package id.dalvefen.app.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import kotlin.math.roundToInt

object ImageCompressor {

    const val MAX_IMAGE_BYTES = 800 * 1024

    fun compressUriToMax800Kb(context: Context, uri: Uri): ByteArray {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("Gagal membaca file gambar")

        val rawBytes = input.use { it.readBytes() }
        return compressBytesToMax800Kb(rawBytes)
    }

    fun compressBytesToMax800Kb(rawBytes: ByteArray): ByteArray {
        // Inputs already under the limit are still re-encoded as JPEG when they decode; inputs
        // that fail to decode are returned unchanged.
        if (rawBytes.size <= MAX_IMAGE_BYTES) {
            val source = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size) ?: return rawBytes
            return compressBitmapToMax800Kb(source)
        }

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, bounds)

        val maxDimension = maxOf(bounds.outWidth, bounds.outHeight)
        var inSampleSize = 1
        // Doubles the sample size until the longest side fits 1600 px. For example, 5000 px gives
        // 2500 and then 1250, with inSampleSize 4. If bounds decoding fails, the width is
        // negative, the loop is skipped, and the full decode below throws.
        while (maxDimension / inSampleSize > 1600) {
            inSampleSize *= 2
        }

        val decodeOptions = BitmapFactory.Options().apply {
            this.inSampleSize = inSampleSize
        }
        val source = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, decodeOptions)
            ?: throw IllegalArgumentException("Format gambar tidak didukung")

        return compressBitmapToMax800Kb(source)
    }

    /**
     * Kompres avatar lebih ketat dari media chat, target awal 64 KB.
     */
    @Throws(FileNotFoundException::class)
    fun compressAvatar(context: Context, uri: Uri, maxBytes: Int = 64 * 1024): ByteArray {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("Gagal membaca file gambar")

        val rawBytes = input.use { it.readBytes() }
        val source = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size)
            ?: throw IllegalArgumentException("Format gambar tidak didukung")

        // Center-crops to a square before scaling to 256x256. For example, 400x300 gives a 300 px
        // side with xOffset 50 and yOffset 0.
        val size = minOf(source.width, source.height).coerceAtLeast(1)
        val xOffset = (source.width - size) / 2
        val yOffset = (source.height - size) / 2
        val cropped = Bitmap.createBitmap(source, xOffset, yOffset, size, size)
        val resized = Bitmap.createScaledBitmap(cropped, 256, 256, true)

        val out = ByteArrayOutputStream()
        // Tries qualities 85, 75, 65, 55, 45 and 35; if none fits, the quality-35 output is
        // returned.
        for (quality in 85 downTo 30 step 10) {
            out.reset()
            resized.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (out.size() <= maxBytes) break
        }
        return out.toByteArray()
    }

    fun compressBitmapToMax800Kb(source: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()

        // Turunkan mutu JPEG sampai <= 800 KB.
        for (quality in 90 downTo 35 step 10) {
            out.reset()
            source.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (out.size() <= MAX_IMAGE_BYTES) {
                return out.toByteArray()
            }
        }

        // Jika masih besar, perkecil dimensi secara bertahap lalu kompres lagi.
        var current = source
        var scale = 0.75f
        // Each pass scales the previous result, using factors 0.75, 0.6, 0.45 and 0.3, with each
        // side floored at 320 px. A 4000 px width becomes 3000, 1800, 810, then 320.
        while (scale >= 0.25f) {
            val targetWidth = (current.width * scale).roundToInt().coerceAtLeast(320)
            val targetHeight = (current.height * scale).roundToInt().coerceAtLeast(320)
            current = Bitmap.createScaledBitmap(current, targetWidth, targetHeight, true)

            out.reset()
            current.compress(Bitmap.CompressFormat.JPEG, 70, out)
            if (out.size() <= MAX_IMAGE_BYTES) {
                return out.toByteArray()
            }
            scale -= 0.15f
        }

        // Reached only when every pass exceeds the limit, and returns the last 70-quality
        // encoding.
        return out.toByteArray()
    }
}
