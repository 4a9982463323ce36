/*
 * Builds three screens for the cleaning pages: automatic cleaning settings with a one-off run, a
 * list of installed browsers with their cache sizes, and a list of background-capable apps for the
 * sleep mode. Each function fills a vertical container and returns it wrapped by a.kaydirGenel.
 * Slow work, such as a cleaning run or collecting app stats, goes through calistir, and its
 * results are applied to views through a.el.post. The sleep screen caches its app list in
 * uykuListe: null starts a load followed by a re-render, and the Stop and Refresh buttons set it
 * back to null so the list is loaded again.
 */
package org.draberio.antivirus

import android.app.usage.StorageStatsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import kotlin.math.max

// ===================[ Otomatik ]===================

fun TemizlikSayfalari.otoTemizlik(): View {
    val k = a.dikey(); a.baslik(k, "Otomatik Temizleme",
        "Telefonun şarjı yeterliyken arka planda analiz yapılır.")

    val kutu = a.dikey(16)
    kutu.addView(a.metin("Sıklık", 16f, Renk.murekkep, true))
    kutu.addView(RadioGroup(a).apply {
        orientation = RadioGroup.VERTICAL
        setPadding(0, a.dp(6), 0, 0)
        // Each button keeps its stored code in tag. The button whose code equals
        // OtoTemizlik.siklik starts checked, so an unrecognised stored value leaves none checked.
        listOf("kapali" to "Kapalı", "gunluk" to "Her gün", "haftalik" to "Her hafta").forEach { (kod, etiket) ->
            addView(RadioButton(a).apply {
                text = etiket; id = View.generateViewId(); tag = kod
                textSize = 15f; isChecked = OtoTemizlik.siklik(a) == kod
            })
        }
        // The listener is attached after the buttons are added and pre-checked, so the initial
        // state is not written back. On a change it reads the chosen code from the selected
        // button's tag.
        setOnCheckedChangeListener { grup, seciliId ->
            OtoTemizlik.siklikYaz(a, grup.findViewById<View>(seciliId).tag as String)
        }
    })
    kutu.addView(a.metin(
        "Varsayılan olarak yalnızca bildirim gelir: \"… yer açılabilir\". " +
        "Dokununca sonuçları görür, neyin silineceğini siz seçersiniz.",
        13f, Renk.gri, ustBosluk = 6))

    val anahtar = MaterialSwitch(a).apply { isChecked = OtoTemizlik.kendiliginden(a) }
    kutu.addView(satir().apply {
        setPadding(0, a.dp(12), 0, 0)
        addView(esnek(a.metin("Güvenli türleri sormadan sil", 15f), 0, 8))
        addView(anahtar)
    })
    kutu.addView(a.metin(
        "Yalnızca küçük resim önbellekleri, bir haftadan eski geçici dosyalar, boş klasörler " +
        "ve bu uygulamanın önbelleği. Kurulum dosyaları, artık klasörler, büyük/eski/kopya " +
        "dosyalar ve fotoğraf-video asla kendiliğinden silinmez.", 12.5f, Renk.gri, ustBosluk = 4))
    // Turning the switch off saves false at once. Turning it on saves true only after "Aç" is
    // pressed. "Vazgeç" or cancelling the dialog unchecks the switch, which runs this listener
    // again with acik false and saves false.
    anahtar.setOnCheckedChangeListener { buton, acik ->
        if (!acik) { OtoTemizlik.kendiligindenYaz(a, false); return@setOnCheckedChangeListener }
        // Açarken onay istenir; kapatmak onay istemez.
        AlertDialog.Builder(a).apply {
            setTitle("Sormadan silinsin mi?")
            setMessage(
                "Otomatik temizlik çalıştığında küçük resim önbellekleri, bir haftadan eski " +
                "geçici dosyalar, boş klasörler ve Kalkan Koruma'nın kendi önbelleği size " +
                "sorulmadan silinecek. Ne kadar yer açıldığı bildirimle söylenir.")
            setPositiveButton("Aç") { _, _ -> OtoTemizlik.kendiligindenYaz(a, true) }
            setNegativeButton("Vazgeç") { _, _ -> buton.isChecked = false }
            setOnCancelListener { buton.isChecked = false }
            show()
        }
    }
    val son = OtoTemizlik.sonCalisma(a)
    // A stored value of zero or less means the job has never run.
    kutu.addView(a.metin("Son çalışma: " + if (son > 0) gecen(son) else "henüz yok",
        12.5f, Renk.gri, ustBosluk = 10))
    k.addView(a.kart(kutu, 12))

    // The file access card is added only when all-files access has not been granted.
    if (!Izin.tumDosyalar(a)) k.addView(dosyaKarti())

    val sonuc = a.metin("", 13f, Renk.gri, ustBosluk = 8)
    // The button stays disabled until the result is posted, so a second run cannot start
    // meanwhile. The run is given the application context, not the activity.
    k.addView(a.dugmeSirasi(a.dugme("Şimdi bir kez çalıştır") { buton ->
        buton.isEnabled = false; sonuc.text = "Çalışıyor…"
        val ctx = a.applicationContext
        calistir {
            // A failure in the run is reported as such, and the button is always enabled again.
            val s = try { OtoTemizlik.calistir(ctx) } catch (e: Exception) { null }
            a.el.post {
                buton.isEnabled = true
                if (s == null) { sonuc.text = "Temizlik çalıştırılamadı."; return@post }
                // The result pairs the bytes deleted automatically with the bytes left for review.
                // For example (0, 5 MB) shows "Hiçbir şey kendiliğinden silinmedi." followed by
                // the reviewable size.
                val (silinen, aday) = s
                sonuc.text = (if (silinen > 0) Boyut.yaz(silinen) + " kendiliğinden temizlendi. "
                    else "Hiçbir şey kendiliğinden silinmedi. ") +
                    "Gözden geçirilebilecek: " + Boyut.yaz(aday) + "."
            }
        }
    }, ustBosluk = 12))
    k.addView(sonuc)

    return a.kaydirGenel(k)
}

// =====================[ Tarayıcı Temizleyici ]============

fun TemizlikSayfalari.tarayicilar(): View {
    val k = a.dikey(); a.baslik(k, "Tarayıcı Temizleyici",
        "Telefonunuzdaki tarayıcıların önbellek boyutu.")

    k.addView(bilgiKarti("Android'in sınırı",
        "Android, bir uygulamanın başka bir tarayıcının önbelleğini, geçmişini ya da " +
        "çerezlerini silmesine izin vermez. \"Önbelleği temizle\" o tarayıcının sistem " +
        "sayfasını açar: Depolama > Önbelleği temizle. Geçmiş ve çerezler için tarayıcının " +
        "kendi ayarlarını kullanın.", Renk.gri))

    val pm = a.packageManager
    // Finds every activity that can open a plain https link from the browsable category. MATCH_ALL
    // also includes non-default handlers. toSet drops packages that expose several matching
    // activities, and this app is removed.
    val tarayicilar = pm.queryIntentActivities(
        Intent(Intent.ACTION_VIEW, Uri.parse("https://ornek.example/"))
            .addCategory(Intent.CATEGORY_BROWSABLE),
        PackageManager.MATCH_ALL).map { it.activityInfo.packageName }
        .toSet().toList()
        .filter { it != a.packageName }

    // Sizes are read only with usage access and on API 26 or later, where StorageStatsManager is
    // available.
    val kullanim = Izin.kullanim(a) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    if (!kullanim) k.addView(kullanimKarti(
        "Tarayıcıların önbellek boyutunu göstermek için gerekir. İzin olmadan da sistem " +
        "sayfalarını açabilirsiniz."))

    if (tarayicilar.isEmpty()) k.addView(bilgiKarti("Tarayıcı bulunamadı",
        "Bağlantıları açabilen bir uygulama yok.", Renk.gri))

    val kutu = a.dikey()
    tarayicilar.forEach { pkg ->
        val bilgi = try { pm.getApplicationInfo(pkg, 0) } catch (e: Exception) { return@forEach }
        // -1 marks a size that was not measured. It stays -1 when permission is missing or the
        // stats query throws.
        var onbellek = -1L; var toplam = -1L
        if (kullanim) try {
            val istat = a.getSystemService(StorageStatsManager::class.java)
                .queryStatsForPackage(StorageManager.UUID_DEFAULT, pkg, Process.myUserHandle())
            // The total is code plus data. The cache is shown separately, although StorageStats
            // counts it inside dataBytes.
            onbellek = istat.cacheBytes; toplam = istat.appBytes + istat.dataBytes
        } catch (e: Exception) {}

        // Dividers go only between rows, never before the first one.
        if (kutu.childCount > 0) kutu.addView(ayrac())
        val satir = a.dikey(14)
        satir.addView(satir().apply {
            addView(ImageView(a).apply {
                setImageDrawable(pm.getApplicationIcon(bilgi))
                layoutParams = LinearLayout.LayoutParams(a.dp(36), a.dp(36))
            })
            val gov = a.dikey().also { esnek(it, 12) }
            gov.addView(a.metin(pm.getApplicationLabel(bilgi).toString(), 15f, Renk.murekkep, true))
            gov.addView(a.metin(if (onbellek >= 0) "Önbellek " + Boyut.yaz(onbellek) +
                " · toplam " + Boyut.yaz(toplam) else "Önbellek ölçülmedi",
                12.5f, Renk.gri, ustBosluk = 2))
            addView(gov)
        })
        satir.addView(a.dugmeSirasi(
            a.dugme("Önbelleği temizle", true) {
                // No app can clear another app's cache, so this opens that browser's system
                // details page instead.
                UygulamaIstat.ayrintiAc(a, pkg)
            },
            a.dugme("Tarayıcıyı aç") {
                pm.getLaunchIntentForPackage(pkg)?.let { a.startActivity(it) }
                    ?: duyur("Açılamadı.")
            }, ustBosluk = 10))
        kutu.addView(satir)
    }
    if (kutu.childCount > 0) k.addView(a.kart(kutu, 12))

    // Refresh redraws the page by its name, which queries the browsers and their sizes again.
    k.addView(a.dugmeSirasi(a.dugme("Yenile") {
        a.goster("tarayici-temizle") }, ustBosluk = 12))
    return a.kaydirGenel(k)
}

// ========================[ Uyku Modu ]===================

fun TemizlikSayfalari.uyku(): View {
    val k = a.dikey(); a.baslik(k, "Uyku Modu",
        "Arka planda çalışan uygulamalar pil ve bellek tüketir.")
    k.addView(bilgiKarti("Android'in sınırı",
        "Android, bir uygulamanın başka uygulamaları durdurmasına izin vermez. " +
        "\"Durdur\" sistemin uygulama bilgileri sayfasını açar; orada \"Zorla durdur\"a " +
        "dokunun. Uygulama siz açtığınızda, bir bildirim geldiğinde ya da telefon " +
        "yeniden başladığında tekrar çalışabilir. Kalıcı kısıtlama için pil ayarlarında " +
        "\"Kısıtlı\" seçin.", Renk.gri,
        a.dugme("Pil ayarları") {
            try { a.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            catch (e: Exception) { duyur("Açılamadı.") }
        }))

    val liste = uykuListe
    // null means the list has not been loaded yet. A placeholder is shown and loading starts. A
    // failed load stores an empty list, so the next render does not load again.
    if (liste == null) {
        k.addView(a.metin("Uygulamalar inceleniyor…", 14f, Renk.gri, ustBosluk = 16))
        calistir {
            val yuklenen = try { UygulamaIstat.topla(a.applicationContext) } catch (e: Exception) { emptyList() }
            a.el.post {
                uykuListe = yuklenen
                // The page is redrawn only if the user is still on it. Otherwise the loaded list
                // stays cached for the next visit.
                if (a.sayfa == "uyku") a.goster("uyku")
            }
        }
        return a.kaydirGenel(k)
    }

    val kullanim = Izin.kullanim(a)
    if (!kullanim) k.addView(kullanimKarti(
        "Son 7 günde arka planda ne kadar çalıştıklarını ölçmek için gerekir. " +
        "İzin olmadan yalnızca durdurulmamış uygulamalar listelenir."))

    // Keeps launchable non-system apps other than this one. Sorting puts not-stopped apps first
    // (false sorts before true), then longer background time (negatives count as 0), then
    // battery-exempt, then boot-start, then label. For example, an active app with 5 minutes of
    // background time comes before an active app with 0, and both come before any stopped app.
    val sirali = liste.filter { !it.sistem && it.acilabilir && it.paket != a.packageName }
        .sortedWith(compareBy<UygBilgi> { it.durdurulmus }
            .thenByDescending { max(0L, it.arkaPlan) }
            .thenByDescending { it.pilMuaf }
            .thenByDescending { it.acilistaBasla }
            .thenBy { it.etiket })
    val durdurulmayan = sirali.count { !it.durdurulmus }
    // Background time is counted only with usage access on API 29 or later. The threshold of
    // 60_000 ms is one minute.
    val uzunCalisan = if (kullanim && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        sirali.count { it.arkaPlan > 60_000 } else 0

    k.addView(a.metin(
        "$durdurulmayan uygulama durdurulmamış" +
        if (kullanim && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            " · $uzunCalisan tanesi son 7 günde arka planda çalıştı" else "",
        13f, Renk.gri, ustBosluk = 10))

    val kutu = a.dikey()
    // At most 60 rows are shown, while the summary counts above cover the whole filtered list.
    sirali.take(60).forEachIndexed { i, u ->
        if (i > 0) kutu.addView(ayrac())
        val satir = satir().apply { setPadding(a.dp(14), a.dp(10), a.dp(10), a.dp(10)) }
        satir.addView(ImageView(a).apply {
            layoutParams = LinearLayout.LayoutParams(a.dp(36), a.dp(36))
            ikonYukle(u.paket, this)
        })
        val gov = a.dikey().also { esnek(it, 12, 8) }
        gov.addView(a.metin(u.etiket, 14.5f, Renk.murekkep, true).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        val ozellikler = mutableListOf<String>()
        if (u.durdurulmus) ozellikler.add("durduruldu")
        else {
            if (u.arkaPlan > 0) ozellikler.add("arka planda " + UygulamaIstat.sure(u.arkaPlan) + " (7 gün)")
            if (u.pilMuaf) ozellikler.add("pil kısıtlaması yok")
            if (u.acilistaBasla) ozellikler.add("açılışta başlayabilir")
            // A not-stopped app with none of the flags set is described as ready to run.
            if (ozellikler.isEmpty()) ozellikler.add("çalışmaya hazır")
        }
        gov.addView(a.metin(ozellikler.joinToString(" · "), 12f,
            if (u.durdurulmus) Renk.yesil else Renk.gri, ustBosluk = 2))
        satir.addView(gov)
        if (!u.durdurulmus) satir.addView(a.dugme("Durdur") {
            // Clearing the cache means the next render of this page reloads the list and picks up
            // the stopped state from the settings page. The page itself is not redrawn here.
            UygulamaIstat.ayrintiAc(a, u.paket); uykuListe = null })
        kutu.addView(satir)
    }
    if (kutu.childCount > 0) k.addView(a.kart(kutu, 12))
    k.addView(a.dugmeSirasi(a.dugme("Yenile") {
        // Refresh clears the cache and redraws at once, so the page shows the loading path and
        // then re-renders when the load finishes.
        uykuListe = null; a.goster("uyku") }, ustBosluk = 12))
    return a.kaydirGenel(k)
}
