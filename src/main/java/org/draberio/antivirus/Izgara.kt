/*
 * Builds a shared selectable list screen and its helpers: media records and file entries are
 * mapped onto one SecOge model, durations are formatted, and MIME types are guessed from file
 * extensions. izgaraSayfasi makes a header row with a count and size summary, a select-all toggle
 * and a list/grid switch, and hands them to a SecBagdastirici shown in a RecyclerView. The
 * list/grid choice is read from and saved to the "gorunum" preferences under the caller's key, and
 * yerlesim rebuilds the layout manager each time the mode changes. Every selection change goes
 * through secimGuncelle, which refreshes the header text and then calls degisti.
 */
package org.draberio.antivirus

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * Milliseconds are cut to whole seconds, and the hour field appears only when nonzero: 3725000
 * gives "1:02:05", while 65000 gives "1:05".
 */
fun sureYaz(ms: Long): String {
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val ss = s % 60
    return if (h > 0) String.format("%d:%02d:%02d", h, m, ss) else String.format("%d:%02d", m, ss)
}

/** Medya kaydını ortak seçim modeline çevirir. */
fun MedyaOge.sec(): SecOge = SecOge(
    ad = ad, boyut = boyut, gen = gen, yuk = yuk, sure = sure, mime = mime, yol = null, klasor = false,
    uri = uri, tarih = tarih, bilgi = not, al = { secili }, ver = { secili = it }, kaynak = this,
)

/** Fiziksel dosya kalemini ortak seçim modeline çevirir. */
fun Oge.sec(): SecOge = SecOge(
    ad = File(yol).name.ifEmpty { yol }, boyut = boyut, bilgi = aciklama, uri = null, sure = 0, gen = 0, yuk = 0,
    klasor = klasor, yol = yol, mime = if (klasor) "" else mimeTahmin(File(yol).name.ifEmpty { yol }),
    tarih = tarih, al = { secili }, ver = { secili = it }, kaynak = this,
)

/** Dosya uzantısından MIME tahmini üretir; bilinmiyorsa boş döner. */
fun mimeTahmin(ad: String): String {
    // A name with no dot gives an empty extension and so an empty result; "IMG.HEIC" becomes
    // "heic", and the fallback table is used only when the platform map returns null.
    val uz = ad.substringAfterLast('.', "").lowercase()
    if (uz.isEmpty()) return ""
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(uz) ?: when (uz) {
        "apk" -> "application/vnd.android.package-archive"
        "heic", "heif" -> "image/heif"
        else -> ""
    }
}

/** Tek satır → tam genişlik, ızgara açık → sütun sayısı otomatik. */
private fun TemizlikSayfalari.yerlesim(liste: RecyclerView, bag: SecBagdastirici) {
    // The usable width is the screen width minus the list's 24dp padding; in grid mode each column
    // takes about 118dp, with at least 3 columns, so a 411dp screen gets 387/118 = 3 columns and
    // an 800dp screen gets 6.
    val widthDp = a.resources.configuration.screenWidthDp - 24  // liste padding 12+12
    val cols = if (bag.izgara) maxOf(3, widthDp / 118) else 1
    val lm = GridLayoutManager(a, cols)
    lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        // Rows whose entry in satirlar is an Int fill one cell, and any other entry spans the full
        // row.
        override fun getSpanSize(position: Int): Int =
            if (bag.satirlar[position] is Int) 1 else cols
    }
    // The first visible position is read from the old manager before it is replaced, so switching
    // modes keeps the scroll place; with no previous grid manager, or at position 0, no scroll
    // happens.
    val oncekiIlk = (liste.layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition() ?: 0
    liste.layoutManager = lm
    if (oncekiIlk > 0) liste.scrollToPosition(oncekiIlk)
}

/**
 * Ortak liste bileşeni: sayı+toplam göstergesi, "Tümünü seç" ve
 * liste/ızgara görünüm seçici (seçim görünüm-anahtar başına kaydedilir).
 *
 * @param gruplar bağdaştırıcıya iletilen gruplar.
 * @param altCubuk varsa listenin altına ayraç çizgisiyle eklenir.
 * @param degisti seçim durumu değişince çağrılır.
 */
fun TemizlikSayfalari.izgaraSayfasi(
    anahtar: String,
    varsayilanIzgara: Boolean,
    ust: LinearLayout,
    ogeler: List<SecOge>,
    gruplar: List<Pair<Int, String>> = emptyList(),
    altCubuk: View?,
    degisti: () -> Unit,
): View {
    val prefs = a.getSharedPreferences("gorunum", Context.MODE_PRIVATE)
    val izgara = prefs.getBoolean(anahtar, varsayilanIzgara)

    // Üst satırın çevresindeki boşluk.
    ust.setPadding(a.dp(4), a.dp(8), a.dp(4), 0)

    // Sonuç göstergesi (gri+küçük) + "Tümünü seç" (altın).
    val sonuc = a.metin("", 12.5f, Renk.gri).also { it.maxLines = 2 }
    val tumSec = a.metin("Tümünü seç", 13f, Renk.acikAltin, true)
        .also { it.setPadding(a.dp(8), a.dp(8), a.dp(10), a.dp(8)) }
    tumSec.isClickable = true; tumSec.isFocusable = true
    tumSec.setBackgroundResource(android.R.drawable.list_selector_background)
    tumSec.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { rightMargin = a.dp(6) }

    // These are lateinit because the selector callback below captures them before the adapter and
    // list are created.
    lateinit var bag: SecBagdastirici
    lateinit var liste: RecyclerView

    // Görünüm seçici: liste/ızgara geçişi kaydedilir ve yerleşim yenilenir.
    val gorSecici = GorunumSecici(a, izgara) { yeni ->
        prefs.edit().putBoolean(anahtar, yeni).apply()
        bag.izgara = yeni
        yerlesim(liste, bag)
        bag.notifyDataSetChanged()
    }
    // Tek satır: sonuç + tümünü seç + görünüm seçici.
    val satir = satir().apply {
        setPadding(a.dp(4), a.dp(12), 0, a.dp(8))
        addView(esnek(sonuc, 0, 8))
        addView(tumSec)
        addView(gorSecici)
    }

    // Sizes are summed only when something is selected; the label changes to "Seçimi kaldır" only
    // when every item is selected, and the button is hidden for an empty list.
    fun ustYaz() {
        val sec = ogeler.count { it.secili }
        val top = if (sec > 0) " · ${Boyut.yaz(ogeler.filter { it.secili }.sumOf { it.boyut })}" else ""
        sonuc.text = "${ogeler.size} öğe · $sec seçili$top"
        tumSec.text = if (ogeler.isNotEmpty() && sec == ogeler.size) "Seçimi kaldır" else "Tümünü seç"
        tumSec.visibility = if (ogeler.isEmpty()) View.GONE else View.VISIBLE
    }
    // Seçim değişince üst satırı yenile ve çağırana bildir.
    fun secimGuncelle() { ustYaz(); degisti() }

    // Both header rows go to the adapter, so they scroll with the items.
    bag = SecBagdastirici(this, ogeler, listOf(ust, satir),
        gruplar, izgara, ::secimGuncelle
    )
    bag.setHasStableIds(false)
    tumSec.setOnClickListener {
        // If everything is already selected this clears all items, otherwise it selects all; with
        // an empty list, hepsi is false and the loop does nothing.
        val hepsi = ogeler.isNotEmpty() && ogeler.all { it.secili }
        // The "sec" payload covers every row, including the headers, so the adapter can update
        // only selection state instead of rebinding whole rows.
        ogeler.forEach { it.secili = !hepsi }; bag.notifyItemRangeChanged(0, bag.itemCount, "sec"); secimGuncelle()
    }

    liste = RecyclerView(a).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f   // kalan yüksekliği doldurur
        )
        setPadding(a.dp(12), 0, a.dp(12), a.dp(12)); clipToPadding = false
        setItemViewCacheSize(24); itemAnimator = null
        adapter = bag
    }
    // The layout manager is set after the adapter, and ustYaz fills the header once before any
    // selection happens.
    yerlesim(liste, bag)
    ustYaz()

    return a.dikey().apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(liste)
        altCubuk?.let {
            // En alt: ince ayraç çizgisi + alt çubuk.
            addView(a.dikey().apply {
                setPadding(a.dp(16), 0, a.dp(16), a.dp(10))
                setBackgroundColor(Renk.lacivert)
                (it.layoutParams as? LinearLayout.LayoutParams)?.topMargin = a.dp(8)
                addView(View(a).apply { setBackgroundColor(Renk.cizgi); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1) })
                addView(it)
            })
        }
    }
}
