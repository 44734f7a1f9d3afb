/*
 * Draws a bundled SVG icon with Skia, scaling it from its nominal square size to the size Compose
 * draws it at. Callers must call close when done so the native data and DOM are freed.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.nativeCanvas
import org.jetbrains.skia.Data
import org.jetbrains.skia.svg.SVGDOM

internal class DesktopSvgPainter(
    file: String,
    size: Int
) : Painter() {
    private val data: Data = Data.makeFromBytes(assetBytes("icons/$file"))
    private val svg: SVGDOM = SVGDOM(data)
    override val intrinsicSize: Size = Size(size.toFloat(), size.toFloat())

    override fun DrawScope.onDraw() {
        drawIntoCanvas { canvas ->
            canvas.nativeCanvas.save()
            try {
                // For example, a 24 icon drawn at 48x48 is scaled by 2 on both axes.
                canvas.nativeCanvas.scale(
                    size.width / intrinsicSize.width,
                    size.height / intrinsicSize.height
                )

                svg.render(canvas.nativeCanvas)
            } finally {
                // Restores the canvas state even if rendering throws.
                canvas.nativeCanvas.restore()
            }
        }
    }

    fun close() {
        svg.close()
        data.close()
    }
}
