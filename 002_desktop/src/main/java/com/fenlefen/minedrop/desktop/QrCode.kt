/*
 * Converts text to QR-code PNG bytes and back, either in-process with ZXing or through an external
 * helper program when a path is given. encode checks the payload size, then draws the matrix as
 * black modules on white and writes a PNG. decode limits the byte count and pixel dimensions
 * before reading the image, then retries in pure-barcode mode if normal detection fails. With a
 * helper, both directions send bytes to a child process and read its output under ten-second
 * limits.
 */
package com.fenlefen.minedrop.desktop

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class QrCode(private val helper: Path? = null) {

    fun encode(uri: String): ByteArray {
        // The payload must be non-empty and at most 4096 UTF-8 bytes, and this check runs before
        // the helper branch, so it covers both paths.
        check(uri.isNotEmpty() && uri.encodeToByteArray().size <= 4096) { "invalid QR payload" }
        if (helper != null) return execute("encode", uri.encodeToByteArray())

        // The image size is read back from the returned matrix rather than assumed to be 360 by
        // 360.
        val matrix = QRCodeWriter().encode(
            uri,
            BarcodeFormat.QR_CODE,
            360,
            360,
            mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 4,
            ),
        )
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            // Set modules become black (0) and unset ones become white (0xffffff).
            image.setRGB(x, y, if (matrix[x, y]) 0 else 0xff_ff_ff)
        }
        // ImageIO.write returns false when no PNG writer is found, and check turns that into an
        // IllegalStateException.
        return ByteArrayOutputStream().use { output ->
            check(ImageIO.write(image, "png", output))
            output.toByteArray()
        }
    }

    fun decode(png: ByteArray): String {
        if (helper != null) return execute("decode", png).decodeToString()

        // Accepts 1 byte up to 10 MiB (10,485,760 bytes), so empty input fails with
        // IllegalArgumentException.
        require(png.size in 1..10 * 1024 * 1024) { "invalid QR image" }
        val image = ImageIO.createImageInputStream(png.inputStream()).use { input ->
            val reader = ImageIO.getImageReaders(input).takeIf { it.hasNext() }?.next()
                ?: throw IllegalStateException("invalid QR image")
            try {
                reader.setInput(input)
                // Width and height come from the image header before read(0), so a 5000-pixel-wide
                // image is rejected before its raster is decoded.
                require(reader.getWidth(0) in 1..4096 && reader.getHeight(0) in 1..4096) {
                    "QR image is too large"
                }
                reader.read(0)
            } finally {
                // dispose runs even if the size check or the read throws.
                reader.dispose()
            }
        }
        // Pixels are packed ARGB ints with a row stride equal to the width.
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val bitmap = BinaryBitmap(
            HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)),
        )
        val hints = mapOf(DecodeHintType.CHARACTER_SET to "UTF-8")
        // If the pure-barcode retry also fails, its ReaderException reaches the caller.
        return try {
            QRCodeReader().decode(bitmap, hints).text
        } catch (_: ReaderException) {
            // Retry treating the image as a pure barcode.
            QRCodeReader().decode(bitmap, hints + (DecodeHintType.PURE_BARCODE to true)).text
        }
    }

    private fun execute(operation: String, input: ByteArray): ByteArray {
        // The helper gets the operation name as its only argument, reads the input from stdin and
        // writes the result to stdout.
        val process = ProcessBuilder(checkNotNull(helper).toString(), operation)
            .redirectError(ProcessBuilder.Redirect.PIPE)
            .start()
        try {
            // Closing stdin after writing signals end of input to the helper.
            process.outputStream.use { it.write(input) }
            // Stdout is read on another thread so that get can time out after ten seconds with a
            // TimeoutException.
            val future = CompletableFuture.supplyAsync { process.inputStream.use { it.readBytes() } }
            val result = future.get(10, TimeUnit.SECONDS)
            check(process.waitFor(10, TimeUnit.SECONDS)) { "QR operation timed out" }
            // A nonzero exit code or empty output both count as failure.
            check(process.exitValue() == 0 && result.isNotEmpty()) { "QR operation failed" }
            return result
        } finally {
            // The process is killed on every path, including after a normal exit.
            process.destroyForcibly()
        }
    }

    companion object {
        fun installed() = QrCode(null)
    }
}
