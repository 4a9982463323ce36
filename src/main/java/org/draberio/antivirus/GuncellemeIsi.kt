/*
 * A background WorkManager job that, depending on two settings, refreshes the signature database
 * and checks for a newer app version. When a newer version is found it posts notification 2, which
 * opens settings. It always returns success.
 */
package org.draberio.antivirus

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class GuncellemeIsi(ctx: Context, p: WorkerParameters) : Worker(ctx, p) {
    override fun doWork(): Result {
        if (Ayarlar.imzaOtomatik(applicationContext)) {
            // Update failures are swallowed, so the version check still runs.
            try { ImzaVt.guncelle(applicationContext) } catch (e: Exception) {}
        }
        if (Ayarlar.uygulamaGuncelleme(applicationContext)) {
            Guncelleme.denetle(applicationContext).first?.let {
                Bildirim.goster(applicationContext, 2, "Yeni sürüm var",
                    "TürkAta Antivirüs ${it.version} yayımlandı. İndirmek için dokunun.", "ayarlar")
            }
        }
        return Result.success()
    }
}
