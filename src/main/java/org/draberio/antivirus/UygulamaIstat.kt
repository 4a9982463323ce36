/*
 * Builds one UygBilgi per installed package with a label, flags and install times, and then, only
 * when Izin.kullanim grants usage access, fills in the measured fields. Storage sizes, foreground
 * time, open and event counts, and per-uid network bytes each come from their own system service
 * in their own try block, so one failing source leaves the others intact. Storage sizes also feed
 * a JSON snapshot file in filesDir, from which boyutGecmisi derives each package's size change
 * over the last day or more. The same object also opens the system app-details screen, formats
 * durations, and keeps a toggled set of ignored packages in the "ayarlar" preferences.
 */
package org.draberio.antivirus

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.app.usage.StorageStatsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import java.io.File

/**
 * Uygulama istatistiklerini toplayan yardımcı.
 *
 *  - [topla]: yüklü uygulamalar ve (kullanım izni varsa) ekran süresi,
 *    depolama, boyut değişimi, açılma/bildirim sayıları, son kullanım ve
 *    veri kullanımı.
 *  - [boyutGecmisi]: depolama anlık görüntülerinden boyut değişimini çıkarır.
 *  - [ayrintiAc]: sistem uygulama bilgileri ekranını açar.
 *  - [sure]: milisaniyeyi "sa dk" metnine çevirir.
 */
object UygulamaIstat {

    /** Toplama penceresi (gün) — ekran süresi, olaylar ve veri kullanımı. */
    const val Gun = 7

    /**
     * One day in milliseconds (24 × 3600 × 1000); the 20-hour threshold used below is GunMs minus
     * 4 × 3,600,000.
     */
    private const val GunMs = 86_400_000L

    /**
     * Depolama boyutlarının anlık görüntülerini saklar (en fazla 10 kayıt)
     * ve boyut değişimini en yakın eski görüntüye göre hesaplar.
     */
    private fun boyutGecmisi(context: Context, liste: List<UygBilgi>) {
        // The file holds a JSON array of {"t": time, "b": {package: size}} objects in time order,
        // because new snapshots are only ever appended at the end.
        val dosya = File(context.filesDir, "boyut-gecmisi.json")
        val gecmis = try {
            // A missing or unparsable file throws, and the code then starts from an empty history
            // instead of failing.
            org.json.JSONArray(dosya.readText())
        } catch (e: Exception) {
            org.json.JSONArray()
        }
        val simdi = System.currentTimeMillis()
        // Değişim = şu anki boyut − en az 20 saat önceki en yakın anlık görüntü.
        var tabanObj: org.json.JSONObject? = null
        for (i in 0 until gecmis.length()) {
            val o = gecmis.getJSONObject(i)
            // Picks the newest snapshot that is at least 20 hours old; with snapshots from 50 h
            // and 30 h ago, the 30 h one wins.
            if (simdi - o.getLong("t") >= GunMs - 4 * 3_600_000L &&
                (tabanObj == null || o.getLong("t") > tabanObj.getLong("t"))
            ) {
                tabanObj = o
            }
        }
        if (tabanObj != null) {
            val taban = tabanObj.getJSONObject("b")
            // Whole days elapsed, rounded down but at least 1: 30 h gives 1, 50 h gives 2, and 20
            // h gives 0, which is raised to 1.
            val gun = ((simdi - tabanObj.getLong("t")) / GunMs).toInt().coerceAtLeast(1)
            for (b in liste) {
                // Packages with an unknown size (negative) or missing from the baseline snapshot
                // keep their default change values.
                if (b.boyut >= 0 && taban.has(b.paket)) {
                    b.boyutDegisim = b.boyut - taban.getLong(b.paket)
                    b.degisimGun = gun
                }
            }
        }
        // Son görüntüden en az 20 saat geçtiyse yenisini ekle, en eskileri at.
        val sonZaman = if (gecmis.length() > 0) gecmis.getJSONObject(gecmis.length() - 1).getLong("t") else 0L
        // On an empty history sonZaman is 0, so the first call always writes a snapshot; after
        // that, at most one is added per 20 hours.
        if (simdi - sonZaman >= GunMs - 4 * 3_600_000L) {
            val b = org.json.JSONObject()
            for (uyg in liste) if (uyg.boyut >= 0) b.put(uyg.paket, uyg.boyut)
            val yeni = org.json.JSONArray()
            // Copies only the last Gun + 2 = 9 entries, so the file holds at most 10 snapshots
            // once the new one is appended.
            for (i in maxOf(0, gecmis.length() - (Gun + 2)) until gecmis.length()) yeni.put(gecmis.get(i))
            yeni.put(org.json.JSONObject().put("t", simdi).put("b", b))
            dosya.writeText(yeni.toString())
        }
    }

    /**
     * The same "ayarlar" preferences file stores the ignore set used by yoksayilan and
     * yoksayDegistir.
     */
    private fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)

    /**
     * Returns false instead of throwing when no activity can handle the intent or the start fails.
     */
    public fun ayrintiAc(context: Context, paket: String): Boolean = try {
        // NEW_TASK is needed because the context may be an application or service context rather
        // than an Activity.
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$paket")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) { false }

    /**
     * Examples: −1 → "—", 0 → "0 dk", 30,000 → "1 dk'dan az", 1,500,000 → "25 dk", 3,900,000 (65
     * min) → "1 sa 5 dk"; minutes are rounded down.
     */
    public fun sure(ms: Long): String {
        if (ms < 0) return "—"
        val dk = ms / 60000
        if (dk < 1) return if (ms > 0) "1 dk'dan az" else "0 dk"
        val sb = StringBuilder()
        if (dk >= 60) { sb.append(dk / 60).append(" sa "); sb.append(dk % 60).append(" dk") } else sb.append(dk).append(" dk")
        return sb.toString()
    }

    /** Yüklü uygulamaları ve (kullanım izni varsa) ekran süresi, depolama,
     *  boyut değişimi, açılma/bildirim sayıları, son kullanım ve veriyi toplar. */
    fun topla(context: Context): List<UygBilgi> {
        val pm = context.packageManager
        val erisim = Izin.kullanim(context)
        val pil = context.getSystemService(PowerManager::class.java)
        // GET_PERMISSIONS is requested so that requestedPermissions is filled for the
        // boot-permission check below.
        val paketler = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        val liste = paketler.mapNotNull { pi ->
            val ai = pi.applicationInfo ?: return@mapNotNull null
            UygBilgi(
                pi.packageName,
                pm.getApplicationLabel(ai).toString(),
                (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                pm.getLaunchIntentForPackage(pi.packageName) != null,
                pi.firstInstallTime,
                pi.lastUpdateTime,
                ai.uid,
            ).also {
                // A null PowerManager or any failure counts as not exempt.
                it.pilMuaf = try { pil!!.isIgnoringBatteryOptimizations(pi.packageName) } catch (e: Exception) { false }
                it.acilistaBasla = pi.requestedPermissions?.contains("android.permission.RECEIVE_BOOT_COMPLETED") == true
                it.durdurulmus = (ai.flags and ApplicationInfo.FLAG_STOPPED) != 0
            }
        }

        // Without usage access, only the package-level fields are returned, and the measured
        // fields keep their defaults.
        if (!erisim) return liste
        val harita = liste.associateBy { it.paket }
        val simdi = System.currentTimeMillis()
        // Every usage, event and data query below uses this same Gun-day window, except the
        // last-used query, which looks back 365 days.
        val baslangic = simdi - Gun * GunMs

        // Depolama: uygulama, veri ve önbellek boyutları; ardından boyut geçmişi güncellenir.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val sm = context.getSystemService(StorageStatsManager::class.java)
            for (b in liste) {
                try {
                    val st = sm!!.queryStatsForPackage(StorageManager.UUID_DEFAULT, b.paket, Process.myUserHandle())
                    b.uygBoyut = st.appBytes
                    b.veriBoyut = st.dataBytes
                    b.onbellek = st.cacheBytes
                    // The total excludes the cache; if the query throws for a package, its size
                    // fields stay at their defaults.
                    b.boyut = st.appBytes + st.dataBytes
                } catch (e: Exception) {}
            }
            // This must run after the loop above, because it reads the boyut values just filled
            // in.
            boyutGecmisi(context, liste)
        }

        // Ekran süresi / arka plan + son kullanım — UsageStats paketi
        val usm = context.getSystemService(UsageStatsManager::class.java)
        try {
            // Results are keyed by package; packages not in the installed list are skipped through
            // the harita lookup.
            for ((paket, us) in usm!!.queryAndAggregateUsageStats(baslangic, simdi)) {
                harita[paket]?.let {
                    it.ekranSuresi = us.totalTimeInForeground
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        it.arkaPlan = us.totalTimeForegroundServiceUsed
                    }
                }
            }
            // Son kullanım: geniş pencere
            for ((paket, us) in usm.queryAndAggregateUsageStats(simdi - 365 * GunMs, simdi)) {
                harita[paket]?.let {
                    if (us.lastTimeUsed > 0) it.sonKullanim = us.lastTimeUsed
                }
            }
            // Negative values left over from the defaults become 0, so with access granted these
            // show as 0 rather than unknown; arkaPlan is only clamped on Android Q and later,
            // where it was actually queried.
            liste.forEach {
                if (it.ekranSuresi < 0) it.ekranSuresi = 0
                if (it.arkaPlan < 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) it.arkaPlan = 0
                if (it.sonKullanim < 0) it.sonKullanim = 0
            }
        } catch (e: Exception) {}

        // Açılma ve bildirim sayıları — olay akışı
        try {
            val events = usm!!.queryEvents(baslangic, simdi)
            val ev = UsageEvents.Event()
            val acilma = HashMap<String, Int>()
            val bildirim = HashMap<String, Int>()
            var sonFg: String? = null
            while (events.hasNextEvent()) {
                events.getNextEvent(ev)
                when (ev.eventType) {
                    UsageEvents.Event.ACTIVITY_RESUMED -> {
                        // An open is counted only when the resumed package differs from the
                        // previous one, so the sequence A, A, B, A counts A twice and B once.
                        if (ev.packageName != sonFg) acilma[ev.packageName] = (acilma[ev.packageName] ?: 0) + 1
                        sonFg = ev.packageName
                    }
                    // Bildirim olayı
                    12 -> {
                        bildirim[ev.packageName] = (bildirim[ev.packageName] ?: 0) + 1
                    }
                }
            }
            liste.forEach {
                it.acilma = acilma[it.paket] ?: 0
                it.bildirim = bildirim[it.paket] ?: 0
            }
        } catch (e: Exception) {}

        // Veri kullanımı (wifi + mobil, alınan + gönderilen, son Gun gün)
        try {
            val ns = context.getSystemService(NetworkStatsManager::class.java)
            // Byte totals are keyed by uid, so packages that share a uid all get the same combined
            // total.
            val veri = HashMap<Int, Long>()
            listOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE).forEach { tip ->
                try {
                    val istat = ns!!.querySummary(tip, null, baslangic, simdi)
                    // One Bucket is reused, and getNextBucket overwrites its fields on each step.
                    val bucket = NetworkStats.Bucket()
                    while (istat.hasNextBucket()) {
                        istat.getNextBucket(bucket)
                        // Wi-Fi and mobile, received and sent bytes all add into one total per
                        // uid.
                        veri[bucket.uid] = (veri[bucket.uid] ?: 0L) + bucket.rxBytes + bucket.txBytes
                    }
                    istat.close()
                } catch (e: Exception) {}
            }
            // Apps with no bucket in either network type get 0.
            liste.forEach { it.veri = veri[it.uid] ?: 0L }
        } catch (e: Exception) {}

        return liste
    }

    /** Kullanıcının yoksaydığı paketler. */
    fun yoksayilan(context: Context): Set<String> =
        getPreferences(context).getStringSet("liste_yoksay", emptySet()) ?: emptySet()

    fun yoksayDegistir(context: Context, paket: String) {
        // The set is copied before it is changed, because Android does not allow changes to the
        // set returned by getStringSet.
        val s = yoksayilan(context).toMutableSet()
        // Toggles the package: it is removed if present and added otherwise.
        if (!s.remove(paket)) s.add(paket)
        getPreferences(context).edit().putStringSet("liste_yoksay", s).apply()
    }
}
