/*
 * Summarizes one scan: junk and to-review categories, app caches and which permissions were held.
 * The totals are recomputed on every read, and ozetJson writes only those totals and flags.
 */
package org.draberio.antivirus

import org.json.JSONException
import org.json.JSONObject

/** Bir tarama turunun özeti. */
class TemizlikSonucu(
    val zaman: Long,
    val derin: Boolean,
    val gereksiz: List<Kategori>,
    val incelenecek: List<Kategori>,
    val onbellekToplam: Long,
    val onbellekler: List<UygOnbellek>,
    val dosyaIzni: Boolean,
    val kullanimIzni: Boolean,
) {
    /**
     * Junk counts only each category's selected part (seciliToplam); to-review counts each
     * category's full toplam.
     */
    val gereksizToplam: Long get() = gereksiz.sumOf { it.seciliToplam }
    val incelenecekToplam: Long get() = incelenecek.sumOf { it.toplam }
    /** Önbellek toplamı (negatifse 0) ile seçili gereksiz dosyaların toplamı. */
    val kazanilabilir: Long get() = onbellekToplam.coerceAtLeast(0) + gereksizToplam

    /**
     * Category and cache lists are not written, and onbellek keeps a negative value as is.
     */
    @Throws(JSONException::class)
    fun ozetJson(): JSONObject = JSONObject()
        .put("zaman", zaman).put("derin", derin)
        .put("gereksiz", gereksizToplam).put("onbellek", onbellekToplam)
        .put("incelenecek", incelenecekToplam)
        .put("dosyaIzni", dosyaIzni).put("kullanimIzni", kullanimIzni)
}
