/*
 * Runs the app's workers directly and checks the notifications they post, then opens what those
 * notifications and the dynamic shortcuts launch. Each test starts from Ortam.hazirla, and dosya
 * plants files, optionally backdated, for a worker to find. Notification id 1 belongs to the scan,
 * 2 to the new-version notice and 3 to cleanup. dokun rebuilds the activity from a notification's
 * saved intent to see which page a tap would open.
 */
package org.draberio.antivirus

import android.app.NotificationManager
import android.content.Intent
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import org.draberio.antivirus.Ortam.app
import org.draberio.antivirus.Ortam.bekle
import org.draberio.antivirus.Ortam.dosya
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/** Jobs 9 (background work and its notifications) and 10 (shortcuts). */
@RunWith(RobolectricTestRunner::class)
class IsTest {
    @Before fun kur() = Ortam.hazirla()

    /**
     * One day in milliseconds, used to backdate planted files.
     */
    private val gun = 24 * 3600 * 1000L
    private val bildirimler get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * doWork runs synchronously on the built worker, so the Result is ready when the call returns.
     */
    private inline fun <reified W : androidx.work.Worker> calistir(): ListenableWorker.Result =
        TestWorkerBuilder.from(app, W::class.java, Executors.newSingleThreadExecutor()).build().doWork()

    /** Opens what tapping the notification [id] opens. */
    private fun dokun(id: Int): AnaEtkinlik {
        // savedIntent is the Intent held by the notification's PendingIntent, so starting the
        // activity with it matches a tap.
        val niyet = shadowOf(bildirimler.getNotification(id).contentIntent).savedIntent
        return Robolectric.buildActivity(AnaEtkinlik::class.java, niyet).setup().get().also { Ortam.bosalt() }
    }

    @Test fun uygulamaAcilistaIsleriZamanlar() {
        // The test WorkManager is set up before onCreate so that the work the app enqueues can be
        // queried.
        Ortam.workManager()
        (app as Uygulama).onCreate()
        val wm = WorkManager.getInstance(app)
        fun durum(ad: String) = wm.getWorkInfosForUniqueWork(ad).get().map { it.state }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), durum("guncelleme"))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), durum("tarama"))
        // Cleanup work exists only after a frequency is written, here weekly, while update and
        // scan work are enqueued at start.
        assertTrue(durum("temizlik").isEmpty())
        OtoTemizlik.siklikYaz(app, "haftalik")
        assertEquals(listOf(WorkInfo.State.ENQUEUED), durum("temizlik"))
        // onCreate also creates two notification channels.
        assertEquals(2, bildirimler.notificationChannels.size)
    }

    @Test fun zamanliTaramaTehditBildirirVeSayfasiniAcar() {
        assertEquals(ListenableWorker.Result.success(), calistir<TaramaIsi>())
        // A scan that finds nothing still succeeds and posts no notification.
        assertNull(bildirimler.getNotification(1))
        dosya("Download/eicar.com", Ortam.Eicar.toByteArray())
        calistir<TaramaIsi>()
        val n = bildirimler.getNotification(1)
        assertEquals("1 tehdit bulundu", shadowOf(n).contentTitle)
        val a = dokun(1)
        assertEquals("tarama", a.sayfa)
        assertTrue(Ortam.yazilar(a).contains("1 açık tehdit"))
    }

    @Test fun otomatikTemizlikBildirimi() {
        calistir<TemizlikIsi>()
        assertNull(bildirimler.getNotification(3))
        // The candidate is a 4000-byte partial download that is 8 days old. With automatic cleanup
        // switched on, the title reports it as 4 KB on the temizlik channel.
        dosya("Download/yarim.part", ByteArray(4000), 8 * gun)
        OtoTemizlik.kendiligindenYaz(app, true)
        calistir<TemizlikIsi>()
        val n = bildirimler.getNotification(3)
        assertEquals("4 KB temizlendi", shadowOf(n).contentTitle)
        assertEquals("temizlik", n.channelId)
        val a = dokun(3)
        assertEquals("hizli-temizlik", a.sayfa)
        // The cleanup run time is recorded.
        assertTrue(OtoTemizlik.sonCalisma(app) > 0)
    }

    @Test fun gunlukGuncellemeIsi() {
        Ortam.sunucu()
        // Unreachable servers: the run still ends well, with nothing changed.
        System.setProperty("https.proxyPort", "1")
        try { assertEquals(ListenableWorker.Result.success(), calistir<GuncellemeIsi>()) } finally { System.setProperty("https.proxyPort", "18443") }
        assertEquals(1, ImzaVt.bilgi!!.daily)
        calistir<GuncellemeIsi>()
        assertEquals(2, ImzaVt.bilgi!!.daily)
        // The stand-in's feed is not signed by the app's key: no "new version" notification.
        assertNull(bildirimler.getNotification(2))
    }

    @Test fun kisayollarSayfaAcarVeTaramaBaslatir() {
        // Exactly two dynamic shortcuts exist, keyed by the ids hizli and tara.
        val kisayollar = ShortcutManagerCompat.getDynamicShortcuts(app).associateBy { it.id }
        assertEquals(setOf("hizli", "tara"), kisayollar.keys)
        dosya("Download/eicar.com", Ortam.Eicar.toByteArray())
        // The tara shortcut opens the scan page and starts a quick scan, so the test waits for a
        // saved result with no scan still running.
        val tara = Robolectric.buildActivity(AnaEtkinlik::class.java, Intent(kisayollar.getValue("tara").intent)).setup().get()
        bekle { Ayarlar.sonSonuc(app) != null && !TaramaDurumu.calisiyor }
        assertEquals("Hızlı tarama", Ayarlar.sonSonuc(app)!!.tur)
        assertEquals("tarama", tara.sayfa)
        // The hizli shortcut opens the quick-cleanup page.
        val kontrol = Robolectric.buildActivity(AnaEtkinlik::class.java, Intent(kisayollar.getValue("hizli").intent)).setup()
        val temizlik = kontrol.get()
        assertEquals("hizli-temizlik", temizlik.sayfa)
        // A running activity gets the shortcut as a new intent.
        kontrol.newIntent(Intent(kisayollar.getValue("tara").intent))
        // The running activity switches to the scan page instead of a new one being built.
        assertEquals("tarama", temizlik.sayfa)
        // Waits for both background jobs to stop so that nothing spills into the next test.
        bekle { !TaramaDurumu.calisiyor && !TemizlikDurumu.calisiyor }
    }
}
