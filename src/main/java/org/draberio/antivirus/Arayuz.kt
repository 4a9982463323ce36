/*
 * Extension functions on Context that build styled Android views in code, with every size given in
 * dp and turned into pixels through dp. Each builder returns a view that already carries
 * LinearLayout.LayoutParams, so the results are meant to be added to LinearLayout parents or to
 * each other. Containers such as kart, dugmeSirasi and ortala take views that were built
 * beforehand. No state is shared between calls.
 */
package org.draberio.antivirus

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.ChipGroup

// --- arayüz yardımcıları ---

fun Context.dp(v: Number): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics
).toInt()

/**
 * The Int form truncates through Context.dp, so at a density of 2.625 a value of 1 gives 2 pixels;
 * the Float form below keeps the fraction, 2.625.
 */
fun dp(ctx: Context, v: Int): Int = ctx.dp(v)
fun dp(ctx: Context, v: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics)

/**
 * Padding is given in dp and applied equally to all four sides; the default of 0 leaves the layout
 * unpadded.
 */
fun Context.dikey(padding: Int = 0) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

/**
 * The size is passed to the TextView textSize setter, which reads it as sp. ustBosluk and
 * bottomMargin are dp values for the top and bottom margins.
 */
fun Context.metin(
    s: CharSequence, size: Float = 15f, color: Int = Renk.murekkep, bold: Boolean = false,
    ustBosluk: Int = 0, bottomMargin: Int = 0
) = TextView(this).apply {
    text = s
    textSize = size
    setTextColor(color)
    // Bold is done by switching to the medium sans-serif family instead of applying a bold style.
    if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    setLineSpacing(0f, 1.12f)
    layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
        this.topMargin = dp(ustBosluk)
        this.bottomMargin = dp(bottomMargin)
    }
}

/** Küçük renkli rozet. */
fun Context.rozet(s: String, color: Int) = TextView(this).apply {
    text = s
    setTextColor(color)
    textSize = 12f
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    background = GradientDrawable().apply {
        cornerRadius = dp(20).toFloat()
        // Alpha 46 out of 255, roughly 18 percent, makes the pill background a faint tint of the
        // same colour as the text.
        setColor(Color.argb(46, Color.red(color), Color.green(color), Color.blue(color)))
    }
    setPadding(dp(10), dp(3), dp(10), dp(3))
    layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

/**
 * gold and danger use the default filled style; otherwise the outlined style attribute is used.
 * When both flags are true, the danger tint and white text are set after the gold ones and replace
 * them.
 */
fun Context.dugme(s: String, gold: Boolean = false, danger: Boolean = false, tikla: (View) -> Unit) =
    (if (gold || danger) MaterialButton(this, null)
     // düz düğmeler için stil özniteliği
     else MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle)).apply {
        text = s
        isAllCaps = false
        textSize = 14f
        cornerRadius = dp(10)
        minHeight = dp(44)
        // Removing the default vertical insets makes the 44dp minHeight the visible height of the
        // button.
        insetTop = 0
        insetBottom = 0
        setPadding(dp(16), dp(8), dp(16), dp(8))
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        if (gold) {
            backgroundTintList = ColorStateList.valueOf(Renk.altin)
            setTextColor(Renk.lacivert)
        }
        if (danger) {
            backgroundTintList = ColorStateList.valueOf(Renk.koyuKirmizi)
            setTextColor(Color.WHITE)
        }
        if (!gold && !danger) {
            setTextColor(Renk.acikAltin)
            strokeColor = ColorStateList.valueOf(Renk.altin)
            strokeWidth = dp(1)
            rippleColor = ColorStateList.valueOf(Color.argb(40, 212, 165, 55))
        }
        // The callback receives the clicked view itself.
        setOnClickListener { tikla(it) }
    }

/** Birden fazla düğmeyi ada sığdırır: sığmayan satıra kayar. */
fun Context.dugmeSirasi(vararg d: View, ustBosluk: Int = 12): ChipGroup =
    ChipGroup(this).apply {
        chipSpacingHorizontal = dp(8)
        chipSpacingVertical = dp(8)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { this.topMargin = dp(ustBosluk) }
        for (v in d) addView(v)
    }

/** İçerikli kart; isteğe bağlı renkli şeritli. */
fun Context.kart(icerik: View, topMargin: Int = 12, accentColor: Int? = null): MaterialCardView =
    MaterialCardView(this).apply {
        radius = dp(16).toFloat()
        cardElevation = dp(3).toFloat()
        strokeWidth = dp(1)
        strokeColor = Renk.cizgi
        setCardBackgroundColor(Renk.kartZemin)
        // The shadow colour setters exist only from API 28 (P) onward, so older devices keep the
        // default shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            outlineAmbientShadowColor = Color.BLACK
            outlineSpotShadowColor = Color.BLACK
        }
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { this.topMargin = dp(topMargin) }
        // With an accent colour, the content sits in a horizontal row behind a 5dp strip of that
        // colour. Its width is 0 with weight 1, so it fills the rest of the card. This replaces
        // any layout params icerik already had. Without a colour, icerik keeps its own params.
        if (accentColor != null) {
            val satir = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(View(context).apply {
                    setBackgroundColor(accentColor)
                    layoutParams = LinearLayout.LayoutParams(dp(5),
                        ViewGroup.LayoutParams.MATCH_PARENT)
                })
                icerik.layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                addView(icerik)
            }
            addView(satir)
        } else addView(icerik)
    }

/**
 * Wraps a single view in a full-width row that centres it horizontally, with the top margin given
 * in dp.
 */
fun Context.ortala(v: View, topMargin: Int = 0) = LinearLayout(this).apply {
    gravity = Gravity.CENTER_HORIZONTAL
    layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { this.topMargin = dp(topMargin) }
    addView(v)
}
