/*
 * Draws a circular scan button entirely in onDraw: a radial glow, a vertical-gradient disc, a gold
 * sweep ring, a thin inner ring, then the TARA label and the altYazi line. Pressed state changes
 * the glow alpha and the disc's top colour, so the view redraws on each drawable state change. One
 * Paint serves every layer, which is why each step resets shader, style and colour before drawing.
 */
package org.draberio.antivirus

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.view.View

// Yuvarlak tara düğmesi: dış parıltı, koyu disk, altın halkalar,
// altın renkli TARA yazısı ve altında bir alt yazı.
class TaraDugmesi(context: Context) : View(context) {

    var altYazi = "Hızlı tarama"
        set(deger) { field = deger; invalidate() }

    private val boya = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        isClickable = true
        isFocusable = true
        contentDescription = "Taramayı başlat"
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Basılı olma durumu renkleri değiştirdiği için yeniden çiz.
        invalidate()
    }

    override fun onMeasure(genislikOlcusu: Int, yukseklikOlcusu: Int) {
        val boyut = dp(context, 204)
        // resolveSize asks for 204dp but honours the parent: an exact spec wins and an at-most
        // spec caps it, e.g. 612px wanted at density 3 under an at-most 500px gives 500px.
        setMeasuredDimension(resolveSize(boyut, genislikOlcusu), resolveSize(boyut, yukseklikOlcusu))
    }

    override fun onDraw(tuval: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val r = minOf(width, height) / 2f
        val d = resources.displayMetrics.density
        // Opaque white leaves the shader colours at full alpha, since the paint's alpha scales the
        // shader.
        boya.color = Color.WHITE
        boya.style = Paint.Style.FILL
        // Dış parıltı
        boya.shader = RadialGradient(
            cx, cy, r,
            intArrayOf(Color.argb(if (isPressed) 90 else 60, 212, 165, 55), Color.argb(0, 212, 165, 55)),
            floatArrayOf(0.72f, 1f),
            Shader.TileMode.CLAMP
        )
        tuval.drawCircle(cx, cy, r, boya)
        // Koyu disk
        val ic = r - 14 * d
        boya.shader = LinearGradient(
            cx, cy - ic, cx, cy + ic,
            Color.parseColor(if (isPressed) "#0E2647" else "#1A3A68"), Renk.gece,
            Shader.TileMode.CLAMP
        )
        tuval.drawCircle(cx, cy, ic, boya)
        // Altın halkalar
        boya.style = Paint.Style.STROKE
        boya.strokeWidth = 4 * d
        boya.color = Color.WHITE
        boya.shader = SweepGradient(
            cx, cy,
            intArrayOf(Renk.acikAltin, Renk.altin, Color.parseColor("#9C7A26"), Renk.altin, Renk.acikAltin),
            null
        )
        // With d = 3 and r = 306px the disc radius is 264px and this 12px stroke is centred at
        // 258px, hugging the disc edge; null positions spread the five colours evenly, and equal
        // end colours hide the seam.
        tuval.drawCircle(cx, cy, ic - 2 * d, boya)
        boya.shader = null
        boya.strokeWidth = 1 * d
        boya.color = Color.argb(70, 233, 196, 106)
        tuval.drawCircle(cx, cy, ic - 12 * d, boya)
        // Yazılar
        boya.style = Paint.Style.FILL
        boya.textAlign = Paint.Align.CENTER
        boya.color = Color.WHITE
        boya.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        boya.textSize = 38 * d
        boya.letterSpacing = 0.08f
        boya.shader = LinearGradient(cx, cy - 30 * d, cx, cy + 8 * d, Renk.acikAltin, Renk.altin, Shader.TileMode.CLAMP)
        tuval.drawText("TARA", cx, cy + 6 * d, boya)
        boya.shader = null
        boya.letterSpacing = 0.02f
        boya.typeface = Typeface.DEFAULT
        boya.textSize = 13 * d
        boya.color = Renk.murekkep
        tuval.drawText(altYazi, cx, cy + 32 * d, boya)
    }
}
