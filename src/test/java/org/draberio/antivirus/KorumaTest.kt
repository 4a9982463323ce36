/*
 * Drives the protection features from a started AnaEtkinlik as a user would: planting files and
 * packages, tapping by visible text, answering dialogs and polling until background work posts
 * back. tara starts a scan through the home page's TaraDugmesi and waits for it to finish on the
 * scan page, then returns the result saved in Ayarlar. Actions on findings change both that saved
 * result and the page text, so tests usually check both. Each test begins from Ortam.hazirla.
 */
package org.draberio.antivirus

import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import androidx.work.WorkManager
import org.draberio.antivirus.Ortam.Eicar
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Protection jobs 1–6, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
class KorumaTest {
    @Before fun kur() = Ortam.hazirla()

    /**
     * Another scan type is picked by tapping its label first. The default Hızlı tarama needs no
     * tap.
     */
    private fun tara(a: AnaEtkinlik, tur: String = "Hızlı tarama"): TaramaSonucu {
        if (tur != "Hızlı tarama") tikla(a, tur)
        tiklaTara(a)
        // Waits for the running flag to clear, the scan page to show and its Yeniden tara text to
        // appear, so the result read next is the finished one.
        bekle { !TaramaDurumu.calisiyor && a.sayfa == "tarama" && yazilar(a).contains("Yeniden tara") }
        return Ayarlar.sonSonuc(app)!!
    }

    private fun tiklaTara(a: AnaEtkinlik) {
        a.goster("ana")
        // Depth-first search of the view tree for the first TaraDugmesi, because the button is
        // found by type rather than by text.
        fun bul(v: android.view.View): TaraDugmesi? = v as? TaraDugmesi ?: (v as? android.view.ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { bul(g.getChildAt(it)) } }
        // The !! fails the test if the home page has no such button. bosalt then lets the click's
        // work run.
        bul(a.window.decorView)!!.performClick()
        Ortam.bosalt()
    }

    @Test fun taramaTestDosyasiniBulurKaydederVeGosterir() {
        dosya("Download/eicar.com", Eicar.toByteArray())
        val a = ac()
        val s = tara(a)
        assertEquals(1, s.acik)
        assertEquals("Eicar-Test-Signature", s.bulgular[0].tehdit)
        // The result records signature version 1, that of the embedded database.
        assertEquals(1, s.imzaSurumu)
        assertTrue(yazilar(a).contains("1 açık tehdit"))
        assertTrue(yazilar(a).contains("eicar.com"))
    }

    @Test fun taramaIptalEdilir() {
        dosya("Download/eicar.com", Eicar.toByteArray())
        val a = ac()
        tikla(a, "Tam tarama")
        // The scan thread waits on the signature database while the user cancels.
        synchronized(ImzaVt) {
            tiklaTara(a)
            assertTrue(yazilar(a).contains("İptal"))
            tikla(a, "İptal")
        }
        bekle { !TaramaDurumu.calisiyor }
        val s = Ayarlar.sonSonuc(app)!!
        assertTrue(s.iptal)
        assertEquals("Tam tarama", s.tur)
        assertEquals(0, s.bulgular.size)
        bekle { yazilar(a).contains("Tarama yarıda kesildi.") }
    }

    @Test fun depolamaIzniYoksaSorarVeYalnizUygulamalariTarar() {
        Ortam.izin(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, false)
        dosya("Download/eicar.com", Eicar.toByteArray())
        val a = ac()
        tiklaTara(a)
        // Declining the all-files dialog still runs a scan, which records no storage permission
        // and 0 files, leaving only apps.
        diyalogDugmesi(DialogInterface.BUTTON_NEGATIVE)
        bekle { !TaramaDurumu.calisiyor && Ayarlar.sonSonuc(app) != null }
        val s = Ayarlar.sonSonuc(app)!!
        assertFalse(s.depolamaIzni)
        assertEquals(0, s.dosya)
        // "İzin ver" opens the system's all-files access screen.
        tiklaTara(a)
        diyalogDugmesi(DialogInterface.BUTTON_POSITIVE)
        // sonNiyet returns the last Intent the activity started.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Ortam.sonNiyet().action)
    }

    @Test fun dosyaBulgusuKarantinayaAlinir() {
        val f = dosya("Download/eicar.com", Eicar.toByteArray())
        val a = ac()
        tara(a)
        // A record that can't be written (a folder at each name the next seconds give) leaves the file in place.
        val kutu = File(app.filesDir, "karantina")
        val simdi = System.currentTimeMillis()
        // The names built here are the time in milliseconds, a dash, and the low 16 bits of the
        // path's hash in hex. A hash of 0x1234ABCD, for example, gives "abcd". Folders for each of
        // the next 10,001 milliseconds block the record, so quarantine must keep the file and
        // write no .tkq.
        for (t in simdi..simdi + 10_000) File(kutu, "$t-${f.path.hashCode().and(0xFFFF).toString(16)}.json").mkdirs()
        tikla(a, "Karantinaya al")
        diyalogDugmesi(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Eicar, f.readText())
        assertTrue(kutu.list()!!.none { it.endsWith(".tkq") })
        // With the blocking folders removed, the second attempt removes the file, marks the
        // finding Karantinada and leaves one quarantine entry. No open threats are shown.
        kutu.deleteRecursively()
        tikla(a, "Karantinaya al")
        diyalogDugmesi(DialogInterface.BUTTON_POSITIVE)
        assertFalse(f.exists())
        assertEquals("Karantinada", Ayarlar.sonSonuc(app)!!.bulgular[0].durum)
        assertEquals(1, Karantina.liste(app).size)
        assertTrue(yazilar(a).contains("Tehdit bulunmadı"))
    }

    @Test fun dosyaGuvenilirSayilincaSonrakiTaramadaCikmaz() {
        dosya("Download/eicar.com", Eicar.toByteArray())
        val a = ac()
        tara(a)
        // Güvenilir say marks the saved finding as ignored, and the next scan counts no open
        // threats.
        tikla(a, "Güvenilir say")
        assertEquals("Yok sayıldı", Ayarlar.sonSonuc(app)!!.bulgular[0].durum)
        assertEquals(0, tara(a).acik)
    }

    @Test fun uygulamaBulgusuKaldirilirYaDaYokSayilir() {
        val apk = dosya("apk/zararli.apk", Eicar.toByteArray())
        // paket installs a package backed by the planted APK, so the scan reports it as an app
        // finding.
        paket("com.ornek.zararli", apk)
        val a = ac()
        val s = tara(a)
        assertEquals("uygulama", s.bulgular.single().tur)
        // Uninstall: Android's screen, then the finding closes once the package is gone.
        tikla(a, "Kaldır")
        diyalogDugmesi(DialogInterface.BUTTON_POSITIVE)
        val kaldir = Ortam.sonNiyet()
        assertEquals(Intent.ACTION_DELETE, kaldir.action)
        assertEquals("package:com.ornek.zararli", kaldir.dataString)
        // The package is removed before RESULT_OK comes back, which is what lets the finding
        // become Kaldırıldı.
        shadowOf(app.packageManager).removePackage("com.ornek.zararli")
        shadowOf(a).receiveResult(kaldir, android.app.Activity.RESULT_OK, null)
        Ortam.bosalt()
        assertEquals("Kaldırıldı", Ayarlar.sonSonuc(app)!!.bulgular[0].durum)

        // Ignore: an app that stays is left out of later scans while its version stays.
        paket("com.ornek.zararli", apk)
        tara(a)
        tikla(a, "Kaldır")
        // The neutral button opens the app's details screen instead of the uninstall screen.
        diyalogDugmesi(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Ortam.sonNiyet().action)
        tikla(a, "Yok say")
        // Ignoring stores the package name joined with a version value, here 0.
        assertTrue("com.ornek.zararli:0" in Ayarlar.yoksayilanUygulamalar(app))
        assertEquals(0, tara(a).bulgular.size)
    }

    @Test fun karantinaGeriYuklenirGuvenilirSayilirSilinir() {
        val f = dosya("Download/eicar.com", Eicar.toByteArray())
        val a = ac()
        val yer = File(Ortam.kok, "Download/ikinci.com")
        // Quarantines a file directly through Karantina.al with a finding built by hand, and
        // expects a null result.
        fun karantinayaAl(yol: File) {
            yol.writeBytes(Eicar.toByteArray())
            assertEquals(null, Karantina.al(app, Bulgu("dosya", yol.name, yol.path, null, "Eicar-Test-Signature",
                "44d88612fea8a8f36de82e1278abb02f:68")))
        }
        karantinayaAl(f)
        a.goster("tarama")
        tikla(a, "Karantina")
        // Geri yükle puts the file back at its path and empties the list.
        tikla(a, "Geri yükle")
        assertTrue(f.exists())
        assertTrue(Karantina.liste(app).isEmpty())

        karantinayaAl(f)
        a.goster("karantina")
        tikla(a, "Geri yükle ve güven")
        // Geri yükle ve güven also adds the finding's key string to Ayarlar.izinli.
        assertTrue("44d88612fea8a8f36de82e1278abb02f:68" in Ayarlar.izinli(app))

        karantinayaAl(yer)
        a.goster("karantina")
        tikla(a, "Sil")
        // Cancelling the delete keeps the entry. Confirming removes it, and nothing is left at the
        // original path.
        diyalogDugmesi(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, Karantina.liste(app).size)
        tikla(a, "Sil")
        diyalogDugmesi(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Karantina.liste(app).isEmpty())
        assertFalse(yer.exists())
        assertTrue(yazilar(a).contains("Karantina boş"))
    }

    @Test fun izinDenetimiRaporu() {
        // Three packages: SMS with internet counts as one high-risk app, internet alone is neither
        // high nor medium, and the system app stays hidden until its toggle is tapped.
        paket("com.ornek.sms", izinler = arrayOf("android.permission.READ_SMS", "android.permission.INTERNET"))
        paket("com.ornek.sade", izinler = arrayOf("android.permission.INTERNET"))
        paket("com.ornek.sistem", sistem = true, izinler = arrayOf("android.permission.CAMERA"))
        val a = ac("tarama")
        tikla(a, "İzin denetimi")
        bekle { yazilar(a).contains("uygulama ·") }
        val y = yazilar(a)
        assertTrue(y, y.contains("1 yüksek, 0 orta riskli"))
        assertTrue(y.contains("SMS okuyabiliyor ve internete erişebiliyor"))
        // The high-risk app is listed before the plain one.
        assertTrue(y.indexOf("com.ornek.sms") < y.indexOf("com.ornek.sade"))
        assertFalse(y.contains("com.ornek.sistem"))
        // The toggle's label carries the count of hidden system apps, 1 here.
        tikla(a, "Sistem uygulamalarını göster (1)")
        assertTrue(yazilar(a).contains("com.ornek.sistem"))
        // The first Uygulama bilgisi and Kaldır buttons act on the top entry, com.ornek.sms.
        tikla(a, "Uygulama bilgisi")
        assertEquals("package:com.ornek.sms", Ortam.sonNiyet().dataString)
        tikla(a, "Kaldır")
        assertEquals(Intent.ACTION_DELETE, Ortam.sonNiyet().action)
    }

    @Test fun gecmisSonTaramalariGosterir() {
        dosya("Download/eicar.com", Eicar.toByteArray())
        val a = ac()
        tara(a)
        tikla(a, "Güvenilir say")
        tara(a)
        a.goster("tarama")
        tikla(a, "Tarama geçmişi")
        val y = yazilar(a)
        // The re-saved first scan appears once, in its latest state.
        assertEquals(2, Regex("Hızlı tarama · ").findAll(y).count())
        assertTrue(y.contains("1 bulgu"))
        // Tapping a history row by its summary text opens a detail dialog.
        tikla(a, "0 bulgu · 0 uygulama · 1 dosya")
        assertTrue(Ortam.sonDiyalog().isShowing)
    }

    @Test fun ayarlarKaydedilirVeTaramaYenidenZamanlanir() {
        Ortam.workManager()
        val wm = WorkManager.getInstance(app)
        val a = ac("ayarlar")
        // Only work that hasn't finished counts, so a cancelled schedule reads as empty.
        fun tarama() = wm.getWorkInfosForUniqueWork("tarama").get().filter { !it.state.isFinished }
        tikla(a, "Arşivlerin (ZIP, APK) içini tara")
        assertFalse(Ayarlar.arsivler(app))
        tikla(a, "İmzaları otomatik güncelle")
        assertFalse(Ayarlar.imzaOtomatik(app))
        tikla(a, "Güncellemeleri otomatik denetle")
        assertFalse(Ayarlar.uygulamaGuncelleme(app))
        // The toggle turns scheduled scanning off (kapali), cancels the work and hides the
        // frequency choices. Tapping it again restores weekly, and Her gün switches to daily.
        tikla(a, "Zamanlanmış tarama")
        Ortam.bosalt()
        assertEquals("kapali", Ayarlar.zamanli(app))
        assertTrue(tarama().isEmpty())
        assertFalse(yazilar(a).contains("Her gün"))
        tikla(a, "Zamanlanmış tarama")
        Ortam.bosalt()
        assertEquals("haftalik", Ayarlar.zamanli(app))
        tikla(a, "Her gün")
        assertEquals("gunluk", Ayarlar.zamanli(app))
        val is_ = tarama().single()
        // A daily period is 24 × 3600 × 1000 = 86,400,000 ms.
        assertEquals(24 * 3600 * 1000L, is_.periodicityInfo!!.repeatIntervalMillis)
        // Exactly one guncelleme work item is still listed after these changes.
        assertNotNull(wm.getWorkInfosForUniqueWork("guncelleme").get().singleOrNull())
    }

    @Test fun izinKartlariSistemEkranlariniAcarVeDonusteYenilenir() {
        // Usage access is denied, so its card shows. After access is granted and any result
        // returns, even RESULT_CANCELED, the page refreshes and the card disappears.
        Ortam.izin(AppOpsManager.OPSTR_GET_USAGE_STATS, false)
        val a = ac("ayarlar")
        tikla(a, "Kullanım erişimi")
        val istek = Ortam.sonNiyet()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, istek.action)
        Ortam.izin(AppOpsManager.OPSTR_GET_USAGE_STATS, true)
        shadowOf(a).receiveResult(istek, android.app.Activity.RESULT_CANCELED, null)
        Ortam.bosalt()
        assertFalse(yazilar(a).contains("Kullanım erişimi"))
    }
}
