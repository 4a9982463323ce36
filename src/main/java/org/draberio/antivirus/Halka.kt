/*
 * A circular gauge view that draws a grey track ring, a coloured progress arc and two centred text
 * lines. A negative oran spins a 70-degree arc 6 degrees per frame. aktif adds a pulsing gold
 * halo. Either state keeps the view redrawing every 30 ms. ayarla sets every value at once and
 * requests a redraw.
 */
package org.draberio.antivirus

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.sin

/** Merkez göstergesi. oran: 0..1 belirli ilerleme, negatifse belirsiz döner. */
class Halka(ctx: Context) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    var oran = 0f
    var orta = ""
    var alt = ""
    var renk = Renk.altin
    var aktif = false
    private var faz = 0f
    private var nabiz = 0f

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // Prefers a 184dp square, but resolveSize lets the parent's constraints override it.
        val boy = dp(context, 184)
        setMeasuredDimension(View.resolveSize(boy, wSpec), View.resolveSize(boy, hSpec))
    }

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        val cizgi = 11 * d
        // The diameter leaves room for the stroke plus a margin; for example, a 184dp view at
        // density 1 gives 184 - 22 - 8 = 154.
        val cap = minOf(width, height) - cizgi * 2 - 8 * d
        val oval = RectF((width - cap) / 2, (height - cap) / 2, (width + cap) / 2, (height + cap) / 2)

        if (aktif) {
            // Halo alpha swings between 20 and 60 as sin(nabiz) moves from -1 to 1.
            val hale = (20 + 40 * (0.5f + 0.5f * sin(nabiz))).toInt()
            p.style = Paint.Style.STROKE
            p.strokeWidth = cizgi + 8 * d
            p.color = Color.argb(hale, 212, 165, 55)
            c.drawOval(oval, p)
            // nabiz advances only while aktif, so the pulse resumes where it stopped.
            nabiz += 0.12f
        }

        p.style = Paint.Style.STROKE
        p.strokeWidth = cizgi
        p.strokeCap = Paint.Cap.ROUND
        p.color = Renk.iz
        c.drawOval(oval, p)

        p.color = renk
        when {
            oran < 0 -> {
                c.drawArc(oval, faz - 90, 70f, false, p)
                // Wrapping at 360 keeps faz bounded; at 30 ms per frame, one turn takes 60 frames,
                // about 1.8 s.
                faz = (faz + 6) % 360
            }
            // The arc starts at twelve o'clock and is capped at a full circle; oran exactly 0
            // draws only the track.
            oran > 0 -> c.drawArc(oval, -90f, 360f * minOf(1f, oran), false, p)
            else -> {}
        }
        // Only animated states schedule another frame, so a static gauge stops redrawing.
        if (oran < 0 || aktif) postInvalidateDelayed(30)

        // merkez yazılar
        p.style = Paint.Style.FILL
        p.textAlign = Paint.Align.CENTER
        p.color = Renk.murekkep
        p.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        p.textSize = 30 * d
        // The two baselines are offset below the centre so that the large value sits above the
        // small caption.
        c.drawText(orta, width / 2f, height / 2f + 6 * d, p)
        p.typeface = Typeface.DEFAULT
        p.textSize = 12 * d
        p.color = Renk.gri
        c.drawText(alt, width / 2f, height / 2f + 28 * d, p)
    }

    fun ayarla(oran: Float, ortaYazi: String, altYazi: String, renk: Int = Renk.altin) {
        this.oran = oran; this.orta = ortaYazi; this.alt = altYazi; this.renk = renk; invalidate()
    }
}
