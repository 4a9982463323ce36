/*
 * Moves threat files into a private folder under the app's files directory. Each one is stored as
 * an XOR-transformed .tkq copy beside a .json metadata file, and both share one identifier. al
 * copies the file, checks the copy's length, deletes the original and then writes the metadata.
 * liste reads the metadata files back into Kayit records. geriYukle reverses the transform to the
 * old path or to Downloads, and sil removes both files of a record.
 */
package org.draberio.antivirus

import android.content.Context
import android.os.Environment
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Karantina: tehdit dosyaları uygulamanın kendi alanındaki bir klasöre taşınır;
 * içerik basit bir anahtarlama (özel-veya) ile şifrelenir.
 */
object Karantina {
    /**
     * Every byte is XORed with this one value, so running kopyala twice gives back the original
     * content.
     */
    private const val Anahtar = 0x5A

    /**
     * One quarantined file as read back from its .json. kimlik is the shared base name of the .tkq
     * and .json files, and anahtar is empty when the metadata has no such field.
     */
    data class Kayit(
        val kimlik: String,
        val ad: String,
        val yol: String,
        val tehdit: String,
        val boyut: Long,
        val tarih: Long,
        val anahtar: String
    )

    /**
     * Creates the folder on each call if it is missing. The result of mkdirs is ignored.
     */
    private fun klasor(context: Context): File =
        File(context.filesDir, "karantina").apply { mkdirs() }

    /** Şifrele/çöz aynı işlemi yapar (özel-veya). */
    private fun kopyala(inp: InputStream, out: OutputStream) {
        val tampon = ByteArray(65536)
        var n: Int
        // read returns -1 at end of stream, which ends the loop. Only the first n bytes of the
        // buffer are transformed and written, so a final short read leaves no stale bytes in the
        // output.
        while (inp.read(tampon).also { n = it } >= 0) {
            for (i in 0 until n) tampon[i] = (tampon[i].toInt() xor Anahtar).toByte()
            out.write(tampon, 0, n)
        }
    }

    /** Bulguyu karantinaya alır. Başarı -> null; hata -> mesaj. */
    fun al(context: Context, bulgu: Bulgu): String? {
        val kaynak = File(bulgu.yol)
        if (!kaynak.exists()) return "Dosya artık yok."
        // The identifier joins the current millis with the low 16 bits of the path hash in hex.
        // For example, hash 0x1234ABCD gives the suffix abcd.
        val kimlik = "${System.currentTimeMillis()}-${bulgu.yol.hashCode().and(0xFFFF).toString(16)}"
        val hedef = File(klasor(context), "$kimlik.tkq")
        // Tracks whether the original is already gone, so the catch block knows whether it must
        // rebuild it from the copy.
        var silindi = false
        return try {
            FileInputStream(kaynak).use { inp -> FileOutputStream(hedef).use { out -> kopyala(inp, out) } }
            // A length mismatch means the copy is incomplete. Only the partial copy is removed and
            // the original stays untouched.
            if (hedef.length() != kaynak.length()) {
                hedef.delete()
                return "Dosya karantinaya kopyalanamadı."
            }
            // Asıl dosya silinemezse karantina kopyası da silinir.
            if (!kaynak.delete()) {
                hedef.delete()
                return "Dosya silinemedi (izin yok). Dosyayı elle silebilirsiniz: ${bulgu.yol}"
            }
            silindi = true
            // Metadata is written last, so a failure here reaches the catch path with silindi
            // true. boyut records the length of the quarantine copy.
            File(klasor(context), "$kimlik.json").writeText(
                JSONObject()
                    .put("ad", bulgu.ad)
                    .put("yol", bulgu.yol)
                    .put("tehdit", bulgu.tehdit)
                    .put("boyut", hedef.length())
                    .put("tarih", System.currentTimeMillis())
                    .put("anahtar", bulgu.anahtar)
                    .toString()
            )
            null
        } catch (e: Exception) {
            // Asıl dosya silindiyse kopyadan yerine yazılır; kopya ancak bu başarılıysa silinir.
            val geri = silindi && runCatching { FileInputStream(hedef).use { inp -> FileOutputStream(kaynak).use { out -> kopyala(inp, out) } } }.isSuccess
            if (!silindi || geri) hedef.delete()
            "Karantinaya alınamadı: ${e.message}"
        }
    }

    fun liste(context: Context): List<Kayit> {
        // Only .json files are read. Any file that fails to parse or lacks a required field is
        // dropped, and a null listFiles result gives an empty list. Records come back newest first
        // by tarih.
        return klasor(context).listFiles { f -> f.name.endsWith(".json") }
            ?.mapNotNull { f ->
                try {
                    val j = JSONObject(f.readText())
                    Kayit(
                        kimlik = f.nameWithoutExtension,
                        ad = j.getString("ad"),
                        yol = j.getString("yol"),
                        tehdit = j.getString("tehdit"),
                        boyut = j.getLong("boyut"),
                        tarih = j.getLong("tarih"),
                        anahtar = j.optString("anahtar")
                    )
                } catch (e: Exception) { null }
            }
            ?.sortedByDescending { it.tarih }
            ?: emptyList()
    }

    /** Geri yükler: aynı yola; yol doluysa ya da yazılamıyorsa Downloads altına.
     * İstenirse anahtar güvenilirler listesine eklenir. */
    fun geriYukle(context: Context, kayit: Kayit, izinleEkle: Boolean): Pair<Boolean, String> {
        val kaynak = File(klasor(context), "${kayit.kimlik}.tkq")
        var hedef = File(kayit.yol)
        // Downloads is used when something again exists at the old path, or when its parent folder
        // is missing or not writable.
        if (hedef.exists() || hedef.parentFile?.canWrite() != true) {
            val indir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            hedef = File(indir, kayit.ad)
            var i = 1
            // Adds a counter before the extension until the name is free. For example, report.pdf
            // becomes report (1).pdf, then report (2).pdf.
            while (hedef.exists()) { hedef = File(indir, "${File(kayit.ad).nameWithoutExtension} (${i++}).${File(kayit.ad).extension}") }
        }
        return try {
            FileInputStream(kaynak).use { inp -> FileOutputStream(hedef).use { out -> kopyala(inp, out) } }
            // The key goes into the trusted list only after the copy has succeeded.
            if (izinleEkle && kayit.anahtar.isNotEmpty()) Ayarlar.izinEkle(context, kayit.anahtar)
            // Quarantine files are removed only after a successful restore. On failure both
            // remain, so the record still appears in liste.
            sil(context, kayit)
            true to hedef.absolutePath
        } catch (e: Exception) {
            false to "Geri yüklenemedi: ${e.message}"
        }
    }

    /**
     * Deletes both files of the record and ignores the results of delete.
     */
    fun sil(context: Context, kayit: Kayit) {
        File(klasor(context), "${kayit.kimlik}.tkq").delete()
        File(klasor(context), "${kayit.kimlik}.json").delete()
    }
}
