/*
 * Draws a round selection marker whose look follows secili: a filled Renk.altin circle with a
 * Renk.lacivert check stroke when true, otherwise a translucent black disc with a white outline.
 * Assigning secili updates the screen-reader text and requests a redraw, so the next onDraw reads
 * the new value.
 */
package org.draberio.antivirus

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

// Seçim göstergesi: seçiliyken altın dolgulu daire ve lacivert onay işareti,
// değilken yarı saydam dolgulu, beyaz çizgili boş daire.
class SecimDairesi(context: Context) : View(context) {

    /**
     * The setter does not run for the initial false, so contentDescription stays unset until the
     * first assignment.
     */
    var secili = false
        set(deger) {
            field = deger
            // Ekran okuyucu da seçim durumunu bildirsin.
            contentDescription = if (deger) "Seçili; seçimi kaldır" else "Seçili değil; seç"
            invalidate()
        }

    private val boya = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tik = Path()

    override fun onDraw(tuval: Canvas) {
        val yariCap = minOf(width, height) / 2f
        // The dp(context, 7) inset leaves room for the stroke inside the view; e.g. a 48×40 view
        // gives yariCap 20, centred at (24, 20).
        val r = yariCap - dp(context, 7)
        val cx = width / 2f
        val cy = height / 2f
        if (secili) {
            // Altın dolgu + lacivert onay işareti.
            boya.style = Paint.Style.FILL
            boya.color = Renk.altin
            tuval.drawCircle(cx, cy, r, boya)
            boya.style = Paint.Style.STROKE
            boya.strokeWidth = dp(context, 2.2f)
            boya.color = Renk.lacivert
            boya.strokeCap = Paint.Cap.ROUND
            boya.strokeJoin = Paint.Join.ROUND
            // The path is reused, so it is reset each draw to keep old check segments from piling
            // up.
            tik.reset()
            tik.moveTo(cx - r * 0.45f, cy + r * 0.02f)
            tik.lineTo(cx - r * 0.1f, cy + r * 0.38f)
            tik.lineTo(cx + r * 0.5f, cy - r * 0.32f)
            tuval.drawPath(tik, boya)
        } else {
            // Yarı saydam dolgu + beyaz çizgi.
            boya.style = Paint.Style.FILL
            boya.color = Color.argb(90, 0, 0, 0)
            tuval.drawCircle(cx, cy, r, boya)
            boya.style = Paint.Style.STROKE
            boya.strokeWidth = dp(context, 2).toFloat()
            boya.color = Color.WHITE
            tuval.drawCircle(cx, cy, r, boya)
        }
    }
}
