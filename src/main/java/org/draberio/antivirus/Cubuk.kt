/*
 * Draws a pill-shaped bar: first a rounded track in Renk.iz, then each (bytes, color) part as a
 * rectangle laid left to right, with a width set by its share of toplam and clipped to the rounded
 * outline. Setting toplam or parcalar triggers a redraw.
 */
package org.draberio.antivirus

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/** Yığılmış çubuk: her parça (bayt, renk) [toplam] içindeki payı kadar yer tutar. */
class Cubuk(ctx: Context) : View(ctx) {
    var toplam = 0L
        set(v) { field = v; invalidate() }
    var parcalar: List<Pair<Long, Int>> = emptyList()
        set(v) { field = v; invalidate() }
    private val boya = Paint(Paint.ANTI_ALIAS_FLAG)
    private val yol = Path()

    override fun onDraw(c: Canvas) {
        val r = height / 2f
        val alan = RectF(0f, 0f, width.toFloat(), height.toFloat())
        boya.color = Renk.iz
        c.drawRoundRect(alan, r, r, boya)
        // When toplam is zero or negative, only the empty track is drawn, which also avoids
        // dividing by zero below.
        if (toplam <= 0) return
        yol.reset()
        yol.addRoundRect(alan, r, r, Path.Direction.CW)
        c.save()
        c.clipPath(yol)
        var x = 0f
        for ((bayt, renk) in parcalar) {
            // Example: width 300, toplam 1000 and parts of 250 and 500 give widths 75 and 150,
            // leaving 75 px of track. Negative bytes count as 0, and parts that add up to more
            // than toplam are cut off by the clip.
            val w = width * (bayt.coerceAtLeast(0).toFloat() / toplam)
            boya.color = renk
            c.drawRect(x, 0f, x + w, height.toFloat(), boya)
            x += w
        }
        c.restore()
    }
}
