package org.draberio.antivirus

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import android.widget.ImageView
import java.io.File
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Medya ön-izleme küçük resimleri.
 *
 * Tasarım:
 * - Bellek (LRU, 1/8 JVM yığını, sınır 8–64 MB) → DİSK (cacheDir/kucuk, sınır 60 MB,
 *   aşınca en eskiler 40 MB altına inene dek silinir) → üretim.
 * - Diskte kalıcı: dosya adı = anahtar+boyut+tarih bilgisinden türetilir; dosya değişmezse
 *   (tarih+boyut eşleşirse) küçük resim GEÇERLİ sayılır. Aynı klasöre dönünce üretilmez.
 * - Boyut 256 px.
 * - Eşzamanlı üretim üst sınırı 3; en son istenen önce üretilir (LIFO).
 * - Üretim sırasında ekrandan kaybolan görünüm (tag değişmiş) atlanır.
 */
object Kucuk {
    /** Küçük resim kenar boyu (px). */
    const val BOY = 256

    private const val EN_COK_IS = 3

    /**
     * Core and max are both three; idle threads end after 30 s, so an unused pool holds no
     * threads.
     */
    private val havuz = ThreadPoolExecutor(
        EN_COK_IS, EN_COK_IS, 30L, TimeUnit.SECONDS, Lifo(),
    ).apply { allowCoreThreadTimeOut(true) }

    private val bellek = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()).coerceIn(8 * 1024, 64 * 1024),
    ) {
        // Must stay in KB to match the maxSize unit above.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }
    /**
     * Written from pool threads and read on the main thread, so it needs a concurrent set.
     */
    private val yok: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /** Diskteki kalıcı önbellek dosyası; ad anahtar, boyut, tarih ve BOY'dan SHA-1 ile türetilir →
     *  dosya değişince eski küçük resim kullanılmaz. */
    private fun diskDosya(context: Context, oge: SecOge): File {
        val dir = File(context.cacheDir, "kucuk").apply { mkdirs() }
        val digest = MessageDigest.getInstance("SHA-1")
            .digest("${oge.anahtar}|${oge.boyut}|${oge.tarih}|$BOY".toByteArray())
        val ad = digest.joinToString("") { "%02x".format(it) }
        return File(dir, "$ad.webp")
    }

    /** 60 MB aşınca en eskilerden başlayarak 40 MB altına inene dek sil. */
    private fun diskKirp(context: Context) {
        val dir = File(context.cacheDir, "kucuk")
        val dosyalar = dir.listFiles() ?: return
        var toplam = dosyalar.sumOf { it.length() }
        if (toplam < 60L * 1024 * 1024) return
        // Oldest first; return leaves diskKirp entirely once the total drops under 40 MB.
        dosyalar.sortedBy { it.lastModified() }.forEach { d ->
            if (toplam < 40L * 1024 * 1024) return
            toplam -= d.length()
            d.delete()
        }
    }

    /** Kaynak küçük resim: içerik adresi için ContentResolver/MediaStore, dosya yolu için
     *  ThumbnailUtils ya da örnekleme, APK için PackageManager simgesi. */
    private fun ham(context: Context, oge: SecOge): Bitmap? {
        val uri = oge.uri
        val yol = oge.yol
        return when {
            uri != null -> when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> context.contentResolver.loadThumbnail(
                    uri, Size(BOY, BOY), null,
                )
                oge.tur == SecOge.VIDEO -> MediaStore.Video.Thumbnails.getThumbnail(
                    context.contentResolver, ContentUris.parseId(uri),
                    MediaStore.Video.Thumbnails.MINI_KIND, null,
                )
                else -> Medya.kucukResim(context, uri, BOY)
            }
            yol != null -> {
                val f = File(yol)
                when (oge.tur) {
                    SecOge.GORSEL -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ThumbnailUtils.createImageThumbnail(f, Size(BOY, BOY), null)
                    else @Suppress("DEPRECATION") ornekle(yol)
                    SecOge.VIDEO -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ThumbnailUtils.createVideoThumbnail(f, Size(BOY, BOY), null)
                    else @Suppress("DEPRECATION")
                        ThumbnailUtils.createVideoThumbnail(yol, MediaStore.Video.Thumbnails.MINI_KIND)
                    else -> if (oge.ad.endsWith(".apk", true)) apkSimge(context, yol) else null
                }
            }
            else -> null
        }
    }

    /** BOY sınırına kadar indir (büyütme yok). */
    private fun olcekle(bitmap: Bitmap): Bitmap {
        val uzunKenar = maxOf(bitmap.width, bitmap.height)
        if (uzunKenar <= BOY) return bitmap
        // A 1024×768 source gives 0.25 and 256×192; maxOf(1, …) keeps very thin images from
        // reaching zero width.
        val oran = BOY.toFloat() / uzunKenar
        return Bitmap.createScaledBitmap(
            bitmap,
            maxOf(1, (bitmap.width * oran).toInt()),
            maxOf(1, (bitmap.height * oran).toInt()), true,
        )
    }

    /** Eski dosya-yol sürümlerinde kaynağı küçültme yoğunluğuna indir. */
    @Suppress("DEPRECATION")
    private fun ornekle(yol: String): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(yol, opts)
        var ornek = 1
        // Keeps halving while the halved edge stays at least BOY: 4000 px gives 2, 4, 8 and stops
        // at 8 (500 px decoded). If the bounds read fails, outWidth is -1 and the loop leaves 1.
        while (maxOf(opts.outWidth, opts.outHeight) / ornek / 2 >= BOY) ornek *= 2
        return BitmapFactory.decodeFile(yol, BitmapFactory.Options().apply { inSampleSize = ornek })
    }

    private fun uret(context: Context, oge: SecOge): Bitmap? {
        // Zero means not yet read; a failed read stores -1, so the yok check in yukle stops
        // retrying it.
        if (oge.tur == SecOge.VIDEO && oge.sure == 0L && oge.yol != null) oge.sure = videoSure(oge.yol)
        // Tür 4 ve 2 için küçük resim üretilmez
        if (oge.tur == SecOge.KLASOR || oge.tur == SecOge.SES) return null
        val dosya = diskDosya(context, oge)
        if (dosya.exists()) {
            val kayitli = BitmapFactory.decodeFile(dosya.path)
            if (kayitli != null) {
                dosya.setLastModified(System.currentTimeMillis()) // LRU sırası: kullanılan dosya kırpmada sona kalsın
                return kayitli
            }
        }
        val ham = ham(context, oge) ?: return null
        // Android 11+ kayıplı WEBP; daha eskilerde düz WEBP.
        val fmt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY
        else Bitmap.CompressFormat.WEBP
        val kucuk = olcekle(ham)
        // A failed write is ignored and the bitmap is still returned; a file that does not decode
        // is regenerated next time.
        try { dosya.outputStream().use { kucuk.compress(fmt, 78, it) } } catch (_: Exception) {}
        return kucuk
    }

    fun bellekte(o: SecOge): Bitmap? = bellek[o.anahtar]

    /** Video süresi (ms); başarısızlık -1. */
    fun videoSure(yol: String): Long = try {
        MediaMetadataRetriever().run {
            try {
                setDataSource(yol)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: -1L
            } finally {
                release()
            }
        }
    } catch (_: Exception) {
        -1L
    }

    /** Küçük resmi görünüme yükle. [onYuklendi] bellekten geldiyse hemen, üretildiyse ana iş
     *  parçacığında çağrılır; görünüm bu arada başka öğeye geçtiyse çağrılmaz. */
    fun yukle(ctx: Context, o: SecOge, iv: ImageView, onYuklendi: ((Bitmap?) -> Unit)? = null) {
        val anahtar = o.anahtar
        iv.tag = anahtar
        bellek[anahtar]?.let {
            iv.setImageBitmap(it)
            onYuklendi?.invoke(it)
            return
        }
        iv.setImageDrawable(null) // hücre yeniden kullanımında eski küçük resim sızmasın
        // Daha önce üretilemeyen öğe yeniden denenmez; süresi henüz bilinmeyen video hariç
        if (anahtar in yok && (o.tur != SecOge.VIDEO || o.sure != 0L)) { onYuklendi?.invoke(null); return }
        val wf = WeakReference(iv)
        val uygulama = ctx.applicationContext
        havuz.execute {
            // The weak reference lets a discarded view be collected; a skipped task adds nothing
            // to yok.
            val v = wf.get() ?: return@execute
            if (v.tag != anahtar) return@execute // karo bu arada geri dönüştürüldü
            // İLK işte arka planda bir kere önbellek kırp (açılışı geciktirmesin)
            if (!kirpildi) { kirpildi = true; diskKirp(uygulama) }
            // Throwable also catches decode errors such as running out of memory, and the key then
            // lands in yok.
            val bitmap = try { uret(uygulama, o) } catch (_: Throwable) { null }
            if (bitmap != null) bellek.put(anahtar, bitmap) else yok.add(anahtar)
            v.post {
                if (v.tag != anahtar) return@post // üretim sürerken karo başka öğeye geçti
                if (bitmap != null) v.setImageBitmap(bitmap)
                onYuklendi?.invoke(bitmap)
            }
        }
    }
    @Volatile private var kirpildi = false

    /** APK dosyasının uygulama simgesi. */
    private fun apkSimge(context: Context, yol: String): Bitmap? {
        val pm = context.packageManager
        val info = pm.getPackageArchiveInfo(yol, 0) ?: return null
        val uygulama = info.applicationInfo ?: return null
        // Points the info at the archive so loadIcon reads the icon from it.
        uygulama.sourceDir = yol
        uygulama.publicSourceDir = yol
        val drawable = uygulama.loadIcon(pm) ?: return null
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // Drawables that are not bitmaps are drawn onto a fixed 144×144 canvas.
        val bitmap = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888)
        val tuval = Canvas(bitmap)
        drawable.setBounds(0, 0, 144, 144)
        drawable.draw(tuval)
        return bitmap
    }

    class Lifo : LinkedBlockingDeque<Runnable>() {
        /**
         * ThreadPoolExecutor queues through offer once the three core threads are busy, so putting
         * each new task at the head makes the latest request run first. The queue is unbounded, so
         * the pool never grows past three threads.
         */
        override fun offer(e: Runnable) = offerFirst(e)
    }
}
