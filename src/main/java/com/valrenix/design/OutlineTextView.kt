/*
 * Text view that can draw an outline around its text, with the colour and width read from XML
 * attributes; a width of 0 leaves drawing unchanged. The invalidate override and the isDrawing
 * flag work with onDraw so that swapping colours during a draw does not schedule another draw.
 */
package com.valrenix.design

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.JvmOverloads

class OutlineTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle) {

    private var strokeColor: Int = 0
    private var strokeWidth: Float = 0f
    /**
     * This is true only between the two setTextColor calls in onDraw. setTextColor invalidates the
     * view, and without this flag each frame would request a new one.
     */
    private var isDrawing: Boolean = false

    override fun invalidate() {
        if (!isDrawing) super.invalidate()
    }

    init {

        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.outline_text,
            0, 0
        )
        try {
            strokeColor = typedArray.getColor(R.styleable.outline_text_strokeColor, 0)
            strokeWidth = typedArray.getDimension(R.styleable.outline_text_strokeWidth, 0f)
        } finally {

            typedArray.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {

        // Draw the stroked outline first, then the regular fill on top of it
        if (strokeWidth > 0) {

            // Keeps the whole colour state list rather than the current colour, so the pressed and
            // disabled colours come back intact.
            val textColor = textColors
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth

            isDrawing = true
            setTextColor(strokeColor)

            super.onDraw(canvas)

            paint.style = Paint.Style.FILL

            setTextColor(textColor)
            isDrawing = false
        }

        super.onDraw(canvas)
    }
}
