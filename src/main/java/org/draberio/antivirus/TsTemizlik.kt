/*
 * Builds the quick and deep cleanup pages and the per-category item page, and handles their
 * switches and delete confirmations. State is held in the shared TemizlikDurumu object.
 * temizlikBaslat sets calisiyor and runs a Temizlik analysis in the background, posting progress
 * and the result back to the main thread. temizlikSayfasi, on every redraw, picks the progress,
 * finished or result view from those fields. The delete confirmations run Temizlik.sil in the
 * background, then update the state, call onbellekSifirla and redraw the page only if the user is
 * still on it.
 */
package org.draberio.antivirus

import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import java.io.File

// ===================[ Hızlı / Derin Temizlik ]===================

/** "hizli-temizlik" ve "derin-temizlik": analiz, gözden geçirme, silme ve sonuç. */
fun TemizlikSayfalari.temizlikSayfasi(derin: Boolean): View {
    val d = TemizlikDurumu
    val k = a.dikey()
    a.baslik(k, if (derin) "Derin Temizleme" else "Hızlı Temizlik",
        if (derin) "Bütün depolama: kopya dosyalar ve 50 MB üstü dosyalar dahil."
        else "Gereksiz dosyalar, önbellekler ve büyük dosyalar. Hiçbir şey onayınız olmadan silinmez.")

    // While an analysis or a deletion runs, only the progress ring and a cancel button appear;
    // cancelling just sets the shared iptal flag.
    if (d.calisiyor) {
        val il = d.ilerleme
        val halka = Halka(a).apply { aktif = true }
        // A missing or negative oran gives an indeterminate ring with no percent; for example,
        // oran 0.374 shows "%37".
        halka.ayarla(il?.oran ?: -1f, if (il != null && il.oran >= 0) "%${(il.oran * 100).toInt()}" else "",
            il?.asama ?: "hazırlanıyor")
        k.addView(a.ortala(halka, 20))
        k.addView(a.metin(il?.simdiki ?: "", 12f, Renk.gri, ustBosluk = 8).apply { gravity = Gravity.CENTER; maxLines = 1 })
        k.addView(a.ortala(a.dugme("Vazgeç") { d.iptal.set(true) }, 12))
        return a.kaydirGenel(k)
    }

    val bitti = d.bitti
    // A finished deletion is shown only on the page of the same mode; derin is left by the
    // analysis that produced the deleted result, because onCleanResultDialogClick does not set it.
    if (bitti != null && d.derin == derin) {
        val (silinen, silinemeyen) = bitti
        val kutu = a.dikey(16)
        kutu.addView(a.metin("${Boyut.yaz(silinen)} yer açıldı", 22f, Renk.acikAltin, true))
        if (silinemeyen > 0) kutu.addView(a.metin("$silinemeyen öğe silinemedi.", 13f, Renk.kirmizi, ustBosluk = 4))
        // onbellekOnce holds the cache total copied at delete time; a negative value means it was
        // not measured, so the note appears only for a positive total.
        if (d.onbellekOnce > 0) kutu.addView(a.metin("Uygulama önbellekleri (${Boyut.yaz(d.onbellekOnce)}) " +
            "yalnızca her uygulamanın kendi sayfasından temizlenebilir.", 13f, Renk.gri, ustBosluk = 6))
        k.addView(a.kart(kutu, 12))
        // Clearing bitti and resetting onbellekOnce makes the next visit start a fresh analysis
        // instead of showing old totals.
        k.addView(genisDugme("Tamam") { d.bitti = null; d.onbellekOnce = -1; a.geri() })
        return a.kaydirGenel(k)
    }

    val s = d.sonuc
    // With no result, or one from the other mode, a new analysis starts; temizlikBaslat sets
    // calisiyor before returning, so the recursive call ends in the progress branch and does not
    // loop.
    if (s == null || s.derin != derin) {
        temizlikBaslat(derin)
        return temizlikSayfasi(derin)
    }

    val ozet = a.dikey(16)
    ozet.addView(a.metin(Boyut.yaz(s.kazanilabilir), 30f, Renk.acikAltin, true))
    ozet.addView(a.metin("açılabilir", 14f, Renk.gri))
    ozet.addView(aciklamaSatiri(renkGereksiz, "Gereksiz dosyalar (seçili)", Boyut.yaz(s.gereksizToplam)))
    ozet.addView(aciklamaSatiri(renkOnbellek, "Uygulama önbellekleri",
        if (s.onbellekToplam >= 0) Boyut.yaz(s.onbellekToplam) else "ölçülmedi"))
    ozet.addView(aciklamaSatiri(renkIncele, "İncelenecek dosyalar", Boyut.yaz(s.incelenecekToplam)))
    k.addView(a.kart(ozet, 12))
    if (!s.dosyaIzni) k.addView(dosyaKarti())
    if (!s.kullanimIzni) k.addView(kullanimKarti("Uygulama önbelleklerini ölçmek için gerekir."))

    if (s.gereksiz.isNotEmpty()) {
        k.addView(bolumBasligi("Gereksiz dosyalar"))
        k.addView(listeKarti(*s.gereksiz.map { kategoriSatiri(it) }.toTypedArray(), ust = 6))
    }
    if (s.incelenecek.isNotEmpty()) {
        k.addView(bolumBasligi("Gözden geçirin"))
        k.addView(listeKarti(*s.incelenecek.map { kategoriSatiri(it) }.toTypedArray(), ust = 6))
    }
    if (s.onbellekler.isNotEmpty()) {
        k.addView(bolumBasligi("Uygulama önbellekleri"))
        k.addView(a.metin("Android, başka uygulamaların önbelleğini silmeye izin vermez; uygulamaya dokunup " +
            "sayfasından \"Önbelleği temizle\"yi seçin.", 12.5f, Renk.gri, ustBosluk = 2))
        // Only the first 30 app caches are listed.
        k.addView(listeKarti(*s.onbellekler.take(30).map { u ->
            ikonlu(R.drawable.ic_uygulamalar, u.etiket, u.paket, Boyut.yaz(u.bayt)) { UygulamaIstat.ayrintiAc(a, u.paket) }
        }.toTypedArray(), ust = 6))
    }
    if (s.gereksiz.isEmpty() && s.incelenecek.isEmpty())
        k.addView(bilgiKarti("Her şey temiz", "Silinebilecek dosya bulunmadı.", Renk.yesil))

    // The selection is taken once when the page is built; the switches redraw the page through
    // onCategorySwitchChanged, which rebuilds this list and the button label.
    val secili = (s.gereksiz + s.incelenecek).flatMap { kat -> kat.ogeler.filter { it.secili } }
    val dugme = genisDugme(if (secili.isEmpty()) "Temizle" else "Temizle · ${Boyut.yaz(secili.sumOf { it.boyut })}") {
        AlertDialog.Builder(a).setTitle("${secili.size} öğe silinsin mi?")
            .setMessage("Seçtiğiniz ${secili.size} öğe (${Boyut.yaz(secili.sumOf { it.boyut })}) kalıcı olarak silinecek.")
            .setPositiveButton("Sil", OnayDugmesi(this, s, secili, 2))
            .setNegativeButton("Vazgeç", null).show()
    }
    dugme.isEnabled = secili.isNotEmpty()
    k.addView(dugme)
    // Clearing sonuc makes the redraw take the new-analysis branch.
    k.addView(a.dugmeSirasi(a.dugme("Yeniden analiz et") { d.sonuc = null; a.goster(a.sayfa) }, ustBosluk = 8))
    return a.kaydirGenel(k)
}

/** Analizi arka planda başlatır; ilerleme [TemizlikDurumu] üzerinden sayfaya yansır. */
private fun TemizlikSayfalari.temizlikBaslat(derin: Boolean) {
    val d = TemizlikDurumu
    // Every field is reset so that a stale result or finished summary cannot appear while this run
    // is active.
    d.calisiyor = true; d.derin = derin; d.ilerleme = null; d.sonuc = null; d.bitti = null
    d.iptal.set(false)
    val ctx = a.applicationContext
    val sayfa = if (derin) "derin-temizlik" else "hizli-temizlik"
    calistir {
        val s = try {
            // The progress callback runs off the main thread; it stores the progress and posts a
            // redraw only while the user is on this page and the run is active. Any exception
            // becomes a null result.
            Temizlik(ctx, d.iptal) { il -> d.ilerleme = il; a.el.post { if (a.sayfa == sayfa && d.calisiyor) a.goster(sayfa) } }.tara(derin)
        } catch (e: Exception) { null }
        a.el.post {
            d.calisiyor = false
            val iptal = d.iptal.get()
            // A cancelled run discards even a completed result. Both cancellation and failure
            // navigate back, and failure also announces a message.
            d.sonuc = if (iptal) null else s
            if (s == null && !iptal) duyur("Analiz tamamlanamadı.")
            if (a.sayfa == sayfa) { if (iptal || s == null) a.geri() else a.goster(sayfa) }
        }
    }
}

/** Kategori satırı: anahtar tüm öğeleri seçer/bırakır, dokunmak öğeleri açar. */
private fun TemizlikSayfalari.kategoriSatiri(kat: Kategori): View = satir().apply {
    setPadding(a.dp(14), a.dp(10), a.dp(8), a.dp(10))
    addView(esnek(a.dikey().apply {
        addView(a.metin(kat.ad, 15f, Renk.murekkep, true))
        addView(a.metin("${kat.ogeler.size} öğe · seçili ${Boyut.yaz(kat.seciliToplam)} / ${Boyut.yaz(kat.toplam)}",
            12.5f, Renk.gri, ustBosluk = 2))
    }, 0, 8))
    addView(MaterialSwitch(a).apply {
        // The switch is on when at least one item is selected, so a partial selection also shows
        // as on.
        isChecked = kat.ogeler.any { it.secili }
        tag = kat
        contentDescription = kat.ad
        // Any nonzero AnahtarDinleyici kind calls onCategorySwitchChanged with this page; the
        // category is found again through the switch's tag.
        setOnCheckedChangeListener(AnahtarDinleyici(2, this@kategoriSatiri))
    })
    isClickable = true
    setBackgroundResource(android.R.drawable.list_selector_background)
    setOnClickListener { kategori = kat; a.goster("temizlik-kategori") }
}

/** Bir kategorinin öğeleri: önizleme, seçim ve seçilenleri silme. */
fun TemizlikSayfalari.kategoriSayfasi(): View {
    // With no category chosen, a back navigation is posted and an empty view is returned, because
    // the caller still needs a View.
    val kat = kategori ?: run { a.el.post { a.geri() }; return View(a) }
    val k = a.dikey()
    a.baslik(k, kat.ad, kat.aciklama)
    val ogeler = kat.ogeler.map { it.sec() }
    val sil = genisDugme("Seçilenleri sil") {
        val secili = kat.ogeler.filter { it.secili }
        if (secili.isEmpty()) return@genisDugme
        AlertDialog.Builder(a).setTitle("${secili.size} öğe silinsin mi?")
            .setMessage("${Boyut.yaz(secili.sumOf { it.boyut })} kalıcı olarak silinecek.")
            .setPositiveButton("Sil", SilmeOnayi(this, 1, secili))
            .setNegativeButton("Vazgeç", null).show()
    }
    // guncelle reads the secili flags from kat.ogeler each time, so it reflects selection changes
    // made in the grid when izgaraSayfasi calls it back.
    val guncelle = {
        val secili = kat.ogeler.filter { it.secili }
        sil.text = if (secili.isEmpty()) "Seçilenleri sil" else "Sil · ${secili.size} öğe · ${Boyut.yaz(secili.sumOf { it.boyut })}"
        sil.isEnabled = secili.isNotEmpty()
    }
    guncelle()
    // The delete button is passed only when the category has items.
    return izgaraSayfasi("temizlik-${kat.anahtar}", false, k, ogeler, emptyList(),
        if (ogeler.isNotEmpty()) sil else null) { guncelle() }
}

/** Temizlik sonucunun onay kutusu: seçilenler arka planda silinir, sonuç sayfası açılır. */
fun onCleanResultDialogClick(sp: TemizlikSayfalari, sonuc: TemizlikSonucu, liste: List<*>, dialog: DialogInterface, which: Int) {
    // Any button other than the positive one does nothing.
    if (which != DialogInterface.BUTTON_POSITIVE) return
    val d = TemizlikDurumu
    val a = sp.a
    val sayfa = a.sayfa
    val ctx = a.applicationContext
    d.calisiyor = true
    // The cache total is copied before sonuc is cleared, so the finished page can still mention
    // it.
    d.onbellekOnce = sonuc.onbellekToplam
    // An oran of -1 makes the redraw show an indeterminate ring labelled "Siliniyor".
    d.ilerleme = TemizlikIlerleme(-1f, "Siliniyor", "")
    a.goster(sayfa)
    sp.calistir {
        val (silinen, silinemeyen) = Temizlik.sil(ctx, liste.filterIsInstance<Oge>())
        a.el.post {
            // The result is cleared together with setting bitti, so pressing Tamam on the finished
            // page leads to a new analysis.
            d.bitti = silinen to silinemeyen.toLong()
            d.sonuc = null
            d.calisiyor = false
            sp.onbellekSifirla()
            if (a.sayfa == sayfa) a.goster(sayfa)
        }
    }
}

/** Kategori sayfasının silme onayı: silinen öğeler kategoriden çıkar. */
fun onCategoryDeleteDialogClick(sp: TemizlikSayfalari, liste: List<*>, dialog: DialogInterface, which: Int) {
    if (which != DialogInterface.BUTTON_POSITIVE) return
    val a = sp.a
    val ogeler = liste.filterIsInstance<Oge>()
    val ctx = a.applicationContext
    sp.calistir {
        val (silinen, silinemeyen) = Temizlik.sil(ctx, ogeler)
        a.el.post {
            // Only items from this deletion whose file no longer exists are removed, so items that
            // failed to delete stay listed.
            sp.kategori?.ogeler?.removeAll { it in ogeler && !File(it.yol).exists() }
            sp.onbellekSifirla()
            sp.duyur("${Boyut.yaz(silinen)} yer açıldı" + if (silinemeyen > 0) " · $silinemeyen öğe silinemedi" else "")
            // The page is redrawn only if the user is still on the category page.
            if (a.sayfa == "temizlik-kategori") a.goster("temizlik-kategori")
        }
    }
}

/** Kategori anahtarı: kategorinin bütün öğelerini seçer ya da bırakır. */
fun onCategorySwitchChanged(sp: TemizlikSayfalari, button: CompoundButton, isChecked: Boolean) {
    // A switch without a Kategori tag is ignored.
    val kat = button.tag as? Kategori ?: return
    kat.ogeler.forEach { it.secili = isChecked }
    // The redraw is posted, so the listener returns before the page holding this switch is
    // rebuilt.
    sp.a.el.post { sp.a.goster(sp.a.sayfa) }
}
