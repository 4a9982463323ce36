/*
 * A pill-shaped two-button toggle for choosing between list and grid display. The constructor flag
 * sets the starting choice. Each icon's click handler updates izgara, repaints both icons through
 * boya, and then reports the new value through degis. boya highlights whichever icon matches
 * izgara.
 */
package org.draberio.antivirus

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

class GorunumSecici(ctx: Context, izgara: Boolean, private val degis: (Boolean) -> Unit) : LinearLayout(ctx) {
    /**
     * Readable from outside, but only changed by the icon click handlers.
     */
    var izgara: Boolean = izgara; private set
    private val liste: ImageView
    private val kare: ImageView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val edge = dp(ctx, 3)
        setPadding(edge, edge, edge, edge)
        background = GradientDrawable().apply {
            // A 999dp radius is larger than half of this view's height, so the ends round fully
            // into pill caps.
            cornerRadius = dp(ctx, 999).toFloat()
            setColor(Renk.kartZemin)
            setStroke(dp(ctx, 1), Renk.cizgi)
        }
        liste = createIcon(ctx, R.drawable.ic_liste, "Liste görünümü", false)
        kare = createIcon(ctx, R.drawable.ic_izgara, "Izgara görünümü", true)
        addView(liste)
        addView(kare)
        // Paints the initial selection, so the starting choice is highlighted before any click.
        boya()
    }

    private fun createIcon(context: Context, iconRes: Int, description: String, grid: Boolean): ImageView {
        val view = ImageView(context)
        view.setImageResource(iconRes)
        view.contentDescription = description
        view.scaleType = ImageView.ScaleType.CENTER
        view.layoutParams = LayoutParams(dp(context, 46), dp(context, 34))
        view.isClickable = true
        view.isFocusable = true
        view.setOnClickListener {
            // Clicking the already active icon does nothing, so degis fires only when the choice
            // actually changes.
            if (izgara != grid) {
                izgara = grid
                boya()
                degis(grid)
            }
        }
        return view
    }

    private fun boya() {
        // Pairs each icon with its active state: liste when izgara is false, kare when it is true,
        // so exactly one icon is highlighted.
        listOf(liste to !izgara, kare to izgara).forEach { (v, aktif) ->
            v.background = if (aktif) GradientDrawable().apply {
                cornerRadius = dp(context, 999).toFloat()
                setColor(Renk.altin)
            } else null
            // Active icons get the dark tint on the gold fill; inactive ones get the light tint on
            // no background.
            v.imageTintList = ColorStateList.valueOf(if (aktif) Renk.lacivert else Renk.acikAltin)
            v.isSelected = aktif
        }
    }
}
