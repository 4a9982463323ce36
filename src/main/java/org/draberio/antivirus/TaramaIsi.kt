/*
 * Runs a quick scan as a WorkManager job, saves the result through Ayarlar and notifies only when
 * acik is above zero.
 */
package org.draberio.antivirus

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.atomic.AtomicBoolean

// Zamanlanmış tarama işi: hızlı tarama yapar, sonucu kaydeder ve
// tehdit bulunursa bildirim gösterir.
class TaramaIsi(baglam: Context, p: WorkerParameters) : Worker(baglam, p) {
    override fun doWork(): Result {
        // A fresh cancel flag that nothing else holds means this run cannot be stopped through
        // TaramaDurumu.iptal.
        val s = Tarayici(applicationContext, AtomicBoolean(false)) { }.tara(Tarayici.Hizli)
        Ayarlar.sonucYaz(applicationContext, s); if (s.acik > 0) Bildirim.goster(applicationContext, 1, "${s.acik} tehdit bulundu", "Zamanlanmış tarama tehdit buldu. Ne yapılacağını seçmek için dokunun.", "tarama")
        return Result.success()
    }
}
