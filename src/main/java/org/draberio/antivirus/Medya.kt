/*
 * Reads photo, video and audio entries from the shared MediaStore, summarises and lists them,
 * analyses photos for exact copies, near duplicates, blur and old screenshots, and writes
 * re-encoded JPEG copies. ozet and liste check permission through izinVar before querying, and
 * liste is where analiz gets its MedyaOge rows. analiz then runs md5, kucukResim, dHash, gri and
 * keskinlik on each photo. It writes the secili and not fields of those same objects, so the marks
 * travel inside the returned FotoAnaliz. optimize leaves the source file alone: it inserts a new
 * MediaStore row, fills it, and deletes it again when the result is not small enough or writing
 * fails. Most failures are caught and become empty results, null or an error text.
 */
package org.draberio.antivirus

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fotoğraf/video/ses medya arşivini MediaStore üzerinden tarar; listeler,
 * optimize eder (foto), resim benzerliği (dHash) ile yakın-kopya bulur.
 */
object Medya {

    /**
     * Item count and summed byte size for one media type; izin false means permission was missing
     * and both numbers are zero.
     */
    class Ozet(val sayi: Int, val bayt: Long, val izin: Boolean)

    /**
     * Result of optimize: yeniUri is non-null and hata is null only on success, and yeniBoyut can
     * be non-zero even on the "kazanç yok" failure.
     */
    class OptSonuc(
        val asil: MedyaOge,
        val yeniUri: Uri?,
        val yeniBoyut: Long,
        val hata: String?,
    )

    // MediaStore başlangıç koleksiyonu.
    private fun koleksiyon(tur: MedyaTur): Uri = when (tur) {
        MedyaTur.Foto -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        MedyaTur.Video -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        MedyaTur.Ses -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    }

    // İzinler (Android sürümüne göre). Null: tüm kapsamlar.
    fun izinler(tur: MedyaTur? = null): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) when (tur) {
            MedyaTur.Foto -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
            MedyaTur.Video -> arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
            MedyaTur.Ses -> arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
            // Null asks for all three media permissions at once; below Android 13 every type, and
            // null too, maps to the single storage read permission.
            null -> arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO,
            )
        } else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    // İzin var mı; "Tüm dosyalara erişim" varsa yeterli sayılır.
    fun izinVar(ctx: Context, tur: MedyaTur): Boolean {
        // This check runs before the per-type runtime permissions, so a true result here skips
        // them entirely.
        if (Izin.tumDosyalar(ctx)) return true
        return izinler(tur).all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * A query that throws is swallowed, so a partial or zero total can still come back with izin
     * true.
     */
    fun ozet(ctx: Context, tur: MedyaTur): Ozet {
        if (!izinVar(ctx, tur)) return Ozet(0, 0, false)
        var sayi = 0
        var bayt = 0L
        try {
            // Only the SIZE column is projected, so column 0 is the size; a null cursor leaves
            // both counters at zero.
            ctx.contentResolver.query(koleksiyon(tur), arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)
                ?.use { c -> while (c.moveToNext()) { sayi++; bayt += c.getLong(0) } }
        } catch (e: Exception) { }
        return Ozet(sayi, bayt, true)
    }

    /**
     * Returns an empty list without permission; otherwise builds one MedyaOge per MediaStore row,
     * largest file first.
     */
    fun liste(ctx: Context, tur: MedyaTur): List<MedyaOge> {
        if (!izinVar(ctx, tur)) return emptyList()
        val uri = koleksiyon(tur)
        // On Q and later the folder comes from RELATIVE_PATH; older versions give the absolute
        // DATA path, which is rewritten further down.
        val rel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.MediaColumns.RELATIVE_PATH else MediaStore.MediaColumns.DATA
        val sutunlar = mutableListOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.MIME_TYPE,
            rel,
        )
        // Duration exists only for video and audio, and DATE_TAKEN only for images, so each
        // projection adds just its own extra column.
        if (tur != MedyaTur.Foto) sutunlar.add(MediaStore.MediaColumns.DURATION)
        if (tur == MedyaTur.Foto) sutunlar.add(MediaStore.Images.Media.DATE_TAKEN)
        val liste = mutableListOf<MedyaOge>()
        try {
            ctx.contentResolver.query(uri, sutunlar.toTypedArray(), null, null, "${MediaStore.MediaColumns.SIZE} DESC")?.use { c ->
                val idI = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val adI = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val szI = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                val dtI = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                val gnI = c.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)
                val ykI = c.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)
                val mtI = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
                val rlI = c.getColumnIndexOrThrow(rel)
                // getColumnIndex returns -1 rather than throwing, so a missing optional column
                // yields duration 0 or falls back to the modified date.
                val dkI = if (tur != MedyaTur.Foto) c.getColumnIndex(MediaStore.MediaColumns.DURATION) else -1
                val cekimI = if (tur == MedyaTur.Foto) c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN) else -1
                while (c.moveToNext()) {
                    val uid = c.getLong(idI)
                    // DATE_TAKEN is in milliseconds, while DATE_MODIFIED is in seconds and is
                    // multiplied by 1000; a DATE_MODIFIED of 1700000000 therefore becomes
                    // 1700000000000.
                    var t = if (cekimI >= 0 && !c.isNull(cekimI)) c.getLong(cekimI) else 0L
                    if (t <= 0) t = c.getLong(dtI) * 1000
                    var yol = c.getString(rlI) ?: ""
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // Eski sürümde MediaStore kolonu mutlak yoldur; dizini
                        // depolama köküne göre göreli dizine çevir.
                        val kok = Environment.getExternalStorageDirectory().absolutePath
                        // With root "/root", the path "/root/DCIM/Camera/a.jpg" becomes
                        // "DCIM/Camera/a.jpg", then "DCIM/Camera", and finally "DCIM/Camera/",
                        // matching the RELATIVE_PATH style.
                        yol = yol.removePrefix(kok).trimStart('/').substringBeforeLast('/') + "/"
                    }
                    liste.add(
                        MedyaOge(
                            uri = ContentUris.withAppendedId(uri, uid),
                            ad = c.getString(adI) ?: "",
                            boyut = c.getLong(szI),
                            tarih = t,
                            yol = yol,
                            gen = c.getInt(gnI),
                            yuk = c.getInt(ykI),
                            sure = if (dkI >= 0) c.getLong(dkI) else 0L,
                            mime = c.getString(mtI) ?: "",
                        )
                    )
                }
            }
        } catch (e: Exception) { /* MediaStore okunamadı */ }
        // If the cursor throws partway through, the rows collected so far are still returned.
        return liste
    }

    /**
     * Fotoğraf analizi sonucu:
     * - kopyalar: aynı bayt boyutu ve MD5'e sahip gruplar; en eskisi korunur,
     *   diğerleri otomatik işaretlenir.
     * - benzerler: dHash ile yakın görsel grupları; asla otomatik işaretlenmez.
     * - bulaniklar: Laplacian varyansı düşük fotoğraflar; asla otomatik işaretlenmez.
     * - eskiEkran: 30 günden eski ekran görüntüleri.
     * - toplam: taranan fotoğraf sayısı.
     */
    class FotoAnaliz(
        val kopyalar: List<List<MedyaOge>>,
        val benzerler: List<List<MedyaOge>>,
        val bulaniklar: List<MedyaOge>,
        val eskiEkran: List<MedyaOge>,
        val toplam: Int,
    )

    // --- Bulanıklık ölçümü: 1024'e ölçeklenmiş görselin merkez (en çok 512²) kırpması üzerinde Laplacian ---
    internal fun keskinlik(bm: Bitmap): Pair<Double, Double> {
        /**
         * Fits the longer side to 1024: a 4000×3000 bitmap gives olcek 0.256, which means
         * 1024×768; the crop is then 512×512 at offset (256, 128).
         */
        val olcek = Math.min(1024 / bm.width.toDouble(), 1024 / bm.height.toDouble())
        val gen = Math.max(8, (bm.width * olcek).toInt())
        val yuk = Math.max(8, (bm.height * olcek).toInt())
        val g = gri(bm, gen, yuk)
        val kg = Math.min(512, gen)
        val ky = Math.min(512, yuk)
        val ox = (gen - kg) / 2
        val oy = (yuk - ky) / 2
        val kir = DoubleArray(kg * ky)
        /**
         * Copies the crop row by row: i / kg is the row inside the crop and i % kg is the column.
         */
        for (i in 0 until kg * ky) kir[i] = g[(oy + i / kg) * gen + ox + i % kg]
        return keskinlikHam(kir, kg, ky)
    }

    // Laplacian varyansı ve parlaklık standart sapması (test edilebilir çekirdek).
    internal fun keskinlikHam(g: DoubleArray, gen: Int, yuk: Int): Pair<Double, Double> {
        // Applies the 4-neighbour Laplacian to every interior pixel, skipping the one-pixel
        // border, and takes its variance as E[x²] − E[x]². A perfectly flat image gives 0 at every
        // pixel and so variance 0.
        var toplam = 0.0
        var toplamKare = 0.0
        var sayac = 0
        for (y in 1 until yuk - 1) {
            for (x in 1 until gen - 1) {
                val i = y * gen + x
                val lap = g[i - 1] + g[i + 1] + g[i - gen] + g[i + gen] - 4 * g[i]
                toplam += lap
                toplamKare += lap * lap
                sayac++
            }
        }
        val ortalama = toplam / sayac
        val varyans = toplamKare / sayac - ortalama * ortalama
        // The brightness standard deviation covers the whole crop, border included; analiz uses it
        // to tell flat images apart from blurry ones.
        val ortalamaP = g.average()
        val std = Math.sqrt(g.sumOf { (it - ortalamaP) * (it - ortalamaP) } / g.size.toDouble())
        return varyans to std
    }

    /**
     * Laplacian variance threshold: photos scoring below it become blur candidates in analiz.
     */
    const val Bulanik = 30.0

    // Yol veya ada göre ekran görüntüsü tespiti.
    fun ekranGoruntusu(o: MedyaOge): Boolean {
        // All three checks ignore case; a match on the folder or on the file name prefix is
        // enough.
        return o.yol.contains("Screenshots", true) ||
            o.yol.contains("Ekran görüntü", true) ||
            o.ad.startsWith("Screenshot", true)
    }

    // Union-find kök bulucu (yol yarılama ile).
    private fun kokBul(ebeveyn: IntArray, i: Int): Int {
        // Path halving: each step points the node at its grandparent, which shortens later
        // lookups.
        var r = i
        while (ebeveyn[r] != r) {
            ebeveyn[r] = ebeveyn[ebeveyn[r]]
            r = ebeveyn[r]
        }
        return r
    }

    /**
     * Runs the stages in order: list photos, find old screenshots, find exact copies, then hash
     * and measure blur, then group near duplicates. ilerle is called every fifth photo and once at
     * the end. Setting iptal stops work early but still returns whatever was gathered.
     */
    fun analiz(ctx: Context, iptal: AtomicBoolean, ilerle: (Int, Int) -> Unit): FotoAnaliz {
        val fotolar = liste(ctx, MedyaTur.Foto)
        val simdi = System.currentTimeMillis()

        // 30 günden eski ekran görüntüleri, eskiden yeniye.
        val eskiEkran = fotolar.filter { ekranGoruntusu(it) && simdi - it.tarih > 30L * 24 * 3600 * 1000 }
            .sortedBy { it.tarih }

        // Aşama 1 — MD5 bayt-özeti (yalnız aynı-bayt boyutu gruplarında):
        // net kopyalar otomatik işaretlenir.
        val kopyalar = mutableListOf<List<MedyaOge>>()
        // Only files that share an exact byte size are hashed, so a file whose size is unique is
        // never read for MD5.
        for (boyutGrup in fotolar.groupBy { it.boyut }.values.filter { it.size > 1 }) {
            // Cancellation is checked between size groups; groups already found stay in the
            // result.
            if (iptal.get()) break
            boyutGrup.groupBy { md5(ctx, it.uri) }
                .filterKeys { it != null }.values.filter { it.size > 1 }
                .forEach { grup ->
                    val sirali = grup.sortedBy { it.tarih }
                    // For copies dated t1 < t2 < t3, the t1 item is unselected and noted as kept,
                    // while the t2 and t3 items are selected and noted as copies.
                    sirali.forEachIndexed { i, o -> o.secili = i > 0; o.not = if (i == 0) "asıl (korunur)" else "kopya" }
                    kopyalar.add(sirali)
                }
        }

        // dHash (yakın kopya) + Laplacian bulanıklık ölçümü.
        val kopyaUri = kopyalar.flatten().map { it.uri }.toSet()
        // Pairs of photo and dHash; photos whose thumbnail cannot be decoded never enter this list
        // or the blur check.
        val hashler = mutableListOf<Pair<MedyaOge, Long>>()
        val bulaniklar = mutableListOf<MedyaOge>()
        // When cancelled, each remaining item returns at once without decoding, but the loop still
        // walks to the end.
        fotolar.forEachIndexed { n, o ->
            if (iptal.get()) return@forEachIndexed
            if (n % 5 == 0) ilerle(n, fotolar.size)
            // Each photo is decoded at 256 for hashing; non-screenshots are decoded again at 1024
            // for blur.
            val bm = kucukResim(ctx, o.uri, 256) ?: return@forEachIndexed
            try {
                hashler.add(o to dHash(bm))
                if (!ekranGoruntusu(o)) {
                    val b = kucukResim(ctx, o.uri, 1024) ?: return@forEachIndexed
                    try {
                        val (vari, std) = keskinlik(b)
                        // Düşük Laplacian varyansı bulanıklık işaretidir; düşük
                        // std'li (tekdüze) görseller listelenmez.
                        if (vari < Bulanik && std > 18.0) {
                            // A blurry photo keeps this note unless the similarity stage later
                            // overwrites it.
                            o.not = "bulanık olabilir"; bulaniklar.add(o)
                        }
                    } finally { b.recycle() }
                }
            } finally { bm.recycle() }
        }
        // Reports completion even after a cancel, so the progress display reaches its end.
        ilerle(fotolar.size, fotolar.size)

        // Benzer grupları: dHash Hamming mesafesi <= 6. Otomatik işaretlenmez;
        // en yüksek çözünürlüklü öğe başa alınır.
        val n = hashler.size
        // Union-find over every pair of hashes: n photos mean n(n−1)/2 comparisons.
        val ebeveyn = IntArray(n) { it }
        for (i in 0 until n) for (j in i + 1 until n)
            // Hamming distance is the number of differing bits, e.g. hashes that differ in 0b1011
            // are 3 apart and get joined.
            if (java.lang.Long.bitCount(hashler[i].second xor hashler[j].second) <= 6) {
                ebeveyn[kokBul(ebeveyn, i)] = kokBul(ebeveyn, j)
            }
        // Groups indices by root and keeps groups of two or more; a group made only of items that
        // are already exact copies is dropped.
        val benzerler = hashler.indices.groupBy { kokBul(ebeveyn, it) }
            .values.filter { it.size > 1 }
            .map { grup -> grup.map { hashler[it].first } }
            // Kopya listesiyle tam çakışanı rapordan çıkar (kullanıcı aynı
            // listeyi iki kez görmesin); yalnız yakın-kopya eklentisini göster.
            .filter { g -> g.any { it.uri !in kopyaUri } }
            .map { grup ->
                val sirali = grup.sortedByDescending { it.gen.toLong() * it.yuk }
                // Sorted by pixel count, so 4000×3000 comes before 1920×1080; notes are replaced
                // only when empty, which keeps notes from earlier stages, and selection is
                // cleared.
                sirali.forEachIndexed { i, o -> o.secili = false; if (o.not.isEmpty()) o.not = if (i == 0) "en yüksek çözünürlük" else "benzer" }
                sirali
            }

        return FotoAnaliz(kopyalar, benzerler, bulaniklar, eskiEkran, fotolar.size)
    }

    // --- dHash birim çekirdeği (test edilebilir) ---
    /** Griye çevrilmiş genişlik*yükseklik dizisi döndürür. */
    internal fun gri(bm: Bitmap, gen: Int, yuk: Int): DoubleArray {
        // Scaling uses filtering; the pixels are then turned to luma with the standard
        // 0.299/0.587/0.114 weights.
        val k = Bitmap.createScaledBitmap(bm, gen, yuk, true)
        val px = IntArray(gen * yuk)
        k.getPixels(px, 0, gen, 0, 0, gen, yuk)
        // createScaledBitmap can return the input itself when the size already matches, and
        // recycling it would destroy the caller's bitmap.
        if (k !== bm) k.recycle()
        return DoubleArray(px.size) { i ->
            val c = px[i]
            // Red, green and blue are taken from the packed ARGB int, and alpha is ignored.
            0.299 * ((c shr 16) and 0xFF) + 0.587 * ((c shr 8) and 0xFF) + 0.114 * (c and 0xFF)
        }
    }

    /** 9 sütun×8 satır üzerinden 64-bit dHash. */
    internal fun dHash(bm: Bitmap): Long {
        // Nine columns give eight left-right comparisons per row, so 8 rows produce exactly 64
        // bits.
        val g = gri(bm, 9, 8)
        var h = 0L
        for (y in 0 until 8) for (x in 0 until 8) {
            h = h shl 1
            // A bit is 1 when a pixel is brighter than its right neighbour; the first comparison
            // ends up as the highest bit.
            if (g[y * 9 + x] > g[y * 9 + x + 1]) h = h or 1L
        }
        return h
    }

    /**
     * Returns a reduced bitmap of at least hedef on the short side, or null on any exception or
     * missing stream.
     */
    fun kucukResim(ctx: Context, u: Uri, hedef: Int): Bitmap? {
        // Tam çözünürlük çözülmez: küçük sürüm alınır.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ctx.contentResolver.loadThumbnail(u, Size(hedef, hedef), null)
            } else {
                val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                ctx.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, opt) }
                var ornek = 1
                // For 4000×3000 and hedef 256, ornek grows 1→2→4→8 and stops because 4000/16 = 250
                // < 256, which decodes to 500×375.
                while (opt.outWidth / (ornek * 2) >= hedef && opt.outHeight / (ornek * 2) >= hedef) ornek *= 2
                ctx.contentResolver.openInputStream(u)?.use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = ornek })
                }
            }
        } catch (e: Exception) { null }
    }

    /**
     * Streams the content in 64 KiB blocks and returns 32 lowercase hex characters, or null when
     * anything throws.
     */
    fun md5(ctx: Context, u: Uri): String? = try {
        val md = MessageDigest.getInstance("MD5")
        ctx.contentResolver.openInputStream(u)?.use { s ->
            val buf = ByteArray(65536)
            while (true) { val k = s.read(buf); if (k < 0) break; md.update(buf, 0, k) }
        }
        md.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) { null }

    /**
     * Optimize: asıl dosyaya dokunmadan "<ad>_optimize.jpg" adlı yeni kopya
     * oluşturur. Yeni dosya asıldan en az %15 küçük değilse silinir. Tarih,
     * cihaz ve konum EXIF etiketleri kopyaya aktarılır.
     */
    fun optimize(ctx: Context, oge: MedyaOge, maxBoyut: Int = 2560): OptSonuc {
        // Decodes with subsampling, applies the EXIF rotation and the size cap, writes a JPEG at
        // quality 85 into a new MediaStore row, copies selected EXIF tags, and then accepts or
        // deletes the copy based on its size.
        return try {
            val cr = ctx.contentResolver
            // Pass 1: sınırlar
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            cr.openInputStream(oge.uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            // When the stream cannot be decoded, outWidth stays at or below zero.
            if (bounds.outWidth <= 0) return OptSonuc(oge, null, 0, "okunamadı")
            var ornek = 1
            // For an 8000×6000 image and maxBoyut 2560, ornek becomes 2 because 8000/4 = 2000 <
            // 2560, so it decodes at 4000×3000.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (ornek * 2) >= maxBoyut) ornek *= 2
            // Örnekleme ile çöz
            var bm = cr.openInputStream(oge.uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = ornek })
            } ?: return OptSonuc(oge, null, 0, "okunamadı")
            // EXIF yönünü oku; gerekirse küçült + döndür
            val ei: ExifInterface? = try { cr.openInputStream(oge.uri)?.use { ExifInterface(it) } } catch (_: Exception) { null }
            // Only the three pure rotations are handled; mirrored and other orientation values
            // count as 0°.
            val açı = when (ei?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            // Continuing the example, 2560/4000 gives oran 0.64 and a final size of 2560×1920;
            // smaller images keep oran 1.
            val oran = Math.min(1f, maxBoyut.toFloat() / Math.max(bm.width, bm.height))
            if (açı != 0f || oran < 1f) {
                // The bitmap is scaled first and rotated second, so a 90° image also swaps width
                // and height.
                val mtx = Matrix().apply { postScale(oran, oran); postRotate(açı) }
                val yeni = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, mtx, true)
                // createBitmap may return the same instance, and recycling it would leave bm
                // unusable.
                if (yeni !== bm) bm.recycle()
                bm = yeni
            }
            // "IMG_1.heic" becomes "IMG_1_optimize.jpg"; a name without a dot keeps its whole name
            // before the suffix.
            val dosya = oge.ad.substringBeforeLast('.') + "_optimize.jpg"
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, dosya)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.DATE_TAKEN, oge.tarih)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TürkAta Optimize")
                    // The pending flag keeps the row hidden from other apps until it is cleared
                    // after writing.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                } else {
                    // Before Q the target folder is created directly and its absolute path is
                    // given through DATA.
                    val d = java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TürkAta Optimize").apply { mkdirs() }
                    put(MediaStore.Images.Media.DATA, java.io.File(d, dosya).absolutePath)
                }
            }
            // On a failed insert the bitmap is recycled before returning, since nothing else will
            // free it.
            val u = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                ?: run { bm.recycle(); return OptSonuc(oge, null, 0, "kopya oluşturulamadı") }
            try {
                cr.openOutputStream(u)?.use { bm.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                bm.recycle()
                // Orijinal EXIF etiketlerini YENİ dosyaya aktar (mümkünse).
                // Pikseller zaten döndürüldü; çift döndürme olmasın diye yön 1 yapılır.
                if (ei != null) {
                    try {
                        // A read-write descriptor lets ExifInterface rewrite the new JPEG's header
                        // in place.
                        cr.openFileDescriptor(u, "rw")?.use { pfd ->
                            val yeniEi = ExifInterface(pfd.fileDescriptor)
                            for (etiket in listOf(
                                ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
                                ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
                                ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
                                ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
                                ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
                                ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
                                ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP
                            )) {
                                val deger = ei.getAttribute(etiket)
                                if (deger != null) yeniEi.setAttribute(etiket, deger)
                            }
                            // Orientation is reset to normal because the pixels are already
                            // rotated.
                            yeniEi.setAttribute(ExifInterface.TAG_ORIENTATION, "1")
                            yeniEi.saveAttributes()
                        }
                    } catch (_: Exception) { /* yeni JPEG zaten üretildi; EXIF aktarılamasa da OK */ }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val done = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
                    // Clears the pending flag so the finished file becomes visible.
                    cr.update(u, done, null, null)
                }
                // Yeni dosyanın boyutunu MediaStore SIZE'dan oku
                var yeniBayt = 0L
                // Reads the size from MediaStore first and falls back to the descriptor's statSize
                // when the reported size is zero.
                cr.query(u, arrayOf(MediaStore.Images.Media.SIZE), null, null, null)?.use { cur ->
                    if (cur.moveToFirst()) yeniBayt = cur.getLong(0)
                }
                if (yeniBayt <= 0) {
                    cr.openFileDescriptor(u, "r")?.use { yeniBayt = it.statSize }
                }
                // %15'ten az küçültme işe yaramaz; sıfır/negatif boyut asla başarı.
                if (yeniBayt <= 0 || yeniBayt > oge.boyut * 0.85) {
                    // With an original of 1,000,000 bytes the limit is 850,000, so a 900,000-byte
                    // copy is deleted and reported with its size.
                    cr.delete(u, null, null)
                    return OptSonuc(oge, null, yeniBayt, "kazanç yok")
                }
                return OptSonuc(oge, u, yeniBayt, null)
            } catch (e: Exception) {
                // Any write failure removes the partly created row; a failure of that delete is
                // ignored too.
                try { cr.delete(u, null, null) } catch (_: Exception) {}
                return OptSonuc(oge, null, 0, "yazılamadı")
            }
        } catch (e: OutOfMemoryError) { return OptSonuc(oge, null, 0, "bellek yetmedi") }
        catch (e: Exception) { return OptSonuc(oge, null, 0, "okunamadı") }
    }
}
