package org.draberio.antivirus

import android.content.Context

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.zip.GZIPInputStream

import org.json.JSONObject

/**
 * APK imza veritabanı okuyucusu. TAVDB1 başlıklı imza dosyasını belleğe eşler; ad dizini ile sıralı
 * MD5/SHA-256 tabloları eşlenmiş bellek üzerinde kalır ve ikili aramayla taranır.
 */
object ImzaVt {

    const val BilgiAdresi = "https://antivirus.example/indir/av/android-imza.json"

    private const val Ad = "android-imza.bin"
    private const val Varlik = "android-imza.tavdbx"

    data class Bilgi(val daily: Int, val main: Int, val olusturma: Long, val imzaSayisi: Int)

    // Önbellekli durum: `hazirla` çağrılana kadar null. `tampon` doluyken diğer alanlar da hazırdır.
    @Volatile private var tampon: ByteBuffer? = null
    @Volatile var bilgi: Bilgi? = null
        private set
    private var md5Bas = 0
    private var md5Say = 0
    private var shaBas = 0
    private var shaSay = 0
    private var adKonum = intArrayOf()
    private var boyutlar = intArrayOf()  // imza kayıtlarındaki dosya boyutlarının sıralı, tekrarsız kümesi

    // İmza dosyasını belleğe eşler; başlığı, ad dizinini ve 24/40 baytlık MD5/SHA-256 kayıt tablolarının
    // konumlarını okur. Başlık geçersizse null döner.
    @Synchronized
    private fun ac(dosya: File): Bilgi? {
        val kanal = FileInputStream(dosya).channel
        val buf = kanal.map(FileChannel.MapMode.READ_ONLY, 0, kanal.size())
        // Closing the channel does not invalidate the mapping, so the buffer stays usable.
        kanal.close()
        val sig = ByteArray(8)
        buf.get(sig)
        if (!String(sig, Charsets.US_ASCII).startsWith("TAVDB1")) return null
        val daily = buf.int
        val main = buf.int
        val olu = buf.long                      // imza dosyasının oluşturma damgası
        val adSay = buf.int
        md5Say = buf.int
        shaSay = buf.int
        // Ad dizini: 2 bayt uzunluk + ad; yalnız konumlar kalır, adlar istenince okunur.
        adKonum = IntArray(adSay)
        for (i in 0 until adSay) {
            adKonum[i] = buf.position()
            val ln = buf.short.toInt() and 0xFFFF
            buf.position(buf.position() + ln)
        }
        md5Bas = buf.position()
        // An MD5 record is 16 hash bytes, a 4-byte size and a 4-byte name index. A SHA-256 record
        // is 32 + 4 + 4. For example, md5Bas = 100 and md5Say = 3 give shaBas = 172.
        shaBas = md5Bas + md5Say * 24
        val boy = IntArray(md5Say + shaSay)
        for (i in 0 until md5Say) boy[i] = buf.getInt(md5Bas + i * 24 + 16)
        for (i in 0 until shaSay) boy[md5Say + i] = buf.getInt(shaBas + i * 40 + 32)
        boy.sort()
        // Sorted and free of duplicates, so boyutVar can use binarySearch.
        boyutlar = boy.distinct().toIntArray()
        tampon = buf
        val sonuc = Bilgi(daily, main, olu, md5Say + shaSay)
        bilgi = sonuc
        return sonuc
    }

    // Ad dizinindeki i. adı okur.
    private fun ad(i: Int): String {
        // A duplicate has its own position, so readers never move the shared buffer's position.
        val b = tampon!!.duplicate()
        b.position(adKonum[i])
        val ln = b.short.toInt() and 0xFFFF
        val a = ByteArray(ln)
        b.get(a)
        return a.toString(Charsets.UTF_8)
    }

    private fun karsilastir(buf: ByteBuffer, konum: Int, anahtar: ByteArray): Int {
        for (j in anahtar.indices) {
            // Bytes are compared as unsigned values, so the tables must be sorted in unsigned byte
            // order. Signed comparison would put 0x80 before 0x7F.
            val f = (buf.get(konum + j).toInt() and 0xFF) - (anahtar[j].toInt() and 0xFF)
            if (f != 0) return f
        }
        return 0
    }

    // Sıralı tabloda ikili arama: anahtara eşit ilk kayda sola kayar, ardından anahtardan sonraki boyut
    // alanı eşleşen kaydın ad indeksini çözer.
    private fun ara(bas: Int, sayi: Int, alanBoy: Int, anahtar: ByteArray, boyut: Int): String? {
        val buf = tampon ?: return null
        var lo = 0
        var hi = sayi - 1
        while (lo <= hi) {
            // An unsigned shift keeps the midpoint non-negative even if lo + hi overflows Int.
            val m = (lo + hi) ushr 1
            val c = karsilastir(buf, bas + m * alanBoy, anahtar)
            when {
                c < 0 -> lo = m + 1
                c > 0 -> hi = m - 1
                else -> {
                    var k = m
                    // The same hash can appear in several records with different sizes. Binary
                    // search may land in the middle of such a run, so it steps back to the first
                    // one.
                    while (k > 0 && karsilastir(buf, bas + (k - 1) * alanBoy, anahtar) == 0) k--
                    while (k < sayi) {
                        val ofs = bas + k * alanBoy
                        if (karsilastir(buf, ofs, anahtar) != 0) break
                        // A record matches only when both the hash and the file size are equal.
                        // The last 4 bytes of the record are the name index.
                        if (buf.getInt(ofs + anahtar.size) == boyut) {
                            return ad(buf.getInt(ofs + anahtar.size + 4))
                        }
                        k++
                    }
                    return null
                }
            }
        }
        return null
    }

    /** [boyut] imza tablolarındaki dosya boyutlarından biriyse true döner. */
    fun boyutVar(boyut: Long): Boolean =
        boyut in 1..Int.MAX_VALUE.toLong() && boyutlar.binarySearch(boyut.toInt(), 0, boyutlar.size) >= 0

    /** MD5 özeti ve boyutu eşleşen imzanın adını döndürür; yoksa null. */
    // Lookups hold the same lock as hazirla and guncelle, so a remap never lands mid-search.
    @Synchronized
    fun md5Ara(h: ByteArray, boyut: Long): String? =
        if (boyut > Int.MAX_VALUE) null else ara(md5Bas, md5Say, 24, h, boyut.toInt())

    @Synchronized
    fun shaAra(h: ByteArray, boyut: Long): String? =
        if (boyut <= Int.MAX_VALUE && shaSay != 0) ara(shaBas, shaSay, 40, h, boyut.toInt()) else null

    // Akışı geçici dosyaya yazar, başlığını doğrular ve hedefin yerine taşır.
    private fun yaz(akis: InputStream, hedef: File) {
        // The temporary file is in the same directory, so the rename is a same-filesystem move.
        val tmp = File(hedef.parentFile, "${hedef.name}.yeni")
        tmp.outputStream().use { akis.copyTo(it, 65536) }
        // A file with a bad header is dropped before it can replace the working one.
        if (basliktanSurum(tmp) < 0) {
            tmp.delete()
            throw IllegalStateException("imza dosyas\u0131 bozuk")
        }
        // If renaming over the existing file fails, the old file is deleted and the rename
        // retried.
        if (!tmp.renameTo(hedef)) { hedef.delete(); tmp.renameTo(hedef) }
    }

    private fun dosya(ctx: Context): File = File(ctx.filesDir, Ad)

    // Belleğe almadan yalnız başlıktan sürümü okur; başlık geçersizse ya da okunamazsa -1.
    private fun basliktanSurum(dosya: File): Int = try {
        RandomAccessFile(dosya, "r").use { raf ->
            val head = ByteArray(8).also(raf::readFully)
            if (String(head, Charsets.US_ASCII).startsWith("TAVDB1")) raf.readInt() else -1
        }
    } catch (e: Exception) { -1 }

    // Paketteki gömülü imza dosyasının sürümü; okunamazsa 0.
    private fun gomuluSurum(ctx: Context): Int = try {
        ctx.assets.open(Varlik).use { ins ->
            val h = ByteArray(12)
            var n = 0
            val g = GZIPInputStream(Maske.ac(ins))
            // A GZIP read may return fewer bytes than requested, so it loops until 12 bytes arrive
            // or the stream ends.
            while (n < 12) { val r = g.read(h, n, 12 - n); if (r < 0) break; n += r }
            // 8 baytlık imzadan sonraki 4 bayt sürümdür.
            ByteBuffer.wrap(h, 8, 4).int
        }
    } catch (e: Exception) { 0 }

    /**
     * Yerel imza dosyası yoksa, bozuksa ya da paketteki gömülü sürüm daha yeniyse gömülü kopyayı çıkarır,
     * sonra dosyayı belleğe eşler. Zaten hazırsa önbellekteki bilgiyi döndürür.
     */
    @Synchronized
    fun hazirla(ctx: Context): Bilgi? {
        tampon?.let { return bilgi }
        val dosya = dosya(ctx)
        val gomulu = gomuluSurum(ctx)
        // A missing file counts like a corrupt one (-1), so extraction is forced even when gomulu
        // is 0.
        val yerel = if (dosya.exists()) basliktanSurum(dosya) else -1
        if (yerel < 0 || gomulu > yerel) {
            ctx.assets.open(Varlik).use { yaz(GZIPInputStream(Maske.ac(it)), dosya) }
        }
        return ac(dosya)
    }

    /**
     * Sunucudaki imza bilgisini okur; yerel sürümden yeniyse imza dosyasını indirir, SHA-256 özeti ve
     * boyutuyla doğrular, yerine yazıp yeniden yükler.
     */
    fun guncelle(ctx: Context): Pair<Boolean, String> {
        // This loads bilgi so the local versions can be compared below.
        hazirla(ctx)
        val metin = try { Ag.metin(BilgiAdresi) }
            catch (e: Exception) { return false to "İmza bilgisi alınamadı: internet bağlantısını denetleyin." }
        val j = JSONObject(metin)
        val daily = j.optInt("daily")
        val main = j.optInt("main")
        val url = j.optString("url")
        val sha256 = j.optString("sha256").lowercase()
        val size = j.optLong("size")

        val yerel = bilgi
        Ayarlar.imzaDenetlendi(ctx)
        if (yerel != null && daily <= yerel.daily && main <= yerel.main)
            return true to "İmzalar zaten güncel."

        // Yalnız bilinen sunucudan ve geçerli uzunlukta SHA-256 özetiyle indirilir.
        if (!url.startsWith("https://antivirus.example/") || sha256.length != 64)
            return false to "İmza bilgisi geçersiz."
        val gecici = File(ctx.cacheDir, "imza-indir.gz")
        val messageDigest = MessageDigest.getInstance("SHA-256")
        Ag.indir(url, gecici) { buf, n -> messageDigest.update(buf, 0, n) }
        // Lowercase hex matches the lowercased expected digest.
        val sha = messageDigest.digest().joinToString("") { "%02x".format(it) }
        // A missing or zero size skips the length check. The hash is always checked.
        if (sha != sha256 || (size > 0 && gecici.length() != size)) {
            gecici.delete()
            return false to "İndirilen imza dosyası doğrulanamadı; eski imzalar kullanılmaya devam ediyor."
        }
        // İndirilen arşivi çıkarıp doğrular, yerine yazar; sonra önbelleği boşaltıp yeniden yükler.
        synchronized(this) {
            GZIPInputStream(FileInputStream(gecici)).use { yaz(it, dosya(ctx)) }
            // Clearing tampon makes hazirla remap the new file. Holding the same lock as hazirla
            // keeps readers from mapping in between.
            tampon = null
            hazirla(ctx)
        }
        gecici.delete()
        return true to "İmzalar güncellendi."
    }
}
