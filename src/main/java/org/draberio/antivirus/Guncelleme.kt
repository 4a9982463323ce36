/*
 * Checks for a newer build of the app against a signed JSON manifest, downloads it and saves it
 * where the user can install it. denetle fetches the manifest through Ag and verifies an Ed25519
 * signature over the canonical bytes built by kuralsal. It then compares this product's
 * versionCode with mevcutKod. indir streams the Surum from denetle into the cache while hashing
 * it. kur takes the file indir returned, copies it into the public Downloads folder, deletes the
 * cached copy and opens either the downloads view or the download URL, so the expected order is
 * denetle, indir, kur.
 */
package org.draberio.antivirus

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64

import java.io.File
import java.security.MessageDigest

import net.i2p.crypto.eddsa.EdDSAEngine

import org.json.JSONArray
import org.json.JSONObject

/** Sürüm denetimi, güncellemenin indirilmesi ve kurulmak üzere kaydedilmesi. */
object Guncelleme {
    /** İmzalı güncelleme bilgisinin adresi. */
    const val Adres = "https://guncelleme.example/indir/guncelleme.json"
    /**
     * Key under "products" that selects this app's entry in the manifest.
     */
    const val Urun = "antivirus-android"
    /** Güncelleme bilgisini imzalayan Ed25519 açık anahtarı. */
    private const val AcikAnahtar = "nMZ8d4mlCPGodYSgGscPrHE1/CUmk+5QTkaHE+C1wco="

    /**
     * Mirrors one manifest product entry; a size of 0 (absent) turns off both the progress
     * callback and the length check in indir.
     */
    data class Surum(
        val version: String,
        val versionCode: Int,
        val url: String,
        val sha256: String,
        val size: Long,
        val notes: String
    )

    /** @return (yeni sürüm, hata) */
    fun denetle(ctx: Context): Pair<Surum?, String?> {
        return try {
            val kok = JSONObject(Ag.metin(Adres))
            // Runs as soon as the response parses as JSON, before the signature is checked, so a
            // rejected manifest still reaches Ayarlar.uygulamaDenetlendi.
            Ayarlar.uygulamaDenetlendi(ctx)
            val imza = kok.optString("sig_ed25519")
            // Only the bytes from kuralsal are verified, not the raw response text; a malformed
            // Base64 signature throws and lands in the catch below instead of this branch.
            if (imza.isBlank() || !dogrula(
                    Base64.decode(AcikAnahtar, Base64.DEFAULT),
                    kuralsal(kok),
                    Base64.decode(imza, Base64.DEFAULT),
                )
            ) {
                return Pair(
                    null,
                    "Güncelleme bilgisinin imzası doğrulanamadı; güvenlik için yok sayıldı.",
                )
            }
            // A manifest with no entry for this product means no update and no error.
            val urun = kok.optJSONObject("products")?.optJSONObject(Urun)
                ?: return Pair(null, null)
            val s = Surum(
                version = urun.optString("version"),
                versionCode = urun.optInt("versionCode"),
                url = urun.optString("url"),
                sha256 = urun.optString("sha256").lowercase(),
                size = urun.optLong("size"),
                notes = urun.optString("notes")
            )
            // 64 is the hex length of a SHA-256 digest; only a strictly greater versionCode counts
            // as an update, so an equal or lower one returns (null, null).
            if (s.url.isBlank() || s.sha256.length != 64) {
                Pair(null, "Güncelleme bilgisi eksik.")
            } else if (s.versionCode > mevcutKod(ctx)) Pair(s, null) else Pair(null, null)
        } catch (e: Exception) {
            // Every exception, including unparseable JSON, gets the same connectivity message.
            Pair(null, "Güncelleme denetlenemedi: internet bağlantısını denetleyin.")
        }
    }

    /** Ed25519 imzasını EdDSAEngine ile doğrular. */
    internal fun dogrula(acik: ByteArray, mesaj: ByteArray, imza: ByteArray): Boolean = try {
        // Any failure while building the key or verifying, such as a key of the wrong length,
        // makes the expression return false.
        val eğri = net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable.getByName("Ed25519")
        val anahtar = net.i2p.crypto.eddsa.EdDSAPublicKey(
            net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec(acik, eğri),
        )
        EdDSAEngine().run {
            initVerify(anahtar)
            update(mesaj)
            verify(imza)
        }
    } catch (e: Exception) {
        false
    }

    /** Dizeleri kod noktası sırasıyla karşılaştırır. */
    private fun kodNoktasi(aS: String, bS: String): Int {
        var a = 0
        var b = 0
        while (a < aS.length && b < bS.length) {
            val ca = aS.codePointAt(a)
            val cb = bS.codePointAt(b)
            if (ca != cb) return if (ca < cb) -1 else 1
            a += Character.charCount(ca)
            b += Character.charCount(cb)
        }
        // Reached when one string is a prefix of the other, and the one with less left sorts
        // first: "ab" vs "abc" ends with 0 vs 1 left, giving -1.
        return if (aS.length - a < bS.length - b) -1 else if (aS.length - a == bS.length - b) 0 else 1
    }

    /** İmzalanan kısmı ("products" ve "updated") anahtarları sıralı, kuralsal JSON baytları olarak üretir. */
    internal fun kuralsal(kok: JSONObject): ByteArray {
        val s = StringBuilder()
        fun metin(metin: String) {
            s.append('"')
            for (ch in metin) when (ch) {
                '"' -> s.append("\\\"")
                '\\' -> s.append("\\\\")
                '\b' -> s.append("\\b")
                '\u000c' -> s.append("\\f")
                '\n' -> s.append("\\n")
                '\r' -> s.append("\\r")
                '\t' -> s.append("\\t")
                else -> if (ch.code < 0x20) s.append(String.format("\\u%04x", ch.code)) else s.append(ch)
            }
            s.append('"')
        }
        fun yaz(v: Any?) {
            when {
                v == null || v == JSONObject.NULL -> s.append("null")
                v is Boolean -> s.append(if (v) "true" else "false")
                v is Int || v is Long -> s.append(v.toString())
                v is Number -> {
                    val d = v.toDouble()
                    // A whole-valued double is written as an integer, so 3.0 gives "3" while 2.5
                    // keeps its toString form "2.5".
                    if (d % 1.0 == 0.0) s.append(d.toLong()) else s.append(v.toString())
                }
                v is String -> metin(v)
                v is JSONObject -> {
                    val anahtarlar = v.keys().asSequence().toMutableList()
                    // Sorting makes the output independent of the JSONObject's key iteration
                    // order.
                    anahtarlar.sortWith { a, b -> kodNoktasi(a, b) }
                    s.append('{')
                    anahtarlar.forEachIndexed { i, anahtar ->
                        if (i > 0) s.append(',')
                        metin(anahtar); s.append(':'); yaz(v.get(anahtar))
                    }
                    s.append('}')
                }
                v is JSONArray -> {
                    s.append('[')
                    for (i in 0 until v.length()) { if (i > 0) s.append(','); yaz(v.get(i)) }
                    s.append(']')
                }
                else -> metin(v.toString())
            }
        }
        s.append("{\"products\":")
        yaz(kok.opt("products") ?: JSONObject())
        s.append(",\"updated\":")
        yaz(if (kok.has("updated")) kok.get("updated") else JSONObject.NULL)
        s.append('}')
        return s.toString().toByteArray(Charsets.UTF_8)
    }

    fun indir(ctx: Context, surum: Surum, yuzde: (Int) -> Unit): Pair<File?, String?> {
        // Rejects any URL outside the expected prefix before anything is written.
        if (!surum.url.startsWith("https://guncelleme.example/")) {
            return Pair(null, "Güncelleme adresi güvenilir değil.")
        }
        val hedef = File(File(ctx.cacheDir, "guncelleme"), "Kalkan-Antivirus-${surum.version}.apk")
        val md = MessageDigest.getInstance("SHA-256")
        var indirilen = 0L
        return try {
            // Each chunk is hashed and counted as it arrives, so the file is never read back; e.g.
            // 5,000,000 of 20,000,000 bytes reports 25.
            Ag.indir(surum.url, hedef) { bayt, sayi ->
                md.update(bayt, 0, sayi)
                indirilen += sayi
                if (surum.size > 0) yuzde(((indirilen * 100) / surum.size).toInt())
            }
            // Lowercase two-digit hex, matching the lowercased manifest value.
            val hash = md.digest().joinToString("") { "%02x".format(it) }
            // A hash mismatch, or a wrong length when a size is known, deletes the file.
            if (hash != surum.sha256 || (surum.size > 0 && hedef.length() != surum.size)) {
                hedef.delete()
                Pair(null, "İndirilen dosyanın doğrulama kodu tutmadı. Güncelleme kurulmadı.")
            } else {
                Pair(hedef, null)
            }
        } catch (e: Exception) {
            // Removes any partial file left by a failed download.
            hedef.delete()
            Pair(null, "Güncelleme indirilemedi.")
        }
    }

    /** Doğrulanmış dosyayı İndirilenler klasörüne kopyalar; kopyalanamazsa indirme sayfasını tarayıcıda açar. */
    fun kur(ctx: Context, dosya: File, surum: Surum): String {
        val ad = "Kalkan-Antivirus-${surum.version}.apk"
        return try {
            // From Android Q the copy goes through MediaStore Downloads; IS_PENDING=1 hides the
            // entry from other apps until the copy finishes and it is reset to 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val çözücü = ctx.contentResolver
                val değerler = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, ad)
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                // A null insert is turned into an exception so it takes the failure path.
                val uri = çözücü.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, değerler)
                    ?: throw IllegalStateException()
                çözücü.openOutputStream(uri)!!.use { çıktı ->
                    dosya.inputStream().use { it.copyTo(çıktı) }
                }
                değerler.clear()
                değerler.put(MediaStore.MediaColumns.IS_PENDING, 0)
                çözücü.update(uri, değerler, null, null)
            } else {
                val klasör = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val hedef = File(klasör, ad)
                dosya.inputStream().use { giriş -> hedef.outputStream().use { giriş.copyTo(it) } }
            }
            // This Boolean, computed before the finally-block delete, decides which branch of let
            // runs.
            true
        } catch (e: Exception) {
            false
        } finally {
            // Önbellekteki dosya her durumda silinir.
            dosya.delete()
        }.let { kaydedildi ->
            if (kaydedildi) {
                try {
                    // On success the system downloads view is opened so the user can tap the file.
                    ctx.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    "Doğrulanmış dosya İndirilenler klasörüne kaydedildi: $ad. Kurmak için dosyaya dokunun."
                } catch (e: Exception) {
                    "İndirilenler açılamadı. Dosya: Download/$ad"
                }
            } else {
                try {
                    // When saving fails, the download URL opens in a browser and the expected hash
                    // is shown for manual comparison.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(surum.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    "Dosya kaydedilemedi; indirme sayfası tarayıcıda açıldı. Doğrulama kodu: ${surum.sha256}"
                } catch (e: Exception) {
                    "İndirilenler açılamadı. Dosya: Download/$ad"
                }
            }
        }
    }

    fun mevcutAd(ctx: Context): String = try {
        // Falls back to "1.0" when versionName is null or the lookup fails.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0"
    } catch (e: Exception) { "1.0" }

    fun mevcutKod(ctx: Context): Int = try {
        val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // toInt keeps only the low 32 bits of longVersionCode; a failed lookup yields 1, which
        // lets any manifest versionCode above 1 count as newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode.toInt() else @Suppress("DEPRECATION") p.versionCode
    } catch (e: Exception) { 1 }
}
