/*
 * Holds one scan's counters and findings and converts them to and from JSONObject for storage.
 */
package org.draberio.antivirus

import org.json.JSONArray
import org.json.JSONObject

data class TaramaSonucu(val tur: String, val baslangic: Long, var bitis: Long = 0, var uygulama: Int = 0, var dosya: Int = 0, var okunamayan: Int = 0, var iptal: Boolean = false, var depolamaIzni: Boolean = true, var imzaSurumu: Int = 0, var hata: String? = null, val bulgular: MutableList<Bulgu> = mutableListOf()) {
    /**
     * Recomputed on each read; only findings whose durum is "Bulundu" count.
     */
    val acik get() = bulgular.count { it.durum == "Bulundu" }
    /**
     * hata is written only when non-null, so a result without an error carries no hata key.
     */
    fun json() = JSONObject().put("tur", tur).put("baslangic", baslangic).put("bitis", bitis).put("uygulama", uygulama).put("dosya", dosya).put("okunamayan", okunamayan).put("iptal", iptal).put("depolamaIzni", depolamaIzni).put("imzaSurumu", imzaSurumu).put("bulgular", JSONArray().also { a -> bulgular.forEach { a.put(it.json()) } }).also { o -> hata?.let { o.put("hata", it) } }
    /**
     * tur and baslangic are required and getString/getLong throw if absent; other fields fall back
     * to zero or false, depolamaIzni to true, a missing bulgular to an empty list, and a missing
     * or empty hata leaves hata null.
     */
    companion object { fun json(o: JSONObject) = TaramaSonucu(o.getString("tur"), o.getLong("baslangic"), o.optLong("bitis"), o.optInt("uygulama"), o.optInt("dosya"), o.optInt("okunamayan"), o.optBoolean("iptal"), o.optBoolean("depolamaIzni", true), o.optInt("imzaSurumu"), null).also { s ->
        val a = o.optJSONArray("bulgular") ?: JSONArray(); for (i in 0 until a.length()) s.bulgular.add(Bulgu.json(a.getJSONObject(i))); o.optString("hata").takeIf { it.isNotEmpty() }?.let { s.hata = it } } }
}
