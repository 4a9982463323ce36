/*
 * An ImageView that fits a bitmap to its bounds and lets the user pinch-zoom between 1× and 5×,
 * double-tap to toggle zoom, and pan while zoomed. taban holds the fitted matrix, matris holds the
 * current one, and olcek tracks the zoom relative to the fitted matrix. Each gesture edits matris
 * and then calls sinirla, which keeps the image centred or edge-aligned before it is applied. Size
 * changes and new bitmaps refit the image and reset the zoom.
 */
package org.draberio.antivirus

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/** Yakınlaştırılabilir ve kaydırılabilir resim görünümü. */
@SuppressLint("ViewConstructor")
class ZoomGorsel(context: Context) : ImageView(context) {
    private val matris = Matrix(); private val taban = Matrix(); private var olcek = 1f
    /**
     * A reused buffer for reading and writing matris's nine values in sinirla.
     */
    private val dizi = FloatArray(9)
    private val scaleDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetector

    init {
        scaleType = ScaleType.MATRIX
        scaleDetector = ScaleGestureDetector(context,
                object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(d: ScaleGestureDetector): Boolean {
                // The zoom is clamped to 1–5, and only the remaining ratio is applied: at 4× with
                // a factor of 1.5, hedef is 5 and oran is 1.25.
                val hedef = (olcek * d.scaleFactor).coerceIn(1f, 5f)
                val oran = hedef / olcek; olcek = hedef
                matris.postScale(oran, oran, d.focusX, d.focusY)
                sinirla(); return true
            }
        })
        gestureDetector = GestureDetector(context,
                object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // When zoomed past 1.05 this returns to the fitted matrix; otherwise it zooms 2.5×
                // around the tap point.
                if (olcek > 1.05f) { matris.set(taban); olcek = 1f }
                else { matris.postScale(2.5f, 2.5f, e.x, e.y); olcek = 2.5f }
                sinirla(); return true
            }
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                // At fitted size there is nothing to pan, so the scroll is left unhandled.
                if (olcek <= 1.01f) return false
                matris.postTranslate(-dx, -dy); sinirla(); return true
            }
            // Single taps go through performClick, so click listeners and accessibility still
            // work.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean { performClick(); return true }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event, so pinching and tapping or panning can be recognised
        // from the same stream.
        scaleDetector.onTouchEvent(event); gestureDetector.onTouchEvent(event)
        // Yakınlaşıkken üst kaydırıcının (ScrollView) dokunmayı çalmasını engelle.
        parent?.requestDisallowInterceptTouchEvent(olcek > 1.01f || event.pointerCount > 1)
        // Always returns true so the view keeps receiving the rest of each gesture.
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh); sigdir()
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // Boyutlar henüz hazır olmayabilir; sığdırmayı sonraki döngüye bırak.
        post { sigdir() }
    }

    /**
     * Example: a 2000×2000 image in a 1000×500 view gives olc 0.25, a 500×500 image, and a
     * translation of (250, 0).
     */
    private fun sigdir() {
        val d = drawable ?: return; val w = width; val h = height
        // Returns early while the view has no size yet; onSizeChanged calls this again later.
        if (w == 0) return
        val olc = minOf(w / d.intrinsicWidth.toFloat(), h / d.intrinsicHeight.toFloat())
        taban.reset()
        taban.postScale(olc, olc)
        taban.postTranslate((w - d.intrinsicWidth * olc) / 2f, (h - d.intrinsicHeight * olc) / 2f)
        matris.set(taban); olcek = 1f
        imageMatrix = matris
    }

    private fun sinirla() {
        val d = drawable ?: return
        matris.getValues(dizi)
        val olc = dizi[Matrix.MSCALE_X]
        val gw = d.intrinsicWidth * olc; val gh = d.intrinsicHeight * olc
        var dx = dizi[Matrix.MTRANS_X]; var dy = dizi[Matrix.MTRANS_Y]
        // A dimension smaller than the view is centred; a larger one is clamped so no gap appears,
        // for example width 1000 and gw 1500 keep dx within −500…0.
        dx = if (gw <= width) (width - gw) / 2f else dx.coerceIn(width - gw, 0f)
        dy = if (gh <= height) (height - gh) / 2f else dy.coerceIn(height - gh, 0f)
        dizi[Matrix.MTRANS_X] = dx; dizi[Matrix.MTRANS_Y] = dy
        matris.setValues(dizi); imageMatrix = matris
    }

    /** Görsel yakınlaştırılmış mı. */
    val yakin get() = olcek > 1.01f

    /**
     * Unlike sigdir, this does not recompute the fit; it reuses the last taban.
     */
    fun sifirla() {
        matris.set(taban); olcek = 1f
        imageMatrix = matris
    }
}
