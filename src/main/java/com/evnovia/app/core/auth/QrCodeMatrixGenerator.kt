/*
 * Makes random pairing codes, builds the TV link URL that carries a code and a device id, and
 * draws any text as a QR image. renderQrBitmap calls encodeBooleanMatrix, which flattens ZXing's
 * matrix row by row, so each flag maps to one pixel in the same order.
 */
package com.evnovia.app.core.auth

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Locale
import kotlin.jvm.Throws
import kotlin.text.Charsets

object QrCodeMatrixGenerator {
    // Excludes visually ambiguous characters (0/O, 1/I/L).
    private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    private val secureRandom = SecureRandom()

    /**
     * Each character is drawn on its own from the 31-symbol alphabet, so six characters give 31^6,
     * about 887 million, possible codes.
     */
    fun generatePairingCode(length: Int = 6): String =
        buildString(length) {
            repeat(length) {
                append(CODE_ALPHABET[secureRandom.nextInt(CODE_ALPHABET.length)])
            }
        }

    fun formatPairingCode(rawCode: String): String {
        val clean = rawCode.trim().uppercase(Locale.ROOT)
        // Only exactly six characters after trimming gain a dash, so " abc7xy" becomes "ABC-7XY".
        // Any other length is returned uppercased without a dash.
        return if (clean.length == 6) {
            clean.substring(0, 3) + "-" + clean.substring(3, 6)
        } else {
            clean
        }
    }

    fun buildTvLoginUrl(
        webPortalBaseUrl: String,
        pairingCode: String,
        guestDeviceId: String,
    ): String {
        // Trailing slashes are cut so exactly one slash comes before tv-link. Code and device are
        // form-encoded, so a space or & cannot break the query.
        val base = webPortalBaseUrl.trim().trimEnd('/')
        val code = URLEncoder.encode(pairingCode.trim().uppercase(Locale.ROOT), Charsets.UTF_8.name())
        val device = URLEncoder.encode(guestDeviceId.trim(), Charsets.UTF_8.name())
        return "$base/tv-link?code=$code&device=$device"
    }

    @Throws(WriterException::class)
    fun encodeBooleanMatrix(
        content: String,
        sizePx: Int = 256,
    ): Pair<Int, BooleanArray> {
        val hints =
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 2,
            )
        // ZXing can return a matrix larger than sizePx when the symbol plus its 2-module margin
        // needs more room, so the real width is read back.
        val matrix: BitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val width = matrix.width
        val height = matrix.height
        // Row-major layout: the flag for (x, y) sits at y * width + x.
        val bits = BooleanArray(width * height)
        for (y in 0 until height) {
            val rowOffset = y * width
            for (x in 0 until width) {
                bits[rowOffset + x] = matrix.get(x, y)
            }
        }
        return width to bits
    }

    @Throws(WriterException::class)
    fun renderQrBitmap(
        content: String,
        sizePx: Int = 360,
    ): Bitmap {
        val (size, bits) = encodeBooleanMatrix(content, sizePx)
        // size * size relies on the matrix being square, which holds because equal width and
        // height are requested.
        val pixels = IntArray(size * size)
        for (i in pixels.indices) {
            pixels[i] = if (bits[i]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
    }
}
