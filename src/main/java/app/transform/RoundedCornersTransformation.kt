package app.transform

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import androidx.annotation.Px
import coil.decode.DecodeUtils
import coil.size.Dimension
import coil.size.Scale
import coil.size.Size
import coil.size.isOriginal
import coil.util.safeConfig
import kotlin.math.roundToInt

/**
 * Crops the image so that its corners are rounded with the given radii.
 */
class RoundedCornersTransformation(
    @Px private val topLeft: Float = 0f,
    @Px private val topRight: Float = 0f,
    @Px private val bottomLeft: Float = 0f,
    @Px private val bottomRight: Float = 0f,
) : Milestone {

    init {
        // Negative radii are rejected here rather than when drawing.
        require(topLeft >= 0f && topRight >= 0f && bottomLeft >= 0f && bottomRight >= 0f) {
            "All radii must be >= 0."
        }
    }

    /**
     * The key includes all four radii so transformations with different corners never share cached
     * results.
     */
    private val cacheKey = RoundedCornersTransformation::class.java.name + "-" +
        topLeft + "," + topRight + "," + bottomLeft + "," + bottomRight

    /**
     * A single radius is applied to all four corners.
     */
    constructor(@Px radius: Float) : this(radius, radius, radius, radius)

    /**
     * Returns the output dimensions of the bitmap for the requested size.
     */
    private fun computeOutputSize(bitmap: Bitmap, size: Size): Pair<Int, Int> {
        if (size.isOriginal) return bitmap.width to bitmap.height

        val (width, height) = size
        // When both dimensions are exact they are used as given, even if the aspect ratio changes.
        if (width is Dimension.Pixels && height is Dimension.Pixels) {
            return width.px to height.px
        }

        val dstWidth = when (val sizeWidth = size.width) {
            is Dimension.Pixels -> sizeWidth.px
            // Undefined dimensions fall back to Int.MIN_VALUE
            else -> Int.MIN_VALUE
        }
        val dstHeight = when (val sizeHeight = size.height) {
            is Dimension.Pixels -> sizeHeight.px
            // Undefined dimensions fall back to Int.MIN_VALUE
            else -> Int.MIN_VALUE
        }
        val multiplier = DecodeUtils.computeSizeMultiplier(
            srcWidth = bitmap.width,
            srcHeight = bitmap.height,
            dstWidth = dstWidth,
            dstHeight = dstHeight,
            scale = Scale.FILL
        )
        return (bitmap.width * multiplier).roundToInt() to
            (bitmap.height * multiplier).roundToInt()
    }

    override fun cacheKey() = cacheKey

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        val safeConfig = input.safeConfig

        // Get final output size
        val (outWidth, outHeight) = computeOutputSize(input, size)

        val output = Bitmap.createBitmap(outWidth, outHeight, safeConfig)

        val canvas = Canvas(output)

        // Clear to transparent
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        val matrix = Matrix()

        // For scaling, we use the multiplier that fills
        // out the canvas completely
        val scale = DecodeUtils.computeSizeMultiplier(
            srcWidth = input.width,
            srcHeight = input.height,
            dstWidth = output.width,
            dstHeight = output.height,
            scale = Scale.FILL
        ).toFloat()
        // Get the offset
        val dX = output.width - (input.width * scale)
        // The offset is negative when the image overflows, so it is cropped equally on both sides.
        // Here dX = 100 - 200 = -100, which shifts the image 50 left.
        val dY = output.height - (input.height * scale)

        // Center our image
        matrix.setTranslate(dX / 2, dY / 2)
        // Scale the bitmap to fill the canvas
        matrix.preScale(scale, scale)

        // CLAMP repeats edge pixels if the scaled image does not fully reach an edge.
        val bitmapShader = BitmapShader(input, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        bitmapShader.setLocalMatrix(matrix)
        paint.shader = bitmapShader

        // addRoundRect takes four x/y radius pairs clockwise from top-left, so bottom-right must
        // come before bottom-left.
        val corners = floatArrayOf(
            // Top left radius in px
            topLeft, topLeft,
            // Top right radius in px
            topRight, topRight,
            // Bottom right radius in px
            bottomRight, bottomRight,
            // Bottom left radius in px
            bottomLeft, bottomLeft
        )

        val roundRect = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        val roundRectPath = Path()
        roundRectPath.addRoundRect(
            // Rectangle bounds
            roundRect,
            // Corner radii array
            corners,
            // Winding direction
            Path.Direction.CW
        )
        // Only the inside of the rounded path is painted, so the corners stay transparent from the
        // clear.
        canvas.drawPath(roundRectPath, paint)

        return output
    }

    /**
     * Equality uses only the four radii, matching cacheKey and hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RoundedCornersTransformation) return false

        if (topLeft != other.topLeft) return false
        if (topRight != other.topRight) return false
        if (bottomLeft != other.bottomLeft) return false
        if (bottomRight != other.bottomRight) return false

        return true
    }

    override fun hashCode(): Int {
        var result = topLeft.hashCode()
        result = 31 * result + topRight.hashCode()
        result = 31 * result + bottomLeft.hashCode()
        result = 31 * result + bottomRight.hashCode()
        return result
    }
}
