/*
 * Stores settings in the private SharedPreferences file "ayarlar". Keeps the last scan result and
 * the scan history as JSON files in the app's internal files directory. Each getter returns a
 * default when its key is missing. Setters use apply, which writes asynchronously. sonucYaz is the
 * only writer of both files and keeps the history newest-first, capped at 30 entries.
 */
package org.draberio.antivirus

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Ayarların ve son tarama sonucunun yerelde duruşu. */
object Ayarlar {
    private fun prefs(context: Context) =
        context.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)

    fun arsivler(ctx: Context) = prefs(ctx).getBoolean("arsivler", true)
    fun arsivlerYaz(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean("arsivler", v).apply()

    /** Uygulama güncellemelerinin otomatik denetimi (varsayılan açık). */
    fun uygulamaGuncelleme(ctx: Context) =
        prefs(ctx).getBoolean("uyg_guncelleme", true)
    fun uygulamaGuncellemeYaz(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean("uyg_guncelleme", v).apply()

    /** İmza güncellemelerinin otomatik denetimi (açık; istemiyorsan kapat). */
    fun imzaOtomatik(ctx: Context) =
        prefs(ctx).getBoolean("imza_otomatik", true)
    fun imzaOtomatikYaz(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean("imza_otomatik", v).apply()

    /** Zamanlanmış tarama sıklığı. */
    fun zamanli(ctx: Context) =
        prefs(ctx).getString("zamanli", "haftalik") ?: "haftalik"
    fun zamanliYaz(ctx: Context, v: String) =
        prefs(ctx).edit().putString("zamanli", v).apply()

    /**
     * Returns 0 until imzaDenetlendi has stored the current time in epoch milliseconds;
     * sonUygulamaDenetimi works the same way for its own key.
     */
    fun sonImzaDenetimi(ctx: Context) = prefs(ctx).getLong("imza_denetim", 0)
    fun imzaDenetlendi(ctx: Context) =
        prefs(ctx).edit().putLong("imza_denetim", System.currentTimeMillis()).apply()

    fun sonUygulamaDenetimi(ctx: Context) = prefs(ctx).getLong("uyg_denetim", 0)
    fun uygulamaDenetlendi(ctx: Context) =
        prefs(ctx).edit().putLong("uyg_denetim", System.currentTimeMillis()).apply()

    fun izinli(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("izinli", emptySet()) ?: emptySet()

    /**
     * A new set made with plus is written rather than changing the set returned by getStringSet.
     * Adding a key that is already there leaves the set unchanged.
     */
    fun izinEkle(ctx: Context, anahtar: String) {
        prefs(ctx).edit().putStringSet("izinli", izinli(ctx) + anahtar).apply()
    }

    /** Uygulama denetiminde yok sayılanlar. */
    fun yoksayilanUygulamalar(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("yoksay_uyg", emptySet()) ?: emptySet()

    /**
     * Same read-add-write pattern as izinEkle, under a separate key.
     */
    fun uygulamaYoksay(ctx: Context, anahtar: String) {
        prefs(ctx).edit().putStringSet("yoksay_uyg", yoksayilanUygulamalar(ctx) + anahtar).apply()
    }

    /** Geçmiş: en yeni başta, en fazla 30 tarama. */
    fun gecmis(ctx: Context): List<TaramaSonucu> {
        // A missing file, malformed JSON or a single unparsable entry all lead to an empty list,
        // not a partial one.
        return try {
            val dizi = JSONArray(File(ctx.filesDir, "gecmis.json").readText())
            (0 until dizi.length()).map { TaramaSonucu.json(dizi.getJSONObject(it)) }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Returns null when nothing has been saved yet or the file cannot be parsed.
     */
    fun sonSonuc(ctx: Context): TaramaSonucu? = try {
        TaramaSonucu.json(JSONObject(File(ctx.filesDir, "son-tarama.json").readText()))
    } catch (e: Exception) { null }

    fun sonucYaz(ctx: Context, s: TaramaSonucu) {
        File(ctx.filesDir, "son-tarama.json").writeText(s.json().toString())

        // Geçmişe de ekle.
        val dosya = File(ctx.filesDir, "gecmis.json")
        // An unreadable or missing history starts over from an empty array, so only the new result
        // remains.
        val eskiler: JSONArray = try { JSONArray(dosya.readText()) } catch (e: Exception) { JSONArray() }
        val yeni = JSONArray().put(s.json())
        // The new result goes first, then at most 29 older entries. With 30 stored, the oldest one
        // is dropped and the total stays at 30.
        for (i in 0 until minOf(eskiler.length(), 29)) yeni.put(eskiler.get(i))
        dosya.writeText(yeni.toString())
    }
}
