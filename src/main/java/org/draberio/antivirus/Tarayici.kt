/*
 * Scans installed app packages and then shared storage for files whose hashes match the signature
 * database, and gathers the findings into a TaramaSonucu. tara drives the run: it loads the allow
 * list and the archive setting, prepares ImzaVt, walks the filtered app list, then hands storage
 * roots to gez, which walks directories without recursion. Both paths call dosyaDenetle, which
 * hashes a file or each ZIP entry through akisDenetle. The counters are shared by all these steps
 * and are reported through bildir to the ilerleme callback. iptal is polled between apps, files
 * and archive entries, so a cancel ends the scan early.
 */
package org.draberio.antivirus

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile

class Tarayici(private val ctx: Context, private val iptal: AtomicBoolean,
               private val ilerleme: (Ilerleme) -> Unit) {

    companion object {
        const val Hizli = "Hızlı tarama"
        const val Tam = "Tam tarama"
        /**
         * Upper size bound for opening a file as a ZIP: 200 × 1024 × 1024 = 209,715,200 bytes.
         * Larger files get no entry-by-entry scan.
         */
        private const val ArsivSiniri = 200L * 1024 * 1024
        private const val EicarMd5 = "44d88612fea8a8f36de82e1278abb02f"

        /**
         * On Android 11 (R) and above, all-files access is required; below that, the
         * read-external-storage runtime permission is checked. tara uses the result to decide
         * whether to walk storage at all.
         */
        fun depolamaIzniVar(ctx: Context): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                Environment.isExternalStorageManager()
            else
                ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Running counts that go into every progress report. They are never reset, so they start at
     * zero only for a fresh instance.
     */
    private var sDosya = 0
    private var sTehdit = 0
    private var sUyg = 0
    private var sUygToplam = 0
    private var sonBildirim = 0L

    /**
     * Throttles progress callbacks: unless zorla is set, a report is sent only when more than 120
     * ms have passed since the last one. For example, a last report at 1,000 ms and a call at
     * 1,100 ms gives 100, so that call is dropped. The start and finish messages pass zorla so
     * they always go out.
     */
    private fun bildir(durum: String, ayrinti: String, zorla: Boolean = false) {
        val simdi = System.currentTimeMillis()
        if (zorla || simdi - sonBildirim > 120L) {
            sonBildirim = simdi
            ilerleme(Ilerleme(durum, sUyg, sUygToplam, sDosya, sTehdit, ayrinti))
        }
    }

    /**
     * Reads the whole stream once, feeding MD5 and SHA-256 together and keeping up to the first
     * 160 bytes for the padded-test-file check. Returns the matched name paired with the
     * "md5hex:size" key, or null when nothing matches. The allow list is consulted before the
     * database, so an allowed key is never reported.
     */
    private fun akisDenetle(akis: InputStream, boyut: Long): Pair<String, String>? {
        val md5 = MessageDigest.getInstance("MD5")
        val sha = MessageDigest.getInstance("SHA-256")
        // The prefix buffer is never larger than the stream: a 100-byte file gets a 100-byte
        // buffer, and a 5 MB file gets 160 bytes.
        val ilk = ByteArray(minOf(boyut, 160L).toInt())
        var ilkDolu = 0
        val tampon = ByteArray(64 * 1024)
        while (true) {
            val n = akis.read(tampon)
            if (n < 0) break
            md5.update(tampon, 0, n)
            sha.update(tampon, 0, n)
            // Copies from the start of each chunk into whatever prefix space remains, so
            // successive reads fill the prefix in order until it is full.
            if (ilkDolu < ilk.size) {
                val k = minOf(ilk.size - ilkDolu, n)
                System.arraycopy(tampon, 0, ilk, ilkDolu, k)
                ilkDolu += k
            }
        }
        val md5z = md5.digest()
        val shaz = sha.digest()
        val md5Hex = md5z.joinToString("") { "%02x".format(it) }
        val md5Sig = "$md5Hex:$boyut"
        if (md5Sig in izinli) return null
        ImzaVt.md5Ara(md5z, boyut)?.let { return Pair(it, md5Sig) }
        ImzaVt.shaAra(shaz, boyut)?.let { return Pair(it, md5Sig) }
        // Files of 68 to 128 bytes are checked by hashing their first 68 bytes against EicarMd5.
        // Any bytes after that must be only space, tab, CR, LF or 0x1A. For example, a 70-byte
        // file passes when bytes 68 and 69 are CR and LF.
        if (boyut in 68L..128L && ilkDolu >= 68) {
            val parca = ilk.copyOfRange(0, 68)
            val etkisiz = MessageDigest.getInstance("MD5").digest(parca)
                .joinToString("") { "%02x".format(it) } == EicarMd5
            if (etkisiz) {
                val dolguUygun = ilk.copyOfRange(68, ilkDolu).all {
                    it == ' '.code.toByte() || it == '\t'.code.toByte() ||
                        it == '\n'.code.toByte() || it == '\r'.code.toByte() ||
                        it == 0x1A.toByte()
                }
                if (dolguUygun) return Pair("Eicar-Test-Signature", md5Sig)
            }
        }
        return null
    }

    /**
     * Set by tara before any scanning. If dosyaDenetle is called first and a file gets hashed,
     * reading this throws UninitializedPropertyAccessException.
     */
    private lateinit var izinli: Set<String>
    private var arsiv = true

    /**
     * Treats a file as a ZIP only if its first four bytes are 'P', 'K', 3, 4. A short read or any
     * error gives false.
     */
    private fun zipMi(dosya: File): Boolean {
        return try {
            FileInputStream(dosya).use { akis ->
                val baslik = ByteArray(4)
                akis.read(baslik) == 4 && baslik[0] == 'P'.code.toByte() && baslik[1] == 'K'.code.toByte() &&
                    baslik[2] == 3.toByte() && baslik[3] == 4.toByte()
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Hashes the whole file only when ImzaVt.boyutVar accepts its size or the file is at most 160
     * bytes. Then, if zipDahil is set, a ZIP of 22 bytes up to ArsivSiniri has each sized entry
     * checked the same way, and the first hit returns with the entry name appended. Empty files
     * return null. FileNotFoundException from opening the file reaches the caller, while archive
     * errors are swallowed.
     */
    @Throws(FileNotFoundException::class)
    fun dosyaDenetle(f: File, zipDahil: Boolean): Pair<String, String>? {
        val boyut = f.length()
        if (boyut <= 0) return null
        if (ImzaVt.boyutVar(boyut) || boyut <= 160) {
            FileInputStream(f).use { akis ->
                akisDenetle(akis, boyut)?.let { return it }
            }
        }
        // 22 bytes is the smallest possible ZIP, which is an empty end-of-central-directory record
        // alone.
        if (zipDahil && boyut in 22L..ArsivSiniri && zipMi(f)) {
            try {
                ZipFile(f).use { zip ->
                    val en = zip.entries()
                    while (en.hasMoreElements() && !iptal.get()) {
                        val giris = en.nextElement()
                        if (giris.isDirectory) continue
                        // An entry's size is -1 when it is unknown, so the > 0 test skips such
                        // entries as well as empty ones.
                        val gBoyut = giris.size
                        if (gBoyut > 0 && (ImzaVt.boyutVar(gBoyut) || gBoyut <= 160)) {
                            zip.getInputStream(giris).use { akis ->
                                akisDenetle(akis, gBoyut)?.let {
                                    return Pair("${it.first} (paket içinde: ${giris.name})",
                                        it.second)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // bozuk veya desteklenmeyen arşiv
            }
        }
        return null
    }

    /**
     * Depth-first walk using an explicit stack instead of recursion. Directories that listFiles
     * cannot read return null and are skipped.
     */
    private fun gez(kok: File, sonucu: TaramaSonucu) {
        val yigin = ArrayDeque<File>()
        yigin.addLast(kok)
        val ekKok = Environment.getExternalStorageDirectory().absolutePath
        // Android/data ve Android/obb dizinlerine inilmez.
        val atlanacak = setOf("$ekKok/Android/data", "$ekKok/Android/obb")
        while (yigin.isNotEmpty() && !iptal.get()) {
            val dizin = yigin.removeLast()
            val elemanlar = dizin.listFiles() ?: continue
            for (f in elemanlar) {
                if (iptal.get()) return
                if (f.isDirectory) {
                    if (f.absolutePath in atlanacak) continue
                    // A directory whose canonical path differs from its absolute path is treated
                    // as a link and is not entered, which also avoids loops. If resolving the path
                    // throws, the directory is skipped too.
                    val baglanti = try {
                        f.canonicalPath != f.absolutePath
                    } catch (e: Exception) {
                        true
                    }
                    if (!baglanti) yigin.addLast(f) // simgesel bağlantıları atla
                } else {
                    // Counted before the check, so an unreadable file adds to both the file total
                    // and okunamayan.
                    sDosya++
                    bildir("Dosyalar taranıyor", f.name)
                    val sonuc = try {
                        dosyaDenetle(f, arsiv)
                    } catch (e: Exception) {
                        sonucu.okunamayan++
                        null
                    }
                    if (sonuc != null) {
                        sonucu.bulgular.add(Bulgu("dosya", f.name, f.absolutePath, null,
                            sonuc.first, sonuc.second))
                        sTehdit++
                    }
                }
            }
        }
    }

    /**
     * Order matters here: izinli and arsiv must be set before any dosyaDenetle call. If the
     * database cannot be opened, the run ends with hata set before anything is scanned.
     */
    @Throws(IOException::class)
    fun tara(tur: String): TaramaSonucu {
        val sonucu = TaramaSonucu(tur, System.currentTimeMillis())
        izinli = Ayarlar.izinli(ctx)
        arsiv = Ayarlar.arsivler(ctx)
        bildir("İmza veritabanı yükleniyor", "", true)
        val bilgi = ImzaVt.hazirla(ctx)
        if (bilgi == null) {
            sonucu.hata = "İmza veritabanı açılamadı."
            sonucu.bitis = System.currentTimeMillis()
            return sonucu
        }
        sonucu.imzaSurumu = bilgi.daily
        val pm = ctx.packageManager
        val gecilen = Ayarlar.yoksayilanUygulamalar(ctx)
        // The scanner's own package is always excluded. A quick scan keeps only non-system apps
        // and updated system apps, while a full scan keeps every other package.
        val uygulamalar = pm.getInstalledApplications(0).filter {
            it.packageName != ctx.packageName &&
            (tur == Tam || (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 ||
                (it.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
        }
        sUygToplam = uygulamalar.size
        for (uyg in uygulamalar) {
            if (iptal.get()) break
            val ad = try { pm.getApplicationLabel(uyg).toString() } catch (e: Exception) {
                uyg.packageName
            }
            bildir("Uygulamalar taranıyor", ad)
            val yollar = mutableListOf<String>()
            // Checks the base APK plus any split APKs, and stops at the first path that has a
            // finding.
            uyg.sourceDir?.let { yollar.add(it) }
            uyg.splitSourceDirs?.let { yollar.addAll(it) }
            for (yol in yollar) {
                val sonuc = try {
                    dosyaDenetle(File(yol), true)
                } catch (e: Exception) {
                    sonucu.okunamayan++
                    null
                }
                if (sonuc != null) {
                    val surum = try {
                        pm.getPackageInfo(uyg.packageName, 0).versionCode
                    } catch (e: Exception) {
                        0
                    }
                    // Findings are suppressed per package and version, for example
                    // "com.example:42". If the version cannot be read, the key uses 0. The break
                    // runs even for a suppressed finding, so the app's later splits are not
                    // checked.
                    val anahtar = "${uyg.packageName}:$surum"
                    if (anahtar !in gecilen) {
                        sonucu.bulgular.add(Bulgu("uygulama", ad, yol, uyg.packageName,
                            sonuc.first, sonuc.second))
                        sTehdit++
                    }
                    break // uygulama başına en çok bir bulgu
                }
            }
            // Counted for every app whose paths were checked, whether or not it had a finding.
            sUyg++
            sonucu.uygulama = sUyg
        }
        sonucu.depolamaIzni = depolamaIzniVar(ctx)
        if (!iptal.get() && sonucu.depolamaIzni) {
            val kok = Environment.getExternalStorageDirectory()
            // A quick scan walks only common download and messaging folders, and a full scan walks
            // the whole storage root. Folders that do not exist are skipped.
            val kokler = if (tur == Hizli) listOf(
                File(kok, Environment.DIRECTORY_DOWNLOADS),
                File(kok, "Bluetooth"), File(kok, "Documents"),
                File(kok, "WhatsApp/Media/WhatsApp Documents"),
                File(kok, "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Documents"),
                File(kok, "Telegram")) else listOf(kok)
            for (k in kokler) if (k.exists()) gez(k, sonucu)
        }
        sonucu.dosya = sDosya
        sonucu.iptal = iptal.get()
        sonucu.bitis = System.currentTimeMillis()
        bildir("Bitti", "", true)
        return sonucu
    }
}
