/*
 * Holds the cached lists, background progress and shared view builders that the cleanup pages draw
 * with through the activity held in a. Cached lists start null, are filled by the pages, and are
 * all cleared by onbellekSifirla so the next draw loads them again. Work started with calistir
 * runs on a new plain thread, so the fields that can be written there while a page reads them are
 * volatile. The view helpers build rows, cards, dividers and buttons from the activity's builders
 * and pass every tap to DevamCalistirici with the tapped view.
 */
package org.draberio.antivirus

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Sayfalarda önbelleğe alınmış listeleri ve özetleri sıfırlar.
internal fun TemizlikSayfalari.onbellekSifirla() {
    // Only cached lists and summaries are nulled; selections such as medyaTur, optEn, fotoBolum,
    // uygFiltre and the volatile progress fields keep their values.
    uygListe = null; depoUyg = null; depoOzet = null
    uykuListe = null
    ipuclari = null
    medyaListe = null
    optListe = null
}

/**
 * Temizlik sayfalarının durumu ve ortak görünüm yardımcıları. Sayfaların kendisi Ts*.kt
 * dosyalarındaki uzantı işlevleridir; hepsi [a] üzerinden çizilir.
 */
class TemizlikSayfalari(val a: AnaEtkinlik) {
    /**
     * Null means not loaded yet; onbellekSifirla puts each of these lists back to null.
     */
    var uygListe: List<UygBilgi>? = null
    var uykuListe: List<UygBilgi>? = null
    var ipuclari: List<Ipucu>? = null
    var depoOzet: Map<MedyaTur, Medya.Ozet>? = null
    /** Uygulama sayısı ve toplam boyutu (ölçülemediyse -1). */
    var depoUyg: Pair<Int, Long>? = null
    var medyaTur = MedyaTur.Foto
    var medyaListe: List<MedyaOge>? = null
    var optListe: List<MedyaOge>? = null
    var optEn = 2560
    /**
     * Volatile makes writes from another thread, such as one started by calistir, visible to
     * UI-thread readers without locking.
     */
    @Volatile var optSuruyor = false
    /**
     * Progress is an immutable Pair starting at 0 to 0, so it is published by assigning a new pair
     * and a reader never sees one half updated.
     */
    @Volatile var optIlerleme = 0 to 0
    @Volatile var optSonuc: List<Medya.OptSonuc>? = null
    @Volatile var analiz: Medya.FotoAnaliz? = null
    @Volatile var analizSuruyor = false
    @Volatile var analizIlerleme = 0 to 0
    var fotoBolum = 0
    var uygFiltre = "yuklu"
    var uygSira = "boyut"
    var uygGoster = 60
    /** Temizlik sonucunda ayrıntısı açılan kategori. */
    var kategori: Kategori? = null

    /**
     * Turkish-locale day, short month and year; gecen uses it only for times 30 days or older.
     */
    val tarihB = SimpleDateFormat("d MMM yyyy", Locale("tr"))
    val renkGereksiz = Renk.altin
    val renkOnbellek = Renk.acikAltin
    val renkIncele = Color.parseColor("#5DA9E9")
    val renkDiger = Renk.gri

    /** İpuçları sayfasının bir önerisi; [eylem] varsa [sayfa]'dan önce gelir. */
    class Ipucu(val ikon: Int, val baslik: String, val metin: String, val deger: String,
                val sayfa: String? = null, val eylem: (() -> Unit)? = null)

    /**
     * Sizes in bytes from StatFs; depo returns Depo(0, 0) on failure, so toplam can be zero.
     */
    class Depo(val toplam: Long, val bos: Long)

    /** Paylaşılan depolamanın toplam ve boş alanı. */
    fun depo(): Depo = try {
        /**
         * Any exception, for example StatFs rejecting the path, gives Depo(0, 0) instead of
         * propagating.
         */
        val s = StatFs(Environment.getExternalStorageDirectory().absolutePath)
        Depo(s.totalBytes, s.availableBytes)
    } catch (e: Exception) { Depo(0, 0) }

    /**
     * Each call starts a new unpooled thread; the task has to post view changes back to the UI
     * thread itself.
     */
    fun calistir(gorev: () -> Unit) { Thread(gorev).start() }

    fun duyur(mesaj: String) { Toast.makeText(a, mesaj, Toast.LENGTH_LONG).show() }

    /**
     * Elapsed time is truncated per unit: 5,400,000 ms ago gives 5400000 / 3600000 = 1, so "1 sa
     * önce". A future timestamp makes fark negative and gives "az önce".
     */
    fun gecen(zaman: Long): String {
        val fark = System.currentTimeMillis() - zaman
        return when {
            fark < 60_000L -> "az önce"
            fark < 3_600_000L -> "${fark / 60_000L} dk önce"
            fark < 86_400_000L -> "${fark / 3_600_000L} sa önce"
            // 30 * 86_400_000L is computed as Long because the right operand is Long, so
            // 2,592,000,000 does not overflow Int.
            fark < 30 * 86_400_000L -> "${fark / 86_400_000L} gün önce"
            else -> tarihB.format(Date(zaman))
        }
    }

    /**
     * Horizontal, vertically centered, full-width row; ikonlu and aciklamaSatiri build on it.
     */
    fun satir() = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }

    /** Görünümü satırda kalan genişliğe yayar; kenar boşlukları dp. */
    fun <T : View> esnek(v: T, sol: Int, sag: Int = 0): T = v.apply {
        // Zero width with weight 1 lets the view take the width its siblings leave. The params are
        // LinearLayout ones, so the view has to be added to a LinearLayout.
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = a.dp(sol); rightMargin = a.dp(sag) }
    }

    fun ayrac() = View(a).apply {
        setBackgroundColor(Renk.cizgi)
        // Height is 1 pixel, not dp; listeKarti puts it between rows.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
    }

    /**
     * Full width with a 12 dp top margin; the tap goes to DevamCalistirici with the view instead
     * of calling tikla directly.
     */
    fun genisDugme(s: String, altin: Boolean = true, tikla: () -> Unit) =
        a.dugme(s, altin) { DevamCalistirici(tikla, 1)(it) }.apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = a.dp(12) }
        }

    fun bolumBasligi(s: String) = a.metin(s, 13f, Renk.acikAltin, true, 20, 2)

    /**
     * Builds a padded column of bold title, grey text and an optional button row, then passes it
     * with renk to a.kart. kullanimKarti and dosyaKarti are fixed uses with yellow and an "İzin
     * ver" button.
     */
    fun bilgiKarti(baslik: String, metin: String, renk: Int, dugme: View? = null): View {
        val k = a.dikey(14)
        k.addView(a.metin(baslik, 15f, Renk.murekkep, true))
        k.addView(a.metin(metin, 13f, Renk.gri, ustBosluk = 4))
        if (dugme != null) k.addView(a.dugmeSirasi(dugme, ustBosluk = 10))
        return a.kart(k, 12, renk)
    }

    fun kullanimKarti(metin: String) = bilgiKarti("Kullanım erişimi gerekli", metin, Renk.sari,
        a.dugme("İzin ver", true, tikla = a.devamTikla(4)))

    fun dosyaKarti() = bilgiKarti("Tüm dosyalara erişim gerekli",
        "Gereksiz dosyaları bulmak için depolamanın tamamını okumak gerekir.", Renk.sari,
        a.dugme("İzin ver", true, tikla = a.devamTikla(3)))

    fun listeKarti(vararg satirlar: View, ust: Int = 12): View {
        val k = a.dikey()
        // Dividers go only between rows: three rows give row, divider, row, divider, row, and no
        // rows give an empty card.
        satirlar.forEachIndexed { i, v -> if (i > 0) k.addView(ayrac()); k.addView(v) }
        return a.kart(k, ust)
    }

    /** Simgeli, dokunulabilir liste satırı. */
    fun ikonlu(ikon: Int, baslik: String, alt: String?, deger: String? = null, onClick: () -> Unit): View =
        satir().apply {
            // Left to right: a 24 dp icon, a text column stretched by esnek, an optional value,
            // then an 18 dp arrow. The stretched column keeps the value and arrow on the right
            // edge.
            setPadding(a.dp(14), a.dp(12), a.dp(10), a.dp(12))
            addView(ImageView(a).apply {
                setImageResource(ikon)
                imageTintList = ColorStateList.valueOf(Renk.acikAltin)
                layoutParams = LinearLayout.LayoutParams(a.dp(24), a.dp(24))
            })
            addView(esnek(a.dikey().apply {
                addView(a.metin(baslik, 15f, Renk.murekkep, true))
                // Only null skips the subtitle, so an empty string still adds an empty line.
                if (alt != null) addView(a.metin(alt, 12.5f, Renk.gri, ustBosluk = 2))
            }, 14, 8))
            if (deger != null) addView(a.metin(deger, 13f, Renk.acikAltin).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            })
            addView(ImageView(a).apply {
                setImageResource(R.drawable.ic_ileri_ok)
                imageTintList = ColorStateList.valueOf(Renk.gri)
                layoutParams = LinearLayout.LayoutParams(a.dp(18), a.dp(18)).apply { leftMargin = a.dp(6) }
            })
            isClickable = true
            // The selector background gives pressed feedback for the whole row.
            setBackgroundResource(android.R.drawable.list_selector_background)
            setOnClickListener { DevamCalistirici(onClick, 1)(it) }
        }

    /** Renk lejantı: renkli nokta, ad ve değer. */
    fun aciklamaSatiri(renk: Int, ad: String, deger: String) = satir().apply {
        setPadding(0, a.dp(6), 0, 0)
        addView(View(a).apply {
            // A 10 dp oval drawable makes a round dot in the legend color.
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(renk) }
            layoutParams = LinearLayout.LayoutParams(a.dp(10), a.dp(10))
        })
        addView(esnek(a.metin(ad, 13f, Renk.gri), 8, 8))
        addView(a.metin(deger, 13f, Renk.murekkep).apply { layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT) })
    }

    fun ikonYukle(paket: String, iv: ImageView) {
        // Any failure, such as an unknown package, falls back to the generic app icon.
        try { iv.setImageDrawable(a.packageManager.getApplicationIcon(paket)) } catch (e: Exception) {
            iv.setImageResource(R.drawable.ic_uygulamalar)
        }
    }

    /** Küçük resmi [Kucuk]'un önbelleği ve iş havuzuyla yükler. */
    fun gorselYukle(uri: Uri, iv: ImageView) = Kucuk.yukle(a, SecOge(ad = "", boyut = 0, tarih = 0, uri = uri, yol = null,
        mime = "image/", sure = 0, gen = 0, yuk = 0, bilgi = "", klasor = false, al = { false }, ver = {}, kaynak = uri), iv)

    /** Bir fotoğraf grubunun küçük resim şeridi; dokununca [tikla]. */
    fun onizlemeSeridi(l: List<MedyaOge>, metin: String, tikla: () -> Unit): View {
        val k = a.dikey(12)
        val serit = satir()
        // Shows at most the first four items. Each thumbnail has weight 1, so a shorter list gives
        // fewer, wider crops, each 72 dp high.
        l.take(4).forEach { o ->
            serit.addView(ImageView(a).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Renk.iz)
                layoutParams = LinearLayout.LayoutParams(0, a.dp(72), 1f).apply { rightMargin = a.dp(4) }
                // Loading goes through gorselYukle, which wraps the uri in a SecOge that sets only
                // uri, kaynak and an image mime.
                gorselYukle(o.uri, this)
            })
        }
        k.addView(serit)
        k.addView(a.metin(metin, 13f, Renk.acikAltin, ustBosluk = 8))
        // The whole card is the click target, not each thumbnail.
        return a.kart(k, 8).apply {
            isClickable = true
            setOnClickListener { DevamCalistirici(tikla, 1)(it) }
        }
    }

    /** Medya okuma izni ister ([tur] null ise üç türün hepsi); sonuçtan sonra [sonra] çalışır. */
    fun medyaIzniIste(tur: MedyaTur?, sonra: () -> Unit) {
        // With tur null, the permissions for all types are asked for at once with no explanation
        // dialog. With a type, a dialog comes first: Vazgeç has a null listener, so sonra does not
        // run, and the positive button is handed to OnayDugmesi with this, tur and sonra.
        if (tur == null) { a.izinIste(Medya.izinler(null)) { DevamCalistirici(sonra, 2)(it) }; return }
        AlertDialog.Builder(a).setTitle("Medya izni")
            .setMessage("${tur.ad} listelenebilmesi için Android'in medya iznine gerek var. Dosyalar telefondan çıkmaz.")
            .setPositiveButton("İzin ver", OnayDugmesi(this, tur, sonra, 1))
            .setNegativeButton("Vazgeç", null).show()
    }

    companion object {
        /** Medya izni iletişim kutusu: onaylanırsa türün izni istenir, ardından [sonra]. */
        @JvmStatic
        fun onMediaPermissionDialogClick(sp: TemizlikSayfalari, tur: MedyaTur, sonra: () -> Unit, dialog: DialogInterface, which: Int) {
            // Any other button value is ignored, so sonra runs only after a positive choice and
            // the permission result.
            if (which == DialogInterface.BUTTON_POSITIVE)
                sp.a.izinIste(Medya.izinler(tur)) { DevamCalistirici(sonra, 2)(it) }
        }

        /**
         * The view argument is ignored, and f runs directly on the caller's thread.
         */
        @JvmStatic
        fun runOnClick(f: () -> Unit, v: View) { f() }

        /** İzin gibi evet/hayır sonuçlarından sonra işi sürdürür; sonuç işin içinde yeniden denetlenir. */
        @JvmStatic
        fun runOnToggle(f: () -> Unit, b: Boolean) { f() }
    }
}
