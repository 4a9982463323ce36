/*
 * Shows a full-screen dialog that pages through SecOge items, with a zoomable image layer, a
 * centered type icon, a top bar for name and details, and a bottom row for previous, select, next
 * and close. goster builds the views and must run first, because git and sec use the lateinit
 * views it assigns. git moves the shared index and refreshes both bars; for images and videos it
 * loads a bitmap through sp.calistir and posts it back to the main thread. sec flips the current
 * item's secili flag and reports that index through degisti.
 */
package org.draberio.antivirus

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Tam ekran önizleme: görsel [ZoomGorsel] içinde, önceki/sonraki, seçim ve kapatma.
 * Seçimi değişen öğenin indeksi [degisti]'ye bildirilir.
 */
class Onizleme(
    private val sp: TemizlikSayfalari,
    private val ogeler: List<SecOge>,
    private var indeks: Int,
    private val degisti: (Int) -> Unit,
) {
    private val a = sp.a
    /**
     * These views are assigned only in goster, so calling git or sec before it throws.
     */
    private lateinit var gorsel: ZoomGorsel
    private lateinit var ikon: ImageView
    private lateinit var ad: TextView
    private lateinit var bilgi: TextView
    private lateinit var daire: SecimDairesi

    fun goster(): Dialog {
        val d = Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val kok = FrameLayout(a).apply { setBackgroundColor(Renk.gece) }
        gorsel = ZoomGorsel(a).apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) }
        ikon = ImageView(a).apply {
            imageTintList = ColorStateList.valueOf(Renk.acikAltin)
            layoutParams = FrameLayout.LayoutParams(a.dp(96), a.dp(96), Gravity.CENTER)
        }
        kok.addView(gorsel); kok.addView(ikon)
        val ust = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xAA081629.toInt())
            setPadding(a.dp(16), a.dp(12), a.dp(16), a.dp(12))
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP)
        }
        ad = a.metin("", 15f, Renk.murekkep, true).apply { maxLines = 2 }
        bilgi = a.metin("", 12.5f, Renk.gri, ustBosluk = 2)
        ust.addView(ad); ust.addView(bilgi)
        kok.addView(ust)
        val alt = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xAA081629.toInt())
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)
        }
        // Local helper that builds one bottom button; each button and the selection circle take an
        // equal weight share of the row, 56 dp high.
        fun simge(res: Int, aciklama: String, tikla: () -> Unit) = ImageView(a).apply {
            setImageResource(res); contentDescription = aciklama
            imageTintList = ColorStateList.valueOf(Renk.murekkep)
            scaleType = ImageView.ScaleType.CENTER
            layoutParams = LinearLayout.LayoutParams(0, a.dp(56), 1f)
            setOnClickListener { tikla() }
        }
        daire = SecimDairesi(a).apply {
            layoutParams = LinearLayout.LayoutParams(0, a.dp(56), 1f)
            setOnClickListener { sec() }
        }
        // git ignores targets outside the list, so Previous on the first item and Next on the last
        // item do nothing.
        alt.addView(simge(R.drawable.ic_geri_ok, "Önceki") { git(indeks - 1) })
        alt.addView(daire)
        alt.addView(simge(R.drawable.ic_ileri_ok, "Sonraki") { git(indeks + 1) })
        alt.addView(simge(R.drawable.ic_kapat, "Kapat") { d.dismiss() })
        kok.addView(alt)
        d.setContentView(kok)
        // Fills the bars for the starting index; if that index is out of range, git returns early
        // and the bars stay blank.
        git(indeks)
        d.show()
        return d
    }

    private fun sec() {
        val o = ogeler[indeks]
        o.secili = !o.secili
        daire.secili = o.secili
        degisti(indeks)
    }

    private fun git(i: Int) {
        if (i !in ogeler.indices) return
        indeks = i
        val o = ogeler[i]
        ad.text = o.ad
        // Example: item 3 of 10 with a size and no date gives "size · 3 / 10"; the empty date part
        // is filtered out so no doubled separator appears.
        bilgi.text = listOf(Boyut.yaz(o.boyut), if (o.tarih > 0) sp.tarihB.format(java.util.Date(o.tarih)) else "",
            "${i + 1} / ${ogeler.size}").filter { it.isNotEmpty() }.joinToString(" · ")
        daire.secili = o.secili
        // The old picture is cleared and the type icon shown first, so a slow or failed load
        // leaves the icon instead of the previous item's image.
        gorsel.setImageDrawable(null)
        ikon.visibility = View.VISIBLE
        ikon.setImageResource(when (o.tur) {
            SecOge.VIDEO -> R.drawable.ic_video
            SecOge.SES -> R.drawable.ic_ses
            SecOge.KLASOR -> R.drawable.ic_klasor
            else -> R.drawable.ic_dosya
        })
        // Only images and videos try a preview; other types keep the icon.
        if (o.tur != SecOge.GORSEL && o.tur != SecOge.VIDEO) return
        val ctx = a.applicationContext
        sp.calistir {
            val bm: Bitmap? = try {
                when {
                    // A content uri is preferred; a plain path is decoded only for images, so a
                    // video with only a path keeps its icon.
                    o.uri != null -> Medya.kucukResim(ctx, o.uri, 1600)
                    o.yol != null && o.tur == SecOge.GORSEL -> BitmapFactory.decodeFile(o.yol)
                    else -> null
                }
            } catch (e: Throwable) { null }
            if (bm != null) a.el.post {
                // The index check drops a bitmap that arrives after the user has moved on; for
                // example, if item 2's load finishes once indeks is 3, it is discarded.
                if (indeks == i) { ikon.visibility = View.GONE; gorsel.setImageBitmap(bm) }
            }
        }
    }
}
