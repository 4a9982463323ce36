/*
 * Displays a scrollable list or grid of selectable SecOge items, preceded by fixed header views
 * and broken up by group title rows. The constructor flattens headers, titles and item indices
 * into satirlar, and the view type of each row comes from the element's type and the current
 * izgara flag. Item views are built in code and filled during binding, with thumbnails loaded
 * asynchronously through Kucuk. A selection toggle flips the item's secili flag, repaints only
 * that row through the "sec" payload and then calls degisti. Previews opened through Onizleme
 * refresh the affected row when they return.
 */
package org.draberio.antivirus

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Date

/**
 * gruplar pairs an item index with the title shown just before that item, and degisti is called
 * after every selection change made here or in the preview.
 */
class SecBagdastirici(
    private val sp: TemizlikSayfalari,
    val ogeler: List<SecOge>,
    private val ustler: List<View>,
    gruplar: List<Pair<Int, String>>,
    var izgara: Boolean,
    private val degisti: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Serves as the Context for every view built here and supplies the dp, metin and dikey
     * helpers.
     */
    private val activity = sp.a

    /** Üst görünümler View, başlıklar String, öğeler Int (indeks) olarak karışık liste. */
    val satirlar: List<Any> = buildList {
        // Header views come first, so they occupy positions 0 to ustler.size - 1.
        addAll(ustler)
        // If an index appears twice, the later title wins. For example, gruplar [(0,"A"),(2,"B")]
        // with three items and no headers gives ["A",0,1,"B",2].
        val basliklar = gruplar.toMap()
        for (i in ogeler.indices) {
            // A title whose index falls outside ogeler.indices is never added.
            basliklar[i]?.let { add(it) }
            add(i)
        }
    }
    /**
     * This is -1 when ogeler is empty, which lets satirOf skip the search.
     */
    private val ilkOge = satirlar.indexOfFirst { it is Int }

    /**
     * satirlar is built once and never changes, so each position names the same row for the
     * adapter's whole life.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getItemViewType(position: Int): Int {
        val o = satirlar[position]
        return when {
            // Each header view gets its own type, for example 101 for the second one, so
            // onCreateViewHolder can look up that exact view.
            o is View -> 100 + ustler.indexOf(o)
            o is String -> 1
            // izgara is read on every call, so item rows switch between grid (2) and list (3) only
            // when they are rebound after the flag changes.
            izgara -> 2
            else -> 3
        }
    }
    override fun getItemCount() = satirlar.size

    // Üst görünümler ve grup başlıkları için kutu
    class Sabit(view: View) : RecyclerView.ViewHolder(view)

    inner class Kutu(
        v: View, val resim: ImageView, val ikon: ImageView, val uz: TextView,
        val sureK: LinearLayout, val sureY: TextView,
        val daire: SecimDairesi, val ad: TextView, val alt: TextView,
        val boy: TextView?,  // liste görünümünde öğe boyutu (ızgarada null)
        val kare: KareCerceve        // seçimde altın çerçeve/ton (foreground)
    ) : RecyclerView.ViewHolder(v)

    /** Öğe indeksinin satır konumunu döndürür; bulunamazsa -1. */
    fun satirOf(indeks: Int): Int = if (ilkOge < 0) -1 else satirlar.indexOf(indeks)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType >= 100) {
            // The header view is reused, not copied, so it is detached from any earlier parent
            // first. A view cannot be added while it still has a parent.
            val v = ustler[viewType - 100]
            (v.parent as? ViewGroup)?.removeView(v)
            v.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            return Sabit(v)
        }
        if (viewType == 1) {
            // The title text starts empty and is filled in onBindViewHolder.
            return Sabit(activity.metin("", 12.5f, Renk.acikAltin, false, 14, 6).apply {
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                letterSpacing = 0.04f; setPadding(activity.dp(4), activity.dp(14), activity.dp(4), activity.dp(6))
            })
        }
        /**
         * Any type below 100 other than 1 and 2 falls through to the list row.
         */
        return if (viewType == 2) izgaraKutusu() else listeSatiri()
    }

    private fun degistir(k: Kutu) {
        val n = k.adapterPosition
        if (n < 0) return   // silme/yenileme sırasında bayat kutudan tıklamayı yok say
        // Header and title rows hold no item and are ignored.
        val i = satirlar[n] as? Int ?: return
        val o = ogeler[i]
        o.secili = !o.secili
        // The "sec" payload sends the rebind to the payload overload, which repaints only the
        // selection and does not reload the thumbnail.
        notifyItemChanged(n, "sec")
        degisti()
    }

    /** Izgara kutusu: kare görsel, altında ad ve boyut; sağ-üst köşede seçim dairesi. */
    private fun izgaraKutusu(): RecyclerView.ViewHolder {
        val kok = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(6)); layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        // kareParcalar returns its views in a fixed order (frame, image, icon, extension, duration
        // chip, duration text), and the casts below depend on that order.
        val p = kareParcalar(false)
        val kare = p[0] as KareCerceve
        val daire = SecimDairesi(activity).apply {
            // The 40dp circle sits in the frame's top-end corner, over the image.
            layoutParams = FrameLayout.LayoutParams(activity.dp(40), activity.dp(40), Gravity.TOP or Gravity.END)
            isClickable = true; isFocusable = true
        }
        // Added after kareParcalar's children, so the circle is drawn above the image and the
        // duration chip.
        kare.addView(daire)
        kok.addView(kare)
        val ad = activity.metin("", 11.5f, Renk.murekkep, false, 4, 0).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE
        }
        // Boyut bilgisi adın altında.
        val alt = activity.metin("", 11f, Renk.acikAltin, false, 0, 0).apply { maxLines = 1 }
        kok.addView(ad); kok.addView(alt)
        // boy is null here, and onBindViewHolder treats that as the sign of a grid cell.
        return Kutu(kok, p[1] as ImageView, p[2] as ImageView, p[3] as TextView,
            p[4] as LinearLayout, p[5] as TextView, daire, ad, alt, null, kare)
    }

    /** Görsel kart parçaları: çerçeve + görsel + tür ikonu + uzantı + süre etiketi. */
    private fun kareParcalar(kucuk: Boolean): Array<View> {
        // clipToOutline together with the rounded background clips the image to 10dp corners.
        val kare = KareCerceve(activity).apply {
            background = GradientDrawable().apply { cornerRadius = activity.dp(10).toFloat(); setColor(Renk.kartUst) }
            clipToOutline = true
        }
        val resim = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        // This plate holds the type icon and the extension, and it is hidden once a thumbnail is
        // shown.
        val plak = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        val ikon = ImageView(activity).apply {
            imageTintList = ColorStateList.valueOf(Renk.acikAltin)
            layoutParams = LinearLayout.LayoutParams(activity.dp(if (kucuk) 26 else 38), activity.dp(if (kucuk) 26 else 38))
        }
        val uz = TextView(activity).apply {
            textSize = if (kucuk) 9f else 11f; setTextColor(Renk.murekkep)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); gravity = Gravity.CENTER
        }
        plak.addView(ikon); plak.addView(uz)
        val sureK = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // A 999dp radius is larger than the chip, so its ends become fully round. Alpha 170
            // out of 255 makes the background semi-transparent.
            background = GradientDrawable().apply { cornerRadius = activity.dp(999).toFloat(); setColor(Color.argb(170, 8, 22, 41)) }
            setPadding(activity.dp(5), activity.dp(2), activity.dp(7), activity.dp(2))
            // The chip sits in the bottom-start corner with a 5dp margin.
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.START or Gravity.BOTTOM)
                .apply { setMargins(activity.dp(5), 0, 0, activity.dp(5)) }
        }
        sureK.addView(ImageView(activity).apply {
            setImageResource(R.drawable.ic_oynat); imageTintList = ColorStateList.valueOf(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(activity.dp(13), activity.dp(13))
        })
        val sureY = TextView(activity).apply { textSize = 10.5f; setTextColor(Color.WHITE); setPadding(activity.dp(3), 0, 0, 0) }
        sureK.addView(sureY)
        kare.addView(resim); kare.addView(plak); kare.addView(sureK)
        // The array order must match the casts in izgaraKutusu and listeSatiri.
        return arrayOf<View>(kare, resim, ikon, uz, sureK, sureY)
    }

    private fun listeSatiri(): RecyclerView.ViewHolder {
        val kok = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(activity.dp(4), activity.dp(6), 0, activity.dp(6)); layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        val p = kareParcalar(true)
        val kare = p[0] as KareCerceve
        // This overrides the default size, so the list thumbnail is a fixed 58dp square.
        kare.layoutParams = LinearLayout.LayoutParams(activity.dp(58), activity.dp(58))
        (p[4] as LinearLayout).apply { setPadding(activity.dp(3), activity.dp(1), activity.dp(5), activity.dp(1)); (layoutParams as FrameLayout.LayoutParams).setMargins(activity.dp(3), 0, 0, activity.dp(3)) }
        (p[5] as TextView).textSize = 9.5f
        kok.addView(kare)
        val metin = activity.dikey().apply {
            // Zero width with weight 1 lets the text column take whatever space the thumbnail,
            // size and circle leave.
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = activity.dp(12); rightMargin = activity.dp(6) }
        }
        val ad = activity.metin("", 13.5f, Renk.murekkep, false, 0, 0).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE
        }
        val alt = activity.metin("", 11.5f, Renk.gri, false, 2, 0).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }
        metin.addView(ad); metin.addView(alt)
        kok.addView(metin)
        // Boyut en sağda, seçim dairesinin yanında.
        val boy = TextView(activity).apply { textSize = 12.5f; setTextColor(Renk.acikAltin) }
        kok.addView(boy)
        val daire = SecimDairesi(activity).apply {
            // In the list, the circle is 44dp and sits at the row's far end.
            layoutParams = LinearLayout.LayoutParams(activity.dp(44), activity.dp(44))
            isClickable = true; isFocusable = true
        }
        kok.addView(daire)
        return Kutu(kok, p[1] as ImageView, p[2] as ImageView, p[3] as TextView,
            p[4] as LinearLayout, p[5] as TextView, daire, ad, alt, boy, kare)
    }

    /** Videolarda süre çipini gösterir, diğer türlerde gizler. */
    private fun sureYaz(k: Kutu, oge: SecOge) {
        if (oge.tur == SecOge.VIDEO) {
            k.sureK.visibility = View.VISIBLE
            // The call is fully qualified so it reaches the package-level formatter and not this
            // member of the same name.
            k.sureY.text = if (oge.sure > 0) org.draberio.antivirus.sureYaz(oge.sure) else ""
            // With no known duration, the text is hidden but the chip with the play icon stays
            // visible.
            k.sureY.visibility = if (oge.sure > 0) View.VISIBLE else View.GONE
        } else {
            k.sureK.visibility = View.GONE
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val o = satirlar[position]
        // Title rows only need their text. Header views return below without binding.
        if (o is String) { (holder.itemView as TextView).text = o; return }
        val k = holder as? Kutu ?: return
        val i = o as? Int ?: return
        val oge = ogeler[i]
        k.ad.text = oge.ad
        // A date of zero or less leaves the date part empty.
        val tarih = if (oge.tarih > 0) sp.tarihB.format(Date(oge.tarih)) else ""
        // Liste: boyut sağda; alt satırda bilgi · tarih · çözünürlük.
        // Izgara: yalnız boyut.
        if (k.boy != null) {
            // An empty folder shows "boş" instead of a formatted zero size.
            k.boy.text = if (oge.klasor && oge.boyut == 0L) "boş" else Boyut.yaz(oge.boyut)
            // Empty parts are dropped, so there are no doubled separators. For example, bilgi
            // "JPEG", no date and 1920×1080 gives "JPEG · 1920×1080".
            k.alt.text = listOf(oge.bilgi, tarih, if (oge.gen > 0) "${oge.gen}×${oge.yuk}" else "")
                .filter { it.isNotEmpty() }.joinToString(" · ")
        } else {
            k.alt.text = if (oge.klasor && oge.boyut == 0L) "boş klasör" else Boyut.yaz(oge.boyut)
        }
        // Items outside the named types get the app icon when the name ends in .apk (any case),
        // and the generic file icon otherwise.
        k.ikon.setImageResource(when (oge.tur) {
            SecOge.GORSEL -> R.drawable.ic_medya
            SecOge.VIDEO -> R.drawable.ic_video
            SecOge.SES -> R.drawable.ic_ses
            SecOge.KLASOR -> R.drawable.ic_klasor
            else -> if (oge.ad.endsWith(".apk", true)) R.drawable.ic_uygulamalar else R.drawable.ic_dosya
        })
        // Diğer dosyalarda uzantı rozeti
        k.uz.text = if (oge.tur == SecOge.DIGER) oge.uzanti else ""
        // Varsayılan: ikon görünür; küçük resim gelince gizlenir.
        k.ikon.visibility = View.VISIBLE; k.uz.visibility = View.VISIBLE
        // Icon visibility is reset just above because a recycled holder may still have it hidden
        // from the previous item. The duration is set now and again when the thumbnail callback
        // runs.
        sureYaz(k, oge)
        // A null bitmap in the callback leaves the icon and extension visible.
        Kucuk.yukle(activity, oge, k.resim) { b ->
            if (b != null) { k.ikon.visibility = View.INVISIBLE; k.uz.visibility = View.INVISIBLE }
            sureYaz(k, oge)
        }
        // Küçük resim bellekteyse ikon gizlenir.
        if (Kucuk.bellekte(oge) != null) { k.ikon.visibility = View.INVISIBLE; k.uz.visibility = View.INVISIBLE }
        // TalkBack: dosyayı adlandır, önizlemeyi ve seçme eylemini söyle.
        val tur = when (oge.tur) { SecOge.VIDEO -> "video"; SecOge.SES -> "ses"
            SecOge.GORSEL -> "fotoğraf"; SecOge.KLASOR -> "klasör"; else -> "dosya" }
        // The size is always formatted here, even for an empty folder.
        holder.itemView.contentDescription =
            "${oge.ad}, $tur, ${Boyut.yaz(oge.boyut)}. Önizlemek için dokunun, seçmek için basılı tutun."
        // Dokunma önizlemeyi açar; uzun basma ya da daireye dokunma seçimi değiştirir.
        holder.itemView.setOnClickListener {
            // The position is read at click time rather than captured at bind time, and -1 (row
            // being removed or refreshed) is ignored.
            val n = k.adapterPosition
            if (n >= 0) (satirlar[n] as? Int)?.let { onizle(it) }
        }
        // Returning true consumes the long press, so the click listener does not also run.
        holder.itemView.setOnLongClickListener { it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); degistir(k); true }
        k.daire.setOnClickListener { degistir(k) }
        // Selection is painted last, after all content is set.
        secimBoya(k, oge)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any non-empty payload repaints only the selection. Payloads are sent only for item rows,
        // so the Int cast holds.
        if (payloads.isNotEmpty() && holder is Kutu) secimBoya(holder, ogeler[satirlar[position] as Int])
        else onBindViewHolder(holder, position)
    }

    /** Seçim vurgusu karenin üzerinde: foreground çerçeve ve ton */
    private fun secimBoya(k: Kutu, o: SecOge) {
        // The 10dp corner radius matches the frame, so the overlay follows its rounded corners.
        // Deselecting sets the foreground to null, which removes both the stroke and the fill.
        k.daire.secili = o.secili
        k.kare.foreground = if (o.secili) GradientDrawable().apply {
            cornerRadius = activity.dp(10).toFloat()
            setStroke(activity.dp(3), Renk.altin); setColor(0x2ED4A537)
        } else null
    }

    /** Öğeyi önizlemede açar; dönüşte ilgili satırın seçimini yeniler. */
    fun onizle(indeks: Int) {
        // The callback receives the item index. Its row is repainted only if found, but degisti is
        // called in every case.
        Onizleme(sp, ogeler, indeks) {
            satirOf(it).let { n -> if (n >= 0) notifyItemChanged(n, "sec") }; degisti()
        }.goster()
    }

}
