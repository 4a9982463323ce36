package org.draberio.antivirus

import android.app.usage.StorageStatsManager
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.MediaStore
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Temizlik motoru: depolamayi yuruyerek temizlenebilir ve onerilen dosyalari
 * kategorilere ayirir; APK'lari paket adi + surumle degerlendirir.
 */
@Suppress("DEPRECATION")
class Temizlik(
    private val ctx: Context,
    private val iptal: AtomicBoolean = AtomicBoolean(false),
    private val bildir: (TemizlikIlerleme) -> Unit = {},
) {
    // Kurulu paketler tek seferde: paket adi -> surum kodu.
    private val pm = ctx.packageManager
    // Queried at most once per instance, and only when first used.
    private val kurulu: Map<String, Long> by lazy {
        pm.getInstalledPackages(0).associate { paket ->
            paket.packageName to (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) paket.longVersionCode else @Suppress("DEPRECATION") paket.versionCode.toLong())
        }
    }
    private var sayac = 0
    private var tahmin = 1

    /**
     * Bir Android/ klasorunun paket alt klasorlerini incele: paketi kurulu degilse
     * artik adayidir. Icinde medya dosyasi olan klasorler varsayilan olarak
     * SECILMEZ, yalniz gosterilir.
     */
    private fun androidKlasoru(androidDizini: File, artik: Kategori) {
        // Above API 29, only media/ is scanned.
        val paketKokleri = mutableListOf(File(androidDizini, "media"))
        // data/ ve obb/ yalnizca eski surumlerde erisilebilir
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            paketKokleri.add(File(androidDizini, "data")); paketKokleri.add(File(androidDizini, "obb"))
        }
        for (kok in paketKokleri) {
            for (pk in kok.listFiles().orEmpty()) {
            // Skips non-folders, names without a dot, installed packages and this app's own
            // package.
            if (!pk.isDirectory || !pk.name.contains('.') || kurulu.containsKey(pk.name) || pk.name == ctx.packageName) continue
            // alt klasorlerde de (8 seviyeye kadar) medya dosyasi ara
            val icindeMedya = pk.walkTopDown().maxDepth(8).any {
                it.isFile && it.extension.lowercase() in MedyaUzanti
            }
            artik.ogeler.add(Oge(pk.absolutePath, klasorBoyutu(pk), "Android/${kok.name}/${pk.name}" +
                    (if (icindeMedya) " · içinde medya var" else ""),
                // icinde medya varsa varsayilan secili DEGIL: kullanici bakip karar versin
                varsayilanSecili = !icindeMedya, tarih = pk.lastModified(), klasor = true))
            }
        }
    }

    // ------------------------------------------------------------------ kesif

    /** APK dosyasini paket adina gore siniflandir: kurulu + >= surum ise secili gelir. */
    private fun apkOge(f: File, yolEtiket: String): Oge {
        // A parse error is treated like a null result: labelled unreadable and left unselected.
        val paket = try {
            pm.getPackageArchiveInfo(f.absolutePath, 0)
        } catch (e: Exception) { null }
        if (paket == null) {
            return Oge(f.absolutePath, f.length(), "$yolEtiket · okunamayan paket",
                varsayilanSecili = false, tarih = f.lastModified())
        }
        val surum = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) paket.longVersionCode else @Suppress("DEPRECATION") paket.versionCode.toLong()
        // This local shadows the map; from here on, kurulu is the installed version code.
        val kurulu = kurulu[paket.packageName]
        return when {
            kurulu == null -> Oge(f.absolutePath, f.length(), "$yolEtiket · uygulama yüklü değil",
                varsayilanSecili = false, tarih = f.lastModified())
            // An installed version that is equal or newer makes the file redundant. A newer APK
            // stays unselected.
            kurulu >= surum -> Oge(f.absolutePath, f.length(), "$yolEtiket · uygulama yüklü",
                varsayilanSecili = true, tarih = f.lastModified())
            else -> Oge(f.absolutePath, f.length(), "$yolEtiket · yüklü olandan yeni sürüm",
                varsayilanSecili = false, tarih = f.lastModified())
        }
    }

    /** Toplam dosya sayisini MediaStore'dan tahmin et (ilerleme orani icin). */
    private fun dosyaSayisiTahmini(): Int {
        return try {
            ctx.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf("_id"), null, null, null)?.use { it.count } ?: 1
        } catch (e: Exception) { 1 }
    }

    /** Kopya dosyalari: ayni BOYUTTAKI adaylari gercekten icerik karsilastir (md5). */
    private fun kopyalariBul(boyutGruplari: HashMap<Long, MutableList<File>>, kopya: Kategori) {
        // Only size groups with at least two files can hold duplicates.
        val adaylar = boyutGruplari.values.filter { it.size > 1 }
        for ((gi, grup) in adaylar.withIndex()) {
            if (iptal.get()) return
            if (gi % 20 == 0) bildir(TemizlikIlerleme(0.75f, "Kopya dosyalar karşılaştırılıyor", grup.first().name))
            // boyut ayni ama icerik ayni olmayabilir: icerik basina grupla
            val icerikGruplari = grup.groupBy { Ozet.md5(it) }.filterKeys { it != null }
            for ((_, altGrup) in icerikGruplari) {
                if (altGrup.size < 2) continue
                // en eski korunur; digerleri kopya olarak onerilir
                for ((i, f) in altGrup.sortedBy { it.lastModified() }.withIndex()) {
                    kopya.ogeler.add(Oge(f.absolutePath, f.length(),
                        f.absolutePath.removePrefix(Environment.getExternalStorageDirectory().absolutePath).trimStart('/') +
                        (if (i == 0) " · asıl (korunur)" else " · kopya"),
                        varsayilanSecili = i > 0, tarih = f.lastModified()))
                }
            }
        }
    }

    // ------------------------------------------------------------------ tarama

    /**
     * Cihazi yurur, kategorileri doldurur ve sonucu dondurur.
     * [derin]: buyuk dosya esigi dusurulur (50 MB) ve kopya karsilastirmasi acilir.
     */
    fun tara(derin: Boolean): TemizlikSonucu {
        val tum = Izin.tumDosyalar(ctx)
        val kullanimIzni = Izin.kullanim(ctx)

        val kategoriler = listOf(
            Kategori("kucukresim", "Küçük resim önbellekleri",
                "Galeri uygulamalarının oluşturduğu önizleme resimleri. Silinirse gerektiğinde yeniden oluşturulur."),
            Kategori("apk", "Kurulum dosyaları (APK)",
                "İndirilmiş uygulama kurulum dosyaları. Uygulama zaten yüklüyse dosyaya gerek yoktur."),
            Kategori("gecici", "Geçici ve yarım kalmış dosyalar",
                "Bir haftadan eski geçici dosyalar ve tamamlanmamış indirmeler."),
            Kategori("bos", "Boş klasörler",
                "İçinde hiçbir dosya olmayan klasörler."),
            Kategori("artik", "Kaldırılmış uygulama artıkları",
                "Artık yüklü olmayan uygulamalardan kalan klasörler. İçinde medya varsa " +
                "varsayılan olarak seçilmez; göz atın."),
            Kategori("kendi", "Bu uygulamanın önbelleği",
                "TürkAta Antivirüs'ün kendi geçici dosyaları."),
        )
        val buyukEsik = if (derin) DerinBuyuk else Buyuk
        val buyuk = Kategori("buyuk", "Büyük dosyalar",
            "${Boyut.yaz(buyukEsik)} ve üstü dosyalar. Gerçekten gerekip gerekmediğine siz karar verin.")
        val eski = Kategori("eski", "Eski indirmeler",
            "İndirilenler klasöründe 90 günden eski dosyalar.")
        val kopya = Kategori("kopya", "Kopya dosyalar",
            "İçeriği birebir aynı olan dosyalar. Her gruptan biri seçilmeden bırakılır.")

        // List destructuring stops at component5, so the sixth category is taken by index.
        val (kucukResim, apk, gecici, bos, artik) = kategoriler
        val kendi = kategoriler[5]

        // --- kendi onbelleklerimiz (izinden bagimsiz) ---
        for (k in listOfNotNull(ctx.cacheDir, ctx.externalCacheDir)) {
            k.listFiles()?.forEach { f ->
                val boyut = klasorBoyutu(f)
                if (boyut > 0) kendi.ogeler.add(
                    Oge(f.absolutePath, boyut, "", varsayilanSecili = true, tarih = f.lastModified(), klasor = f.isDirectory))
            }
        }

        if (tum) {
            val kok = Environment.getExternalStorageDirectory()
            // At least 1, so the progress division below never divides by zero.
            tahmin = dosyaSayisiTahmini().coerceAtLeast(1)
            val simdi = System.currentTimeMillis()
            // boyut -> dosyalar (kopya adaylari)
            val boyutGrubu = HashMap<Long, MutableList<File>>()
            bildir(TemizlikIlerleme(0.01f, "Dosyalar inceleniyor", ""))

            // Recursive yuruyus: dosyalari bir kez gorur; klasorun bos olup
            // olmadigi cocuklarin sonucundan cikar. Klasor bossa true doner.
            fun gez(dizin: File, derinlik: Int, kucukResimMi: Boolean): Boolean {
                // Too deep (more than 16 levels) or unreadable returns false, meaning "not empty",
                // so such folders are never proposed as empty.
                if (iptal.get() || derinlik > 16) return false
                val alt = dizin.listFiles() ?: return false
                var hepsiBos = true
                for (f in alt) {
                    if (iptal.get()) return false
                    val goreli = f.absolutePath.removePrefix(kok.absolutePath).trimStart('/')
                    if (f.isDirectory) {
                        // sembolik link: gercek yol taranan yolla uyusmuyorsa gec (donguye girmesin)
                        if (isLink(f)) { hepsiBos = false; continue }
                        val ad = f.name.lowercase()
                        // The top-level Android folder goes to androidKlasoru and is never walked
                        // here.
                        if (derinlik == 0 && ad == "android") { androidKlasoru(f, artik); hepsiBos = false; continue }
                        // The thumbnail flag is inherited by every folder below `.thumbnails`.
                        val bosMu = gez(f, derinlik + 1, kucukResimMi || ad == ".thumbnails")
                        // kokteki sistem klasorleri, gizli klasorler ve son 24 saatte
                        // degisen klasorler bos olarak onerilmez
                        val korunan = derinlik == 0 && ad in Korunan
                        // 24 h = 86,400,000 ms.
                        val yeniymis = simdi - f.lastModified() <= 24L * 3600 * 1000
                        // A child added to the empty list leaves hepsiBos true, so a parent
                        // holding only empty folders is itself empty. Its children are pruned
                        // below.
                        if (bosMu && !korunan && !ad.startsWith(".") && !yeniymis) {
                            bos.ogeler.add(Oge(f.absolutePath, 0L, goreli, varsayilanSecili = true,
                                tarih = f.lastModified(), klasor = true))
                        } else hepsiBos = false
                        continue
                    }
                    // dosya
                    hepsiBos = false
                    // Reports progress every 200 files. The ratio is capped at 0.97 and scaled
                    // into the 0–0.75 band. For example, 3000 of 4000 estimated files gives 0.75 ×
                    // 0.75 = 0.5625.
                    if (++sayac % 200 == 0) {
                        bildir(TemizlikIlerleme(
                            (sayac.toFloat() / tahmin).coerceAtMost(0.97f) * 0.75f,
                            "Dosyalar inceleniyor", goreli))
                    }
                    val boyut = f.length()
                    val mtime = f.lastModified()
                    val uzanti = f.extension.lowercase()
                    when {
                        kucukResimMi -> kucukResim.ogeler.add(
                            Oge(f.absolutePath, boyut, goreli, varsayilanSecili = true, tarih = mtime))
                        uzanti == "apk" || uzanti == "apks" || uzanti == "xapk" ->
                            apk.ogeler.add(apkOge(f, goreli))
                        // bir haftadan eski gecici dosyalar
                        Gecici.contains(uzanti) && simdi - mtime > 7L * 24 * 3600 * 1000 ->
                            gecici.ogeler.add(Oge(f.absolutePath, boyut, goreli, varsayilanSecili = true, tarih = mtime))
                        else -> {
                            // The size check wins, so a large file under Download/ appears only as
                            // large, not as old.
                            if (boyut >= buyukEsik)
                                buyuk.ogeler.add(Oge(f.absolutePath, boyut, goreli, varsayilanSecili = false, tarih = mtime))
                            else if (goreli.startsWith("Download/", true) && simdi - mtime > EskiIndirme)
                                eski.ogeler.add(Oge(f.absolutePath, boyut, goreli, varsayilanSecili = false, tarih = mtime))
                            // her dosyayi boyutuna gore grupla: kopya olabilecekler ayni boyutta toplanir
                            if (derin && boyut >= 64 * 1024) boyutGrubu.getOrPut(boyut) { ArrayList() }.add(f)
                        }
                    }
                }
                return hepsiBos
            }
            gez(kok, 0, false)

            // --- Kopya dosyalar (yalniz derin modda; ayni boyut + icerik) ---
            if (derin && !iptal.get()) kopyalariBul(boyutGrubu, kopya)

            // Ust klasoru de bos listesindeyse alt klasor ayrica gosterilmez.
            val listedeKi = bos.ogeler.map { it.yol }.toSet()
            // Walks every ancestor, not just the parent. For example, if both a and a/b/c are
            // listed, a/b/c is removed.
            bos.ogeler.removeAll { o ->
                var ust = File(o.yol).parentFile
                while (ust != null) {
                    if (ust.absolutePath in listedeKi) return@removeAll true
                    ust = ust.parentFile
                }
                false
            }
        }

        // --- uygulama basi ONBELLEK: Kullanim Erisimi ile ---
        bildir(TemizlikIlerleme(0.78f, "Uygulama önbellekleri ölçülüyor", ""))
        // Cancellation yields -1, the same marker as "not measurable".
        val onbellekSonuc = if (iptal.get()) Pair(-1L, emptyList<UygOnbellek>())
                            else onbellekler(ctx) { i, n, ad ->
                                if (i % 10 == 0) bildir(TemizlikIlerleme(0.78f + 0.21f * i / maxOf(1, n), "Uygulama önbellekleri ölçülüyor", ad))
                            }
        val onbellekToplam = onbellekSonuc.first
        val onbellekler = onbellekSonuc.second
        bildir(TemizlikIlerleme(1f, "Bitti", ""))

        // Temizlenebilirler: bos olmayan kategoriler, buyukten kucuge sirali
        val temizlenebilir = listOf(kucukResim, apk, gecici, artik, bos, kendi).filter { it.ogeler.isNotEmpty() }
        temizlenebilir.forEach { k -> if (k.ogeler.size > 1) k.ogeler.sortByDescending { it.boyut } }
        // Onerilenler: varsayilan olarak secilmez, kullanici karar verir
        val onerilen = listOf(buyuk, eski, kopya).filter { it.ogeler.isNotEmpty() }

        if (buyuk.ogeler.size > 1) buyuk.ogeler.sortByDescending { it.boyut }
        // Old downloads are sorted oldest first; the other lists are sorted largest first.
        if (eski.ogeler.size > 1) eski.ogeler.sortBy { it.tarih }

        val sonuc = TemizlikSonucu(System.currentTimeMillis(), derin,
            temizlenebilir, onerilen, onbellekToplam, onbellekler, tum, kullanimIzni)
        // iptal edilen taramanin ozeti yazilmaz
        if (!iptal.get()) ozetYaz(ctx, sonuc)
        return sonuc
    }

    companion object {
        /**
         * Decimal bytes: 100 MB normally, 50 MB in deep mode.
         */
        const val Buyuk = 100_000_000L
        const val DerinBuyuk = 50_000_000L
        /** 90 gunden eski indirmeler "eski" sayilir. */
        const val EskiIndirme = 90L * 24 * 3600 * 1000

        // Kok dizinde bu adlardaki klasorler bos olsalar da onerilmez (kucuk harfle karsilastirilir).
        private val Korunan = setOf(
            "android", "dcim", "download", "downloads",
            "pictures", "music", "movies", "documents", "alarms",
            "notifications", "podcasts", "ringtones", "audiobooks",
            "recordings", "screenshots", "camera", "bluetooth",
            "data", "obb", "media"
        )
        private val Gecici = setOf("tmp", "temp", "crdownload", "part", "partial", "download-tmp")
        private val MedyaUzanti = setOf("jpg", "jpeg", "png", "webp", "heic", "heif", "gif",
            "mp4", "mkv", "3gp", "webm", "mov", "mp3", "m4a", "aac", "ogg", "opus", "wav",
            "flac", "amr")

        /**
         * Treats an entry as a link when its canonical path differs from its canonical parent
         * joined with its own name, so only the last path component is checked. Any exception also
         * counts as a link, so that entry is skipped.
         */
        fun isLink(f: File) = try { f.canonicalFile != f.absoluteFile.parentFile?.canonicalFile?.let { File(it, f.name) } } catch (e: Exception) { true }

        fun klasorBoyutu(f: File, derinlik: Int = 0): Long {
            // Derinlik siniri: olasi link dongulerine karsi
            if (derinlik > 24) return 0L
            if (f.isFile) return f.length()
            return f.listFiles()?.sumOf { if (isLink(it)) 0L else klasorBoyutu(it, derinlik + 1) } ?: 0L
        }

        /**
         * Uygulama onbelleklerini StorageStatsManager ile olcer; Kullanim Erisimi
         * izni ister. Izin yoksa (ya da API 26 altinda) (-1, bos liste) doner,
         * varsa toplam ve buyukten kucuge sirali liste doner.
         */
        fun onbellekler(ctx: Context, ilerle: (i: Int, n: Int, ad: String) -> Unit = { _, _, _ -> }): Pair<Long, List<UygOnbellek>> {
            // -1 distinguishes "could not measure" from a real total of 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !Izin.kullanim(ctx)) return Pair(-1L, emptyList())
            val sm = ctx.getSystemService(StorageStatsManager::class.java)
            val pm = ctx.packageManager
            val uygulamalar = pm.getInstalledApplications(0)
            var toplam = 0L
            val cikti = ArrayList<UygOnbellek>()
            for ((i, uyg) in uygulamalar.withIndex()) {
                if (uyg.packageName == ctx.packageName) continue
                // The index also counts the skipped own package, so the last reported i may be
                // below n.
                ilerle(i, uygulamalar.size, uyg.packageName)
                try {
                    val s = sm.queryStatsForPackage(StorageManager.UUID_DEFAULT, uyg.packageName,
                        android.os.Process.myUserHandle())
                    // Only packages with a positive cache are listed and summed.
                    if (s.cacheBytes > 0) {
                        toplam += s.cacheBytes
                        cikti.add(UygOnbellek(uyg.packageName,
                            pm.getApplicationLabel(uyg).toString(), s.cacheBytes))
                    }
                } catch (e: Exception) { /* sorgulanamayan paket: atla */ }
            }
            return Pair(toplam, cikti.sortedByDescending { it.bayt })
        }

        /** Son ozeti dosyaya yaz. */
        fun ozetYaz(ctx: Context, s: TemizlikSonucu) {
            try {
                // Overwrites the previous summary. A write failure leaves the old file in place.
                File(ctx.filesDir, "temizlik-ozet.json").writeText(s.ozetJson().toString())
            } catch (e: Exception) { /* yazamazsak sessizce gec */ }
        }

        /** Son ozeti oku, yoksa null. */
        fun sonOzet(ctx: Context): JSONObject? {
            // A missing or malformed file gives null.
            return try { JSONObject(File(ctx.filesDir, "temizlik-ozet.json").readText()) } catch (e: Exception) { null }
        }

        /**
         * Secili ogeleri sil; geri kazanilan bayt ile silinemeyen oge sayisini dondur.
         * Silinenleri medya tarayicisina bildirir ve toplam kazanima ekler.
         */
        fun sil(ctx: Context, ogeler: List<Oge>): Pair<Long, Int> {
            var toplam = 0L
            // gercekten silinen yollar: medya tarayicisina bildirmek icin
            val silinenYollar = ArrayList<String>()
            var basarisiz = 0 // silinemeyen oge sayisi
            for (oge in ogeler) {
                val f = File(oge.yol)
                // An item already gone is neither counted nor treated as failed.
                if (!f.exists()) continue
                // The size is measured before deleting, because nothing is left to measure
                // afterwards.
                val boyut = if (f.isDirectory) klasorBoyutu(f) else f.length()
                // Klasoru icerigiyle birlikte alttan uste sil; hepsi silindiyse basarili
                val basari = if (f.isDirectory)
                    // Each delete runs before `&& ok`, so one failure does not stop the remaining
                    // deletions. An entry that no longer exists counts as deleted. Bottom-up order
                    // empties a directory before its own delete runs.
                    f.walkBottomUp().fold(true) { ok, yol -> (yol.delete() || !yol.exists()) && ok }
                else f.delete()
                // Only fully deleted items add to the total. A partly deleted folder adds no bytes
                // and counts as failed.
                if (basari) { toplam += boyut; silinenYollar += oge.yol } else basarisiz++
            }
            // Silinenleri medya tarayicisina bildir ki galeride kalmasin
            if (silinenYollar.isNotEmpty()) try {
                MediaScannerConnection.scanFile(ctx, silinenYollar.toTypedArray(), null, null)
            } catch (e: Exception) { /* sessizce gec */ }
            // Adds to the running total and stamps the time only when bytes were actually freed.
            if (toplam > 0) kazanildiEkle(ctx, toplam)
            return Pair(toplam, basarisiz)
        }

        /** Kumulatif temizlik istatistigi. */
        fun temizlenenToplam(ctx: Context) = ctx.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)
            .getLong("temizlenen_toplam", 0L)
        fun kazanildiEkle(ctx: Context, bayt: Long) {
            val p = ctx.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)
            p.edit().putLong("temizlenen_toplam", p.getLong("temizlenen_toplam", 0L) + bayt)
                .putLong("son_temizlik", System.currentTimeMillis()).apply()
        }
    }
}
