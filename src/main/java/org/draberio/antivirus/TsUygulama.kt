/*
 * Builds a tips tab, a filterable and sortable app list and a per-app detail dialog as extensions
 * on TemizlikSayfalari. Both screens use the same lazy pattern. When the cached field (ipuclari or
 * uygListe) is null, the screen shows a loading line and runs the calculation through calistir. It
 * then posts the result back through a.el, stores it, and re-shows the page only if the user is
 * still on it. Setting the cache to null and calling a.goster forces a recalculation, so tips and
 * the app list refresh this way. Sort keys from UygSiralar drive both siraAnahtari, for ordering,
 * and deger, for the value column.
 */
package org.draberio.antivirus

import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.json.JSONException
import org.draberio.antivirus.TemizlikSayfalari.Ipucu
import java.io.IOException
import java.util.Comparator
import java.util.Date
import java.util.Locale

// TemizlikSayfalari — İpuçları ve uygulama listesi: uygulamaları boyut değişikliği, ekran süresi,
// arka plan (pil), veri, bildirim, son kullanım ve açılma sayısıyla inceler, ipuçları üretir;
// "yok say" listesindeki uygulamalar ipuçlarından çıkarılır.
val UygSiralar = listOf(Pair("boyut", "Boyut"), Pair("degisim", "Boyut değişikliği"), Pair("ad", "Ad"), Pair("ekran", "Ekran süresi"), Pair("pil", "Pil (arka plan süresi)"), Pair("veri", "Veri"), Pair("bildirim", "Bildirimler"), Pair("son", "Son kullanım"), Pair("acilma", "Açılma sayısı"), Pair("kurulum", "Yükleme tarihi"), Pair("guncelleme", "Son güncelleme"))

/**
 * Sort keys whose values come from Android usage access; when that permission is missing and one
 * of these is selected, the list shows a permission card.
 */
private val KullanimGereken = setOf("boyut", "degisim", "ekran", "pil", "veri", "bildirim", "son", "acilma")

/** Filtre seçimi için işaretlenebilir çip; seçiliyken altın renginde görünür. */
fun TemizlikSayfalari.cip(ad: String, secili: Boolean, tikla: () -> Unit): Chip {
    // ColorStateList takes the first matching state set, so the checked entry must come before the
    // empty set, which matches every state and acts as the fallback.
    val durumlar = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
    return Chip(a, null).apply {
        text = ad
        isCheckable = true
        isChecked = secili
        checkedIcon = null
        // Each chip gets a fresh unique id because ChipGroup tracks its checkable children by view
        // id.
        id = View.generateViewId()
        chipBackgroundColor = ColorStateList(durumlar, intArrayOf(Renk.altin, Renk.kartUst))
        setTextColor(ColorStateList(durumlar, intArrayOf(Renk.lacivert, Renk.murekkep)))
        chipStrokeWidth = 0f
        textSize = 13f
        chipStartPadding = a.dp(2).toFloat()
        chipEndPadding = a.dp(2).toFloat()
        textStartPadding = a.dp(6).toFloat()
        textEndPadding = a.dp(6).toFloat()
        // The callback usually rebuilds the page, so the checked look after a click comes from
        // secili on the next build.
        setOnClickListener { tikla() }
    }
}

/**
 * Every key except "ad" and "son" sorts descending, so unmeasured negative values fall to the
 * bottom. "son" sorts ascending and maps negative to Long.MAX_VALUE, which makes 0 ("not used for
 * a year") come first and unmeasured come last: values 0, 1000, -1 sort as 0, 1000, -1. A null
 * size change becomes Long.MIN_VALUE, so it also sinks. "boyut" and any unknown key fall to
 * descending size.
 */
private fun siraAnahtari(k: String): Comparator<UygBilgi> = when (k) {
    "ad" -> compareBy { it.etiket.lowercase(Locale("tr")) }
    "kurulum" -> compareByDescending { it.kurulum }
    "guncelleme" -> compareByDescending { it.guncelleme }
    "son" -> compareBy { if (it.sonKullanim < 0) Long.MAX_VALUE else it.sonKullanim }
    "acilma" -> compareByDescending { it.acilma }
    "pil" -> compareByDescending { it.arkaPlan }
    "ekran" -> compareByDescending { it.ekranSuresi }
    "veri" -> compareByDescending { it.veri }
    "bildirim" -> compareByDescending { it.bildirim }
    "degisim" -> compareByDescending<UygBilgi> { it.boyutDegisim ?: Long.MIN_VALUE }
    else -> compareByDescending { it.boyut }
}

/** Uygulama bilgisinin seçili sıra anahtarına göre gösterilecek değeri; ölçülemediyse null. */
fun TemizlikSayfalari.deger(u: UygBilgi, k: String): String? = when (k) {
    "boyut", "ad" -> if (u.boyut >= 0) Boyut.yaz(u.boyut) else null
    "degisim" -> u.boyutDegisim?.let { (if (it >= 0) "+" else "−") + Boyut.yaz(kotlin.math.abs(it)) + " · " + u.degisimGun + " gün" }
    "ekran" -> if (u.ekranSuresi < 0) null else UygulamaIstat.sure(u.ekranSuresi) + " (7 gün)"
    "pil" -> if (u.arkaPlan < 0) null else UygulamaIstat.sure(u.arkaPlan) + " arka plan"
    "veri" -> if (u.veri < 0) null else Boyut.yaz(u.veri) + " (7 gün)"
    "bildirim" -> if (u.bildirim < 0) null else "${u.bildirim} bildirim (7 gün)"
    "son" -> if (u.sonKullanim > 0) gecen(u.sonKullanim) else if (u.sonKullanim == 0L) "1 yıldır yok" else null
    "acilma" -> if (u.acilma < 0) null else "${u.acilma} kez (7 gün)"
    "kurulum" -> tarihB.format(Date(u.kurulum))
    "guncelleme" -> tarihB.format(Date(u.guncelleme))
    else -> null
}

/** İpuçları sekmesi — bulunan şeylere göre öneri kartları. Hiçbiri kendiliğinden uygulanmaz. */
fun TemizlikSayfalari.ipuclariSayfasi(): View {
    // The header is built before the cache check, so it also appears during the loading state.
    val k = a.dikey()
    a.baslik(k, "İpuçları", "Telefonunuzda gerçekten bulunan şeylere göre öneriler. Hiçbiri kendiliğinden uygulanmaz.")

    // Reads the cache into a local once, so the null check and later uses see the same list.
    val liste = ipuclari
    if (liste == null) {
        k.addView(a.metin("İnceleniyor…", 14f, Renk.gri, ustBosluk = 12))
        calistir {
            // Any failure becomes an empty list, so the page then shows the "Her şey yolunda" card
            // instead of an error.
            val sonuc = try { ipucuHesapla() } catch (t: Exception) { emptyList() }
            // The result is stored even if the user has left; the page is redrawn only if it is
            // still the current one.
            a.el.post { ipuclari = sonuc; if (a.sayfa == "ipuclari") a.goster("ipuclari") }
        }
        return a.kaydirGenel(k)
    }

    // Permission cards appear above the results even when a list was computed, because without the
    // permission some tips are never produced.
    if (!Izin.kullanim(a)) k.addView(kullanimKarti("Kullanılmayan ve büyük uygulamaları bulmak için gerekir."))
    if (!Medya.izinVar(a, MedyaTur.Foto) || !Medya.izinVar(a, MedyaTur.Video)) {
        // After the media permission request, the cache is cleared so the tips are recalculated
        // with the new access.
        k.addView(bilgiKarti("Medya izni yok", "Büyük videoları ve eski ekran görüntülerini bulmak için gerekir.", Renk.sari,
            a.dugme("İzin ver") { medyaIzniIste(null) { ipuclari = null; a.goster("ipuclari") } }))
    }

    if (liste.isEmpty()) {
        k.addView(bilgiKarti("Her şey yolunda", "Şu an önerilecek bir şey bulunmadı.", Renk.yesil))
    } else {
        k.addView(listeKarti(*liste.map { ip ->
            ikonlu(ip.ikon, ip.baslik, ip.metin, ip.deger) {
                // An action takes priority over a page target; if both are null, the click does
                // nothing.
                when {
                    ip.eylem != null -> ip.eylem.invoke()
                    ip.sayfa != null -> a.goster(ip.sayfa)
                }
            }
        }.toTypedArray()))
    }
    // Clearing the cache before re-showing makes the page fall into the loading branch and
    // recalculate.
    k.addView(a.dugmeSirasi(a.dugme("Yenile") { ipuclari = null; a.goster("ipuclari") }, ustBosluk = 12))
    return a.kaydirGenel(k)
}

/** İpuçlarını hesaplar; gereksiz dosyalar ipucu listenin başına eklenir. */
@Throws(IOException::class, JSONException::class)
fun TemizlikSayfalari.ipucuHesapla(): List<Ipucu> {
    // Uses the application context because this runs off the UI thread and only reads data.
    val ctx = a.applicationContext
    val sonuc = ArrayList<Ipucu>()
    val yoksay = UygulamaIstat.yoksayilan(ctx)
    // Excludes system apps, apps on the ignore list and this app itself from every app-based tip.
    val uygs = UygulamaIstat.topla(ctx).filter { !it.sistem && it.paket !in yoksay && it.paket != ctx.packageName }
    // Clears the app-list cache so the list screen measures again the next time it opens.
    uygListe = null
    val simdi = System.currentTimeMillis()

    // App tips need usage access; without it this whole group is skipped and only media and junk
    // tips remain.
    if (Izin.kullanim(ctx)) {
        // Uzun süredir kullanılmayan uygulamalar (30 günden önce kurulmuş ve 30 gündür açılmamış)
        val eski = uygs.filter { b -> b.sonKullanim >= 0 && b.kurulum < simdi - 2_592_000_000L && (b.sonKullanim == 0L || b.sonKullanim < simdi - 2_592_000_000L) }
        // The size total clamps unmeasured sizes to zero, so one negative value cannot reduce the
        // sum.
        if (eski.isNotEmpty()) sonuc.add(Ipucu(R.drawable.ic_saat, "Kullanılmayan uygulamalar",
            "${eski.size} uygulama 30 günden uzun süredir açılmadı", Boyut.yaz(eski.sumOf { maxOf(0L, it.boyut) }),
            sayfa = null, eylem = { uygFiltre = "yuklu"; uygSira = "son"; a.goster("uyg-liste") }))

        // The threshold is 500_000_000 bytes, so every selected size is positive and the sum needs
        // no clamping.
        val buyuk = uygs.filter { it.boyut >= 500_000_000L }
        if (buyuk.isNotEmpty()) sonuc.add(Ipucu(R.drawable.ic_uygulamalar, "Büyük uygulamalar",
            "${buyuk.size} uygulama 500 MB'tan büyük", Boyut.yaz(buyuk.sumOf { it.boyut }),
            sayfa = null, eylem = { uygFiltre = "yuklu"; uygSira = "boyut"; a.goster("uyg-liste") }))

        // The cache tip has no action and sends the user to the "hizli-temizlik" page.
        val onb = uygs.filter { it.onbellek >= 100_000_000L }
        if (onb.isNotEmpty()) sonuc.add(Ipucu(R.drawable.ic_temizlik, "Önbelleği büyük uygulamalar",
            "${onb.size} uygulamanın önbelleği 100 MB'tan fazla", Boyut.yaz(onb.sumOf { it.onbellek }),
            sayfa = "hizli-temizlik"))
    }

    // Büyük videolar
    if (Medya.izinVar(ctx, MedyaTur.Video)) {
        // Videos of at least 100_000_000 bytes are counted; the tip opens the video media view.
        val v = Medya.liste(ctx, MedyaTur.Video).filter { it.boyut >= 100_000_000L }
        if (v.isNotEmpty()) sonuc.add(Ipucu(R.drawable.ic_video, "Büyük videolar", "${v.size} video 100 MB'tan büyük",
            Boyut.yaz(v.sumOf { it.boyut }), sayfa = null, eylem = { medyaAc(MedyaTur.Video) }))
    }

    // Eski ekran görüntüleri
    if (Medya.izinVar(ctx, MedyaTur.Foto)) {
        val fotolar = Medya.liste(ctx, MedyaTur.Foto)
        // A date of 0 or below is treated as unknown, so those screenshots are never counted as
        // old.
        val eskiSS = fotolar.filter { Medya.ekranGoruntusu(it) && it.tarih >= 1 && it.tarih < simdi - 2_592_000_000L }
        if (eskiSS.isNotEmpty()) sonuc.add(Ipucu(R.drawable.ic_medya, "Eski ekran görüntüleri",
            "${eskiSS.size} ekran görüntüsü 30 günden eski", Boyut.yaz(eskiSS.sumOf { it.boyut }),
            sayfa = "foto-analiz"))
        // Kopya, benzer ve bulanık fotoğraflar
        sonuc.add(Ipucu(R.drawable.ic_medya, "Kopya, benzer ve bulanık fotoğraflar",
            "${fotolar.size} fotoğrafı analiz edin", Boyut.yaz(fotolar.sumOf { it.boyut }),
            sayfa = "foto-analiz"))
        // Büyük fotoğraflar (en az üç tane olmalı)
        val buyukFoto = fotolar.filter { it.boyut >= 1_500_000L }
        // Large means at least 1_500_000 bytes, and the tip appears only when three or more such
        // photos exist.
        if (buyukFoto.size >= 3) sonuc.add(Ipucu(R.drawable.ic_medya, "Büyük fotoğraflar",
            "${buyukFoto.size} fotoğraf küçültülmüş kopyayla yer açabilir", Boyut.yaz(buyukFoto.sumOf { it.boyut }),
            sayfa = "foto-opt"))
    }

    // Son bir hafta içindeki taramada bulunan gereksiz dosyalar en başa eklenir
    val ozet = Temizlik.sonOzet(ctx)
    // A missing summary means no scan has been recorded, so no junk tip is added.
    if (ozet != null) {
        // optLong returns 0 for a missing key, which the next check rejects.
        val gereksiz = ozet.optLong("gereksiz")
        // 604_800_000 ms is seven days; older scan results are treated as stale and not shown.
        if (gereksiz > 0 && simdi - ozet.optLong("zaman") < 604_800_000L)
            // Inserted at index 0 so the junk tip comes before all others, whatever was added
            // earlier.
            sonuc.add(0, Ipucu(R.drawable.ic_cop, "Gereksiz dosyalar", "Son taramada bulunan, güvenle silinebilecek dosyalar",
                Boyut.yaz(gereksiz), sayfa = "hizli-temizlik"))
    }
    return sonuc
}

/** Uygulama listesi — filtre, sıralama ve uygulama başına ayrıntı. */
fun TemizlikSayfalari.uygulamaListesi(): View {
    val k = a.dikey()
    a.baslik(k, "Uygulamalar", null)

    // Same lazy pattern as the tips tab, but topla's result is stored unfiltered, so system and
    // ignored apps stay available for the filters.
    val liste = uygListe
    if (liste == null) {
        k.addView(a.metin("Uygulamalar ölçülüyor…", 14f, Renk.gri, ustBosluk = 12))
        calistir {
            val sonuc = try { UygulamaIstat.topla(a.applicationContext) } catch (t: Exception) { emptyList() }
            a.el.post { uygListe = sonuc; if (a.sayfa == "uyg-liste") a.goster("uyg-liste") }
        }
        return a.kaydirGenel(k)
    }

    // Reads the ignore list on each build, so a toggle in the detail dialog shows up after
    // a.goster.
    val yoksay = UygulamaIstat.yoksayilan(a)
    val grup = ChipGroup(a).apply {
        isSingleLine = false; chipSpacingVertical = a.dp(4); chipSpacingHorizontal = a.dp(6)
    }
    for ((f, baslik) in listOf(Pair("tum", "Tümü"), Pair("yuklu", "Yüklü"), Pair("sistem", "Sistem"), Pair("yoksay", "Yok sayılan"))) {
        // Changing the filter resets the page size to 60 so the new list starts from its first
        // page.
        grup.addView(cip(baslik, uygFiltre == f) { uygFiltre = f; uygGoster = 60; a.goster("uyg-liste") })
    }
    k.addView(grup)

    k.addView(satir().apply {
        setPadding(0, a.dp(6), 0, 0)
        // uygSira must be one of the UygSiralar keys, because first throws when there is no match.
        addView(esnek(a.metin("Sıralama: " + UygSiralar.first { it.first == uygSira }.second,
            13.5f, Renk.acikAltin), 0, 8))
        addView(a.dugme("Sırala") {
            val idx = UygSiralar.indexOfFirst { it.first == uygSira }
            androidx.appcompat.app.AlertDialog.Builder(a).setTitle("Sırala")
                .setSingleChoiceItems(UygSiralar.map { it.second }.toTypedArray(), idx) { d, which ->
                    uygSira = UygSiralar[which].first; uygGoster = 60; d.dismiss(); a.goster("uyg-liste")
                }.setNegativeButton("Kapat", null).show()
        })
    })
    // "boyut" is in KullanimGereken, so the default sort also shows this card when access is
    // missing.
    if (!Izin.kullanim(a) && uygSira in KullanimGereken)
        k.addView(kullanimKarti("Bu sıralama için Android'in kullanım istatistikleri gerekir: boyut ve önbellek, ekran süresi, arka plan süresi, veri, bildirim, son kullanım ve açılma sayısı. Bilgiler telefondan çıkmaz."))
    if (uygSira == "pil")
        k.addView(a.metin("Android, uygulama başına pil yüzdesini diğer uygulamalara vermez. Burada son 7 gündeki arka plan (ön plan hizmeti) çalışma süresi gösterilir; pil tüketimi için iyi bir göstergedir.", 12.5f, Renk.gri, ustBosluk = 6))
    if (uygSira == "degisim") {
        // The note appears only when no app at all has a size change, meaning no earlier
        // measurement exists yet.
        val kullanilabilir = liste.any { it.boyutDegisim != null }
        if (!kullanilabilir)
            k.addView(a.metin("Boyut değişikliği için en az bir gün önceki bir ölçüm gerekir. Uygulama boyutları her açılışta kaydedilir; yarın tekrar bakın.", 12.5f, Renk.gri, ustBosluk = 6))
    }

    // "yuklu" and any unknown filter fall to the else branch: non-system apps that are not
    // ignored. Ties in the chosen order are broken by label.
    val gosterilen = liste
        .filter { b -> when (uygFiltre) { "tum" -> true; "sistem" -> b.sistem; "yoksay" -> b.paket in yoksay; else -> !b.sistem && b.paket !in yoksay } }
        .sortedWith(siraAnahtari(uygSira).then(compareBy { it.etiket }))
    // Unmeasured sizes are left out of the total; if the total is 0, the size part of the count
    // line is omitted.
    val toplamBoyut = gosterilen.filter { it.boyut >= 0 }.sumOf { it.boyut }
    k.addView(a.metin("${gosterilen.size} uygulama" + if (toplamBoyut > 0) " · " + Boyut.yaz(toplamBoyut) else "",
        13f, Renk.gri, ustBosluk = 8))

    // The empty-list card gives a specific hint only for the ignore filter.
    if (gosterilen.isEmpty()) {
        k.addView(bilgiKarti("Liste boş",
            if (uygFiltre == "yoksay") "Yok saydığınız uygulama yok. Bir uygulamaya dokunup \"Yok say\"ı seçerek ipuçlarından çıkarabilirsiniz." else "Uygulama bulunamadı.", Renk.gri))
        return a.kaydirGenel(k)
    }

    val kartGrup = a.dikey()
    // Only the first uygGoster apps get rows. With 150 apps and uygGoster 60, 60 rows show and the
    // button reads "Daha fazla göster (90)"; each press adds 60.
    gosterilen.take(uygGoster).forEachIndexed { i, b ->
        if (i > 0) kartGrup.addView(ayrac())
        val s = satir().apply {
            setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(10))
            addView(ImageView(a).apply {
                layoutParams = LinearLayout.LayoutParams(a.dp(36), a.dp(36))
                ikonYukle(b.paket, this)
            })
            addView(a.dikey().apply {
                esnek(this, 12, 8)
                addView(a.metin(b.etiket, 14.5f, Renk.murekkep, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                val ekSatir = mutableListOf<String>()
                if (b.sistem) ekSatir.add("sistem")
                if (b.paket in yoksay) ekSatir.add("yok sayıldı")
                // The size is added to the second line only when the value column is not already
                // showing it, which it does for "boyut" and "ad".
                if (uygSira != "boyut" && uygSira != "ad" && b.boyut >= 0) ekSatir.add(Boyut.yaz(b.boyut))
                // If no tags apply, the package name fills the second line instead.
                addView(a.metin((ekSatir.ifEmpty { listOf(b.paket) }).joinToString(" · "), 12f, Renk.gri, ustBosluk = 2)
                    .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            })
            addView(TextView(a).apply {
                // deger returns null for unmeasured values, so those show a dash.
                text = deger(b, uygSira) ?: "—"; textSize = 12.5f; setTextColor(Renk.acikAltin)
                gravity = Gravity.END; maxWidth = a.dp(130)
            })
            isClickable = true
            setBackgroundResource(android.R.drawable.list_selector_background)
            // Tapping a row opens the detail dialog for that app.
            setOnClickListener { uygAyrinti(b) }
        }
        kartGrup.addView(s)
    }
    k.addView(a.kart(kartGrup, 10))
    if (gosterilen.size > uygGoster)
        k.addView(a.dugmeSirasi(a.dugme("Daha fazla göster (${gosterilen.size - uygGoster})") { uygGoster += 60; a.goster("uyg-liste") }, ustBosluk = 10))
    // Clearing uygListe makes the next build measure all apps again.
    k.addView(a.dugmeSirasi(a.dugme("Yenile") { uygListe = null; a.goster("uyg-liste") }, ustBosluk = 8))
    return a.kaydirGenel(k)
}

/** Tek uygulamanın tüm kullanım bilgisini gösteren ayrıntı iletişim kutusu. */
fun TemizlikSayfalari.uygAyrinti(u: UygBilgi) {
    val satirlar = ArrayList<String>()
    // Every value goes through this helper, so a null reads as "ölçülmedi" instead of
    // disappearing.
    fun ek(ad: String, v: String?) { satirlar.add("$ad: ${v ?: "ölçülmedi"}") }
    ek("Toplam boyut", if (u.boyut >= 0) Boyut.yaz(u.boyut) else null)
    // The app, data and cache breakdown is listed only when the total size was measured.
    if (u.boyut >= 0) {
        ek("Uygulama", Boyut.yaz(u.uygBoyut)); ek("Veri", Boyut.yaz(u.veriBoyut)); ek("Önbellek", Boyut.yaz(u.onbellek))
    }
    // Separates "measured but nothing to compare yet" from "not measured", using whether a size
    // exists.
    ek("Boyut değişikliği", deger(u, "degisim") ?: if (u.boyut >= 0) "henüz karşılaştırılacak ölçüm yok" else null)
    ek("Ekran süresi", deger(u, "ekran"))
    ek("Arka plan süresi", deger(u, "pil"))
    ek("Veri kullanımı", deger(u, "veri"))
    ek("Bildirimler", deger(u, "bildirim"))
    ek("Son kullanım", deger(u, "son"))
    ek("Açılma", deger(u, "acilma"))
    ek("Yüklenme", deger(u, "kurulum"))
    ek("Son güncelleme", deger(u, "guncelleme"))

    val yoksayilmis = UygulamaIstat.yoksayilan(a).contains(u.paket)
    val d = androidx.appcompat.app.AlertDialog.Builder(a)
        .setTitle(u.etiket)
        .setMessage(u.paket + "\n\n" + satirlar.joinToString("\n"))
        .setPositiveButton("Uygulama bilgisi") { _, _ -> UygulamaIstat.ayrintiAc(a, u.paket) }
        .setNeutralButton(if (yoksayilmis) "Yok saymayı kaldır" else "Yok say") { _, _ ->
            UygulamaIstat.yoksayDegistir(a, u.paket); ipuclari = null; a.goster(a.sayfa)
        }
    // Uninstall is offered only for non-system apps other than this one.
    if (!u.sistem && u.paket != a.packageName)
        d.setNegativeButton("Kaldır") { _, _ ->
            try {
                // ACTION_DELETE with a package: URI asks the system to uninstall the app. The list
                // cache is cleared so the next build measures again, but the list is not redrawn
                // now.
                a.startActivity(android.content.Intent(android.content.Intent.ACTION_DELETE, android.net.Uri.parse("package:${u.paket}")))
                uygListe = null
            } catch (t: Exception) { UygulamaIstat.ayrintiAc(a, u.paket) }
        }
    d.show()
}
