/*
 * Background worker that runs automatic cleaning once and posts a notification about what was
 * freed or what could still be freed. Any exception from OtoTemizlik.calistir returns success, so
 * WorkManager does not retry and no notification is shown.
 */
package org.draberio.antivirus

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Arka planda otomatik temizliği çalıştırır ve sonucu bildirimle gösterir.
 */
class TemizlikIsi(ctx: Context, p: WorkerParameters) : Worker(ctx, p) {

    override fun doWork(): Result {
        val (temizlenen, bekleyen) = try {
            OtoTemizlik.calistir(applicationContext)
        } catch (e: Exception) {
            return Result.success()
        }
        val baslik: String
        val metin: String
        when {
            temizlenen > 0L -> {
                baslik = Boyut.yaz(temizlenen) + " temizlendi"
                metin = "Otomatik temizlik güvenli türleri sildi. " +
                    (if (bekleyen > 0) "Gözden geçirip temizleyebileceğiniz " +
                        Boyut.yaz(bekleyen) + " daha var. Dokunun." else "")
            }
            // When nothing was cleaned, a notice appears only if at least 100,000,000 is pending.
            // For example, 50,000,000 pending posts nothing.
            bekleyen >= 100_000_000L -> {
                baslik = Boyut.yaz(bekleyen) + " açılabilir"
                metin = "Gözden geçirip temizleyebileceğiniz " +
                    Boyut.yaz(bekleyen) + " daha var. Dokunun."
            }
            else -> return Result.success()
        }
        // trim removes the trailing space that the cleaned branch leaves when nothing is pending.
        Bildirim.goster(applicationContext, 3, baslik,
            metin.trim(), "hizli-temizlik", "temizlik")
        return Result.success()
    }
}
