/*
 * Drives the cleaner screens of AnaEtkinlik from end to end under Robolectric. Each test first
 * builds its device state with the Ortam helpers: files with backdated modification times,
 * installed packages, storage and usage stats, and SahteMedya rows. It then opens the app at a
 * page, waits with bekle for background analysis to post its result, and taps views by their
 * visible labels. Finally it checks the rendered text, a.sayfa, the intents started, toasts, and
 * stored state such as Temizlik.temizlenenToplam. The @Before hook runs Ortam.hazirla, so shared
 * scan and cleanup state starts empty in every test.
 */
package org.draberio.antivirus

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ResolveInfo
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.ListView
import androidx.work.WorkManager
import org.draberio.antivirus.Ortam.SahteMedya
import org.draberio.antivirus.Ortam.ac
import org.draberio.antivirus.Ortam.app
import org.draberio.antivirus.Ortam.bekle
import org.draberio.antivirus.Ortam.diyalogDugmesi
import org.draberio.antivirus.Ortam.dosya
import org.draberio.antivirus.Ortam.paket
import org.draberio.antivirus.Ortam.tikla
import org.draberio.antivirus.Ortam.yazilar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager
import java.io.File

/** Cleaner jobs 11–22, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class TemizlikTest {
    @Before fun kur() = Ortam.hazirla()

    /**
     * One day in milliseconds, used as the age argument of dosya.
     */
    private val gun = 24 * 3600 * 1000L

    /**
     * Shows the page, then waits until no cleanup is running and the re-analyse button is on
     * screen, the sign that the analysis has finished.
     */
    private fun analiz(a: AnaEtkinlik, sayfa: String) {
        a.goster(sayfa)
        bekle { !TemizlikDurumu.calisiyor && yazilar(a).contains("Yeniden analiz et") }
    }

    private fun onizlemeAc(a: AnaEtkinlik, ad: String) {
        // The item appears only after the list has loaded in the background, so the test waits for
        // its label before tapping.
        bekle { Ortam.bul(a.window.decorView, ad) != null }
        tikla(a, ad)
    }

    @Test fun anaSayfaDepolamaKartiVeKarolar() {
        // An eight-day-old .part file, which the home page should report as 5 KB of junk after the
        // quick analysis.
        dosya("Download/yarim.part", ByteArray(5000), 8 * gun)
        val a = ac()
        assertTrue(yazilar(a).contains("Hızlı Temizlik'e dokunun"))
        tikla(a, "Hızlı Temizlik")
        bekle { yazilar(a).contains("Yeniden analiz et") }
        tikla(a, "Ana sayfa")
        val y = yazilar(a)
        // Sizes are shown in decimal units: 5000 bytes appear as 5 KB, just as 140,000 bytes
        // appear as 140 KB in a later test.
        assertTrue(y, y.contains("5 KB | açılabilir"))
        assertTrue(y.contains("Gereksiz dosyalar | 5 KB"))
        tikla(a, "Uygulamalar. Boyut ve kullanım")
        assertEquals("uyg-liste", a.sayfa)
    }

    @Test fun hizliTemizlikAnalizEderSilerVeSonucuGosterir() {
        val yarim = dosya("Download/yarim.part", ByteArray(5000), 8 * gun)
        // An empty folder three days old, which the clean must remove.
        val bos = File(Ortam.kok, "Eski/Bos").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 3 * gun) }
        // Creating Bos updates the modification time of its parent Eski, so Eski is backdated
        // again afterwards.
        File(Ortam.kok, "Eski").setLastModified(System.currentTimeMillis() - 3 * gun)
        // A fresh .part file with no age, which must survive the clean.
        val yeni = dosya("Download/yeni.part", ByteArray(100))
        paket("com.ornek.onbellek")
        shadowOf(app.getSystemService(android.app.usage.StorageStatsManager::class.java)).addStorageStats(
            android.os.storage.StorageManager.UUID_DEFAULT, "com.ornek.onbellek", android.os.Process.myUserHandle(),
            android.app.usage.StorageStats().apply {
                // StorageStats has no public setter for cacheBytes, so reflection writes 7,000,000
                // bytes, which the page shows as 7,0 MB.
                javaClass.getDeclaredField("cacheBytes").apply { isAccessible = true }.setLong(this, 7_000_000L)
            })
        val a = ac("hizli-temizlik")
        bekle { yazilar(a).contains("Yeniden analiz et") }
        val y = yazilar(a)
        assertTrue(y, y.contains("Geçici ve yarım kalmış dosyalar"))
        assertTrue(y.contains("Boş klasörler"))
        assertTrue(y.contains("com.ornek.onbellek | 7,0 MB"))
        tikla(a, "com.ornek.onbellek")
        // Tapping an app's cache row opens that app's system details page instead of clearing the
        // cache.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Ortam.sonNiyet().action)
        // The total is 5 KB: the aged partial file only. The 7 MB app cache is not part of it.
        tikla(a, "Temizle · 5 KB")
        diyalogDugmesi(DialogInterface.BUTTON_POSITIVE)
        bekle { yazilar(a).contains("yer açıldı") }
        assertTrue(yazilar(a).contains("5 KB yer açıldı"))
        assertFalse(yarim.exists()); assertFalse(bos.exists()); assertTrue(yeni.exists())
        // The running total of freed bytes records exactly the 5000 bytes deleted.
        assertEquals(5000L, Temizlik.temizlenenToplam(app))
        tikla(a, "Tamam")
        assertEquals("ana", a.sayfa)
    }

    @Test fun derinTemizlikKopyalarKategoriSayfasindanSilinir() {
        // Equal content makes the two files duplicates, and their ages differ by four days.
        // Together they count as 140 KB.
        val veri = ByteArray(70_000) { it.toByte() }
        val asil = dosya("Belgeler/rapor.pdf", veri, 5 * gun)
        val kopya = dosya("Belgeler/rapor (1).pdf", veri, 1 * gun)
        val a = ac()
        analiz(a, "derin-temizlik")
        assertTrue(yazilar(a).contains("Kopya dosyalar"))
        // The category switch clears and restores the whole selection.
        tikla(a, "Kopya dosyalar")
        bekle { yazilar(a).contains("2 öğe · seçili 0 B / 140 KB") }
        tikla(a, "Kopya dosyalar")
        bekle { yazilar(a).contains("2 öğe · seçili 140 KB / 140 KB") }
        // The category's summary line is also the link to that category's own page.
        tikla(a, "2 öğe · seçili 140 KB / 140 KB")
        assertEquals("temizlik-kategori", a.sayfa)
        bekle { Ortam.bul(a.window.decorView, "rapor.pdf") != null }
        Ortam.uzunBas(a, "rapor.pdf")
        // After the long press one item of 70 KB is selected; the test expects the older file to
        // remain and the newer one to be gone.
        tikla(a, "Sil · 1 öğe · 70 KB")
        diyalogDugmesi(DialogInterface.BUTTON_POSITIVE)
        bekle { ShadowToast.getTextOfLatestToast() == "70 KB yer açıldı" }
        assertTrue(asil.exists()); assertFalse(kopya.exists())
    }

    @Test fun analizIptalEdilinceGeriDoner() {
        val m = SahteMedya.kur()
        // The latch keeps the storage walk's query on the file table blocked, so the analysis is
        // still running when Vazgeç is tapped.
        m.kapi = java.util.concurrent.CountDownLatch(1)
        val a = ac("araclar")
        tikla(a, "Derin Temizleme")
        assertTrue(TemizlikDurumu.calisiyor)
        tikla(a, "Vazgeç")
        // The latch is released only after the cancel tap, so the blocked query returns and the
        // worker can observe the cancellation.
        m.kapi!!.countDown()
        bekle { !TemizlikDurumu.calisiyor }
        assertEquals("araclar", a.sayfa)
        // A cancelled analysis leaves no result and returns to the page it was started from.
        assertEquals(null, TemizlikDurumu.sonuc)
    }

    @Test fun araclarVeAnaEkranKisayolu() {
        val a = ac("araclar")
        val kisayol = shadowOf(app.getSystemService(android.content.pm.ShortcutManager::class.java))
        // With pinning unsupported, the first attempt may only show a toast; the second, with
        // support, must pin a shortcut.
        kisayol.setIsRequestPinShortcutSupported(false)
        tikla(a, "Ana ekrana kısayol")
        // Item 1 of the chooser is the scan shortcut. getChildAt may return null before the list
        // is laid out, so a blank View is passed instead.
        fun sec(i: Int) { val l: ListView = Ortam.sonDiyalog().listView; l.performItemClick(l.getChildAt(i) ?: View(app), i, i.toLong()); Ortam.bosalt() }
        sec(1)
        assertEquals("Ana ekran uygulamanız kısayol eklemeyi desteklemiyor.", ShadowToast.getTextOfLatestToast())
        kisayol.setIsRequestPinShortcutSupported(true)
        tikla(a, "Ana ekrana kısayol")
        sec(1)
        // single() also checks that exactly one shortcut was pinned.
        val pin = app.getSystemService(android.content.pm.ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("sabit-tara", pin.id)
        assertEquals("tara-baslat", pin.intent.getStringExtra("sayfa"))
        tikla(a, "Tarayıcı Temizleyici")
        assertEquals("tarayici-temizle", a.sayfa)
    }

    @Test fun otomatikTemizlikSayfasi() {
        // WorkManager must be initialised before the page schedules its periodic work.
        Ortam.workManager()
        dosya("Download/yarim.part", ByteArray(3000), 8 * gun)
        val a = ac("oto-temizlik")
        tikla(a, "Her gün")
        assertEquals("gunluk", OtoTemizlik.siklik(app))
        // Choosing daily leaves exactly one unfinished work item under the unique name "temizlik".
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("temizlik").get().count { !it.state.isFinished })
        Ortam.anahtar(a, "Güvenli türleri sormadan sil")
        // Turning silent deletion on asks for confirmation: the negative button keeps it off, and
        // the positive one turns it on.
        diyalogDugmesi(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(OtoTemizlik.kendiliginden(app))
        Ortam.anahtar(a, "Güvenli türleri sormadan sil")
        diyalogDugmesi(DialogInterface.BUTTON_POSITIVE)
        assertTrue(OtoTemizlik.kendiliginden(app))
        tikla(a, "Şimdi bir kez çalıştır")
        bekle { yazilar(a).contains("Gözden geçirilebilecek") }
        // The eight-day-old 3000-byte file is deleted without asking, so the page reports 3 KB.
        assertTrue(yazilar(a).contains("3 KB kendiliğinden temizlendi."))
    }

    @Test fun tarayiciTemizleyici() {
        paket("com.ornek.tarayici")
        // Gives the package an activity that resolves a BROWSABLE https VIEW intent, so the device
        // has a browser for the page to list.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://ornek.example/")).addCategory(Intent.CATEGORY_BROWSABLE),
            ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.ornek.tarayici"; name = "Ana" } })
        val a = ac("tarayici-temizle")
        assertTrue(yazilar(a).contains("com.ornek.tarayici"))
        tikla(a, "Önbelleği temizle")
        // Cache clearing goes through the browser's app details screen, addressed by a package:
        // URI.
        assertEquals("package:com.ornek.tarayici", Ortam.sonNiyet().dataString)
        tikla(a, "Tarayıcıyı aç")
        assertEquals("Açılamadı.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun uykuModu() {
        paket("com.ornek.arkaplan")
        val bilesen = ComponentName("com.ornek.arkaplan", "com.ornek.arkaplan.Ana")
        // A launcher activity for the package; with usage access refused, the page is still
        // expected to list it.
        shadowOf(app.packageManager).addActivityIfNotPresent(bilesen)
        shadowOf(app.packageManager).addIntentFilterForActivity(bilesen,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        Ortam.izin(AppOpsManager.OPSTR_GET_USAGE_STATS, false)
        val a = ac("uyku")
        bekle { yazilar(a).contains("uygulama durdurulmamış") }
        assertTrue(yazilar(a), yazilar(a).contains("com.ornek.arkaplan"))
        // Usage access granted on Android's screen: back on the page, the apps are measured again.
        tikla(a, "İzin ver")
        Ortam.izin(AppOpsManager.OPSTR_GET_USAGE_STATS, true)
        val simdi = System.currentTimeMillis()
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.ornek.arkaplan")
                .setFirstTimeStamp(simdi - 3_600_000).setLastTimeStamp(simdi).build().apply { mTotalTimeForegroundServiceUsed = 120_000 })
        // Delivers a RESULT_CANCELED result for the intent that İzin ver started.
        shadowOf(a).receiveResult(Ortam.sonNiyet(), Activity.RESULT_CANCELED, null)
        bekle { yazilar(a).contains("1 tanesi son 7 günde arka planda çalıştı") }
        tikla(a, "Durdur")
        // Stopping an app opens its details screen, addressed by a package: URI.
        assertEquals("package:com.ornek.arkaplan", Ortam.sonNiyet().dataString)
    }

    @Test fun depolamaSayfasi() {
        val m = SahteMedya.kur()
        // Images of 2000 and 3000 bytes make 2 files and 5 KB; the single 9000-byte video makes 9
        // KB.
        m.ekle("images", "a.jpg", ByteArray(2000), "image/jpeg")
        m.ekle("images", "b.jpg", ByteArray(3000), "image/jpeg")
        m.ekle("video", "v.mp4", ByteArray(9000), "video/mp4")
        val a = ac("depolama")
        bekle { yazilar(a).contains("Yenile") }
        val y = yazilar(a)
        assertTrue(y, y.contains("Fotoğraflar | 2 dosya · 5 KB"))
        assertTrue(y.contains("Video | 1 dosya · 9 KB"))
        // The count line opens the media browser page.
        tikla(a, "2 dosya · 5 KB")
        assertEquals("medya", a.sayfa)
        bekle { yazilar(a).contains("b.jpg") }
    }

    @Test fun medyaTarayiciListeIzgaraOnizlemeSecimSilme() {
        val m = SahteMedya.kur()
        val u = m.ekle("video", "tatil.mp4", ByteArray(9000), "video/mp4")
        m.ekle("video", "kisa.mp4", ByteArray(4000), "video/mp4")
        val a = ac("araclar")
        tikla(a, "Büyük videolar")
        onizlemeAc(a, "tatil.mp4")
        // The preview selects the item and reports it back to the list.
        val onizleme = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // "1 / 2": tatil.mp4, at 9000 bytes the larger video, comes first in size-descending
        // order.
        assertTrue(Ortam.yazilar(onizleme.window!!.decorView).contains("1 / 2"))
        Ortam.bul(onizleme.window!!.decorView, "Seçili değil; seç")!!.performClick()
        Ortam.bul(onizleme.window!!.decorView, "Kapat")!!.performClick()
        Ortam.bosalt()
        assertTrue(yazilar(a).contains("2 öğe · 1 seçili · 9 KB"))
        tikla(a, "Liste görünümü")
        // The grid-or-list choice is saved per media kind under "medya-Video"; it reads false
        // after switching to list view.
        assertFalse(app.getSharedPreferences("gorunum", 0).getBoolean("medya-Video", true))
        tikla(a, "Sil · 1 dosya · 9 KB")
        diyalogDugmesi(DialogInterface.BUTTON_POSITIVE)
        // Deletion goes through MediaStore.createDeleteRequest, which reaches SahteMedya.call with
        // the selected URI.
        assertEquals(listOf(u), m.silinecek)
        // Android's own confirmation; on approval the system deletes the rows.
        m.satirlar.removeAll { it["_id"] == u.lastPathSegment!!.toLong() }
        // Delivers RESULT_OK to the launcher registered for that IntentSender request, as the
        // system does after the user approves.
        a.activityResultRegistry.dispatchResult(shadowOf(a).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
        bekle { yazilar(a).contains("1 öğe · 0 seçili") }
        assertEquals("1 dosya silindi · 9 KB yer açıldı.", ShadowToast.getTextOfLatestToast())
        // The 9000 approved bytes are added to the running total of freed bytes.
        assertEquals(9000L, Temizlik.temizlenenToplam(app))
    }

    @Test fun fotografAnaliziKopyalari() {
        val m = SahteMedya.kur()
        // Two images with identical 6000-byte content, one five days older, form a duplicate group
        // of 2 with one photo (6 KB) offered for deletion.
        val foto = ByteArray(6000) { (it * 7).toByte() }
        m.ekle("images", "IMG_1.jpg", foto, "image/jpeg", tarih = System.currentTimeMillis() - 5 * gun)
        m.ekle("images", "IMG_1 kopya.jpg", foto, "image/jpeg")
        // A 40-day-old PNG under Pictures/Screenshots/, counted as an old screenshot.
        m.ekle("images", "Screenshot_eski.png", ByteArray(100), "image/png", "Pictures/Screenshots/", System.currentTimeMillis() - 40 * gun)
        val a = ac("araclar")
        tikla(a, "Fotoğraf analizi")
        bekle { yazilar(a).contains("fotoğraf incelendi") }
        val y = yazilar(a)
        assertTrue(y, y.contains("3 fotoğraf incelendi"))
        assertTrue(y, y.contains("Kopya fotoğraflar · 2"))
        assertTrue(y.contains("Eski ekran görüntüleri · 1"))
        assertTrue(y.contains("Sil · 1 fotoğraf · 6 KB"))
        tikla(a, "2 fotoğraf")
        assertEquals("foto-bolum", a.sayfa)
        bekle { yazilar(a).contains("IMG_1 kopya.jpg") }
        assertTrue(yazilar(a).contains("Sil · 1 fotoğraf · 6 KB"))
        // A deletion runs the analysis again on its page; if that fails, the app goes back once, to Araçlar.
        m.hata = OutOfMemoryError()
        tikla(a, "Sil · 1 fotoğraf · 6 KB")
        diyalogDugmesi(DialogInterface.BUTTON_POSITIVE)
        a.activityResultRegistry.dispatchResult(shadowOf(a).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
        // The short timeout expects the return to Araçlar within 5 seconds.
        bekle(5) { a.sayfa == "araclar" }
    }

    @Test fun fotografAnaliziHatadaGeriDoner() {
        val m = SahteMedya.kur()
        m.ekle("images", "IMG_1.jpg", ByteArray(6000), "image/jpeg")
        m.ekle("images", "IMG_2.jpg", ByteArray(6000), "image/jpeg")
        // Here hata is set before the first analysis, so opening any image fails and the app is
        // expected to return to Araçlar with a toast.
        m.hata = OutOfMemoryError()
        val a = ac("araclar")
        tikla(a, "Fotoğraf analizi")
        bekle(5) { a.sayfa == "araclar" }
        assertEquals("Analiz tamamlanamadı.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun fotografOptimizasyonu() {
        val m = SahteMedya.kur()
        // A JPEG above 1.5 MB and a 1000-byte file; the page should count one photo above 1,5 MB.
        m.ekle("images", "buyuk.jpg", jpeg(), "image/jpeg")
        m.ekle("images", "kucuk.jpg", ByteArray(1000), "image/jpeg")
        val a = ac("foto-opt")
        bekle { yazilar(a).contains("1,5 MB üstü 1 fotoğraf") }
        tikla(a, "1280 px")
        tikla(a, "1 fotoğrafın kopyasını oluştur")
        bekle { yazilar(a).contains("kopya oluşturuldu") }
        assertTrue(yazilar(a), yazilar(a).contains("1 kopya oluşturuldu"))
        // The copy is inserted as a new row with _optimize added to its name. IS_PENDING 0 shows
        // it was published after it was written.
        val kopya = m.satirlar.single { it[MediaStore.MediaColumns.DISPLAY_NAME] == "buyuk_optimize.jpg" }
        assertEquals(0, kopya[MediaStore.MediaColumns.IS_PENDING])
        tikla(a, "Asılları koru")
        bekle { yazilar(a).contains("1,5 MB üstü") }
    }

    /** A real JPEG of noise, over the 1.5 MB the page offers. */
    private fun jpeg(): ByteArray {
        // The fixed seed gives the same noise, and so the same byte size, on every run. Random
        // pixels compress poorly, so 1600×1200 at quality 0.95 comes out well above 1.5 MB, which
        // the final assertion checks.
        val r = java.util.Random(1)
        val im = java.awt.image.BufferedImage(1600, 1200, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 1200) for (x in 0 until 1600) im.setRGB(x, y, r.nextInt())
        val w = javax.imageio.ImageIO.getImageWritersByFormatName("jpeg").next()
        val p = w.defaultWriteParam.apply { compressionMode = javax.imageio.ImageWriteParam.MODE_EXPLICIT; compressionQuality = 0.95f }
        val o = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.createImageOutputStream(o).use { w.output = it; w.write(null, javax.imageio.IIOImage(im, null, null), p) }
        return o.toByteArray().also { assertTrue(it.size > 1_500_000) }
    }

    @Test fun ipuclari() {
        dosya("Download/yarim.part", ByteArray(5000), 8 * gun)
        val a = ac()
        analiz(a, "hizli-temizlik")
        a.goster("ipuclari")
        bekle { yazilar(a).contains("Yenile") }
        // The tip reuses the last quick analysis: the 5 KB partial file.
        assertTrue(yazilar(a).contains("Gereksiz dosyalar | Son taramada bulunan, güvenle silinebilecek dosyalar | 5 KB"))
        tikla(a, "Gereksiz dosyalar")
        assertEquals("hizli-temizlik", a.sayfa)
    }

    @Test fun uygulamaListesiFiltreSiraAyrintiYoksayKaldir() {
        // The default filter hides the system app, and the Sistem filter shows it.
        paket("com.ornek.bir"); paket("com.ornek.iki"); paket("com.ornek.sistem", sistem = true)
        val a = ac("uyg-liste")
        bekle { yazilar(a).contains("uygulama") && yazilar(a).contains("Sırala") }
        assertFalse(yazilar(a).contains("com.ornek.sistem"))
        tikla(a, "Sistem")
        assertTrue(yazilar(a).contains("com.ornek.sistem"))
        tikla(a, "Tümü")
        tikla(a, "Sırala")
        val l = Ortam.sonDiyalog().listView
        // Position 2 of the sort dialog selects sorting by name.
        l.performItemClick(View(app), 2, 2)
        Ortam.bosalt()
        assertTrue(yazilar(a).contains("Sıralama: Ad"))
        tikla(a, "com.ornek.iki")
        assertTrue(Ortam.sonDiyalog().isShowing)
        // On an app's dialog, the neutral button adds the app to the ignored list; later, the
        // negative button starts an ACTION_DELETE uninstall.
        diyalogDugmesi(DialogInterface.BUTTON_NEUTRAL)
        assertTrue("com.ornek.iki" in UygulamaIstat.yoksayilan(app))
        tikla(a, "Yok sayılan")
        // The ignored filter then shows only that one app.
        assertTrue(yazilar(a).contains("1 uygulama"))
        tikla(a, "com.ornek.iki")
        diyalogDugmesi(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(Intent.ACTION_DELETE, Ortam.sonNiyet().action)
    }
}
