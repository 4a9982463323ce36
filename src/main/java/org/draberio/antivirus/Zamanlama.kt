package org.draberio.antivirus

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Periyodik tarama ve bilgi güncelleme işlerinin zamanlaması.
 */
object Zamanlama {

    /**
     * Günlük bilgi güncelleme işini kurar; zamanlı tarama ayarına göre
     * tarama işini kurar ya da ayar "kapali" ise iptal eder.
     */
    fun uygula(context: android.content.Context) {
        // İki periyodik iş: günlük bilgi güncellemesi + seçilen periyotta tarama.
        val wm = WorkManager.getInstance(context)
        val ag = Constraints(NetworkType.CONNECTED, false, false, false,
                false, -1, -1, emptySet())
        // KEEP leaves an existing update job and its schedule as they are, so calling uygula
        // repeatedly does not push the next run back.
        wm.enqueueUniquePeriodicWork("guncelleme", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<GuncellemeIsi>(24, TimeUnit.HOURS)
                        .setInitialDelay(1, TimeUnit.HOURS).setConstraints(ag).build())
        if (Ayarlar.zamanli(context) == "kapali") {
            wm.cancelUniqueWork("tarama")         // kapalıysa zamanlı tarama yok
        } else {
            // Any setting other than "kapali" or "gunluk" means weekly.
            val gun = if (Ayarlar.zamanli(context) == "gunluk") 1L else 7L
            // UPDATE applies a changed period to the existing scan job. The first run waits half a
            // period: 12 h for daily, 84 h for weekly.
            wm.enqueueUniquePeriodicWork("tarama", ExistingPeriodicWorkPolicy.UPDATE,
                    PeriodicWorkRequestBuilder<TaramaIsi>(gun, TimeUnit.DAYS)
                            .setInitialDelay(12 * gun, TimeUnit.HOURS)
                            .setConstraints(Constraints(
                                    NetworkType.NOT_REQUIRED,
                                    false, false,
                                    // Pil ve depolama düşük değilken çalışır.
                                    true, true,
                                    -1, -1,
                                    emptySet()))
                            .build())
        }
    }
}
