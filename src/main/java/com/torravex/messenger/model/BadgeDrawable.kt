/*
 * Paints a count badge: setCount stores the text and invalidates so the host redraws, and draw
 * rebuilds the circle from the current bounds each time with the text centred on it. Alpha and
 * color filter changes go to both paints.
 */
package com.torravex.messenger.model

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * Draws the unread message count on a small solid red circle in the top right corner of its
 * bounds. Nothing is drawn for "0" or an empty count.
 */
class BadgeDrawable(context: Context) : Drawable() {
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textBounds = Rect()
    private var count = ""

    init {
        badgePaint.color = Color.RED
        badgePaint.style = Paint.Style.FILL
        textPaint.color = Color.WHITE
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textAlign = Paint.Align.CENTER
        // 9 times the density, so 18 px on a density of 2.
        textPaint.textSize = 9 * context.resources.displayMetrics.density
    }

    fun setCount(count: String) {
        this.count = count
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        if (count == "" || count == "0") return
        // For 48 by 32 bounds the radius is 12, a 24 px circle centred 12 px in from the right and
        // 12 px down from the top.
        val radius = Math.max(bounds.width(), bounds.height()) / 4f
        val centerX = bounds.right - radius
        val centerY = bounds.top + radius
        canvas.drawCircle(centerX, centerY, radius, badgePaint)
        textPaint.getTextBounds(count, 0, count.length, textBounds)
        // y is the baseline, so adding half the measured text height centres the glyphs
        // vertically.
        canvas.drawText(count, centerX, centerY + textBounds.height() / 2f, textPaint)
    }

    override fun setAlpha(alpha: Int) {
        badgePaint.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        badgePaint.colorFilter = colorFilter
        textPaint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
