package org.draberio.antivirus

import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Zamanlanmış (otomatik) çöp temizliği. WorkManager ile pil düşük değilken çalışır.
 * Ayar; "kapali", "gunluk" veya haftalık olabilir. Arka planda yalnızca GuvenliTurler
 * kategorileri, o da yalnızca "oto_sil" açıksa silinir.
 */
object OtoTemizlik {
    /**
     * All settings share the private "ayarlar" file, so these keys must stay unique within it.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)

    /** "kapali" | "gunluk" | diğer değerler haftalık */
    fun siklik(ctx: Context): String = prefs(ctx).getString("oto_temizlik", "kapali") ?: "kapali"

    /** Sıklığı kaydeder ve zamanlamayı yeniden kurar. */
    fun siklikYaz(ctx: Context, v: String) {
        prefs(ctx).edit().putString("oto_temizlik", v).apply()
        // apply() updates the in-memory value at once, so uygula already reads the new frequency.
        uygula(ctx)
    }

    /** Zamanlamayı kur/iptal et. */
    fun uygula(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        val s = siklik(ctx)
        // Turning it off only cancels the unique work and builds no new request.
        if (s == "kapali") { wm.cancelUniqueWork("temizlik"); return }
        // Any value other than "gunluk" is treated as weekly.
        val gun = if (s == "gunluk") 1L else 7L
        // Runs only while the battery is not low, so a run can be postponed past its period.
        val koşul = Constraints.Builder().setRequiresBatteryNotLow(true).build()
        val talep = PeriodicWorkRequestBuilder<TemizlikIsi>(gun, TimeUnit.DAYS)
            .setConstraints(koşul).setInitialDelay(gun * 12, TimeUnit.HOURS).build()
        // UPDATE changes an already queued "temizlik" request in place instead of adding a second
        // one.
        wm.enqueueUniquePeriodicWork("temizlik", ExistingPeriodicWorkPolicy.UPDATE, talep)
    }

    /** Arka planda kendiliğinden silinebilecek kategori anahtarları. */
    val GuvenliTurler: Set<String> = setOf("kucukresim", "gecici", "bos", "kendi")

    /** Arka planda temizliği gerçekten yapacak miyiz? Varsayılan KAPALI. */
    fun kendiliginden(ctx: Context): Boolean = prefs(ctx).getBoolean("oto_sil", false)
    fun kendiligindenYaz(ctx: Context, acik: Boolean) = prefs(ctx).edit().putBoolean("oto_sil", acik).apply()

    /** Taramayı yapar; kapalıysa YALNIZCA öneri üretir (hiçbir şeyi silmez).
     *  Döner: (otomatik silinen, öneri yapılan) bayt. */
    fun calistir(ctx: Context): Pair<Long, Long> {
        val r = Temizlik(ctx)
        val snap = r.tara(false)
        var silinen = 0L
        // When this is off, nothing is deleted and every category only counts as a suggestion.
        if (kendiliginden(ctx)) {
            val guvenli = snap.gereksiz.filter { it.anahtar in GuvenliTurler }
            // Only items still marked selected in the safe categories are deleted.
            val oge = ArrayList<Oge>().apply { for (k in guvenli) addAll(k.ogeler.filter { it.secili }) }
            // The first component of the result is taken as the deleted byte count.
            silinen = Temizlik.sil(ctx, oge).first
        }
        // Kendiliğinden silinmeyen kategoriler ve önbellek = "öneri yapılan".
        val oneri = snap.gereksiz.filter { !(kendiliginden(ctx) && it.anahtar in GuvenliTurler) }
            .sumOf { it.seciliToplam } + max(0L, snap.onbellekToplam)
        // The timestamp is written on every run, even when nothing was deleted.
        prefs(ctx).edit().putLong("oto_son", System.currentTimeMillis()).apply()
        return silinen to oneri
    }

    /** En son otomatik temizlik zamanı (0 = hiç çalışmadı). */
    fun sonCalisma(ctx: Context): Long = prefs(ctx).getLong("oto_son", 0L)

    /** Kısayolların açtığı ana etkinlik niyeti; hedef sayfa "sayfa" ekinde taşınır. */
    fun kisayolNiyet(ctx: Context, sayfa: String): Intent =
        Intent(ctx, AnaEtkinlik::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("sayfa", sayfa).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /** Hızlı eylem kısayolları (uzun basma). */
    fun dinamikKisayollar(ctx: Context): Boolean {
        // Any failure while building or publishing shortcuts returns false and does not escalate.
        return try {
            fun maddeHazirla(id: String, ad: String, uzunAd: String, ikon: Int, sayfa: String): androidx.core.content.pm.ShortcutInfoCompat {
                val niyet = kisayolNiyet(ctx, sayfa)
                val icon = androidx.core.graphics.drawable.IconCompat.createWithResource(ctx, ikon)
                return androidx.core.content.pm.ShortcutInfoCompat.Builder(ctx, id).setShortLabel(ad).setLongLabel(uzunAd)
                    .setIcon(icon).setIntent(niyet).build()
            }
            val a = maddeHazirla("hizli", "Hızlı Temizlik", "Hızlı Temizlik", R.drawable.ks_temizlik, "hizli-temizlik")
            val b = maddeHazirla("tara", "Virüs tara", "Hızlı virüs taraması", R.drawable.ks_tara, "tara-baslat")
            androidx.core.content.pm.ShortcutManagerCompat.setDynamicShortcuts(ctx, listOf(a, b))
        } catch (_: Exception) { false }
    }

    /** Tek dokunuşla "Hızlı Temizlik"/"Tara" kısayolunu ana ekrana sabitle (izin diyaloğu çıkarır).
     *  Oluşturulan niyet, dinamikKisayollar ile aynı niyeti taşır. */
    fun sabitle(ctx: Context, kimlik: String): Boolean {
        // Below API 26 or without launcher support, it returns false before building anything.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ||
            !androidx.core.content.pm.ShortcutManagerCompat.isRequestPinShortcutSupported(ctx)) return false
        // "tara" ise tarama kısayolu, diğerleri hızlı temizlik.
        val (ad, sayfa, ikon) = if (kimlik == "tara")
            Triple("Virüs tara", "tara-baslat", R.drawable.ks_tara)
        else
            Triple("Hızlı Temizlik", "hizli-temizlik", R.drawable.ks_temizlik)
        // The id keeps the given kimlik, so different kimlik values pin separate shortcuts even
        // when they share a target.
        val id = "sabit-$kimlik"
        val niyet = kisayolNiyet(ctx, sayfa)
        val icon = androidx.core.graphics.drawable.IconCompat.createWithResource(ctx, ikon)
        val madde = androidx.core.content.pm.ShortcutInfoCompat.Builder(ctx, id)
            .setShortLabel(ad).setIcon(icon).setIntent(niyet).build()
        // With no callback, the result only tells whether the pin request was sent.
        return androidx.core.content.pm.ShortcutManagerCompat.requestPinShortcut(ctx, madde, null)
    }
}
