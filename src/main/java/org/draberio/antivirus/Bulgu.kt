package org.draberio.antivirus

import org.json.JSONObject

/**
 * Taramanın bir bulgusu. [tur] "dosya" ya da "uygulama"; [anahtar] izin listesi için "md5:boyut";
 * [durum] açıkken "Bulundu".
 */
data class Bulgu(
    val tur: String,
    val ad: String,
    val yol: String,
    val paket: String?,
    val tehdit: String,
    val anahtar: String,
    var durum: String = "Bulundu",
) {
    fun json(): JSONObject = JSONObject().put("tur", tur).put("ad", ad).put("yol", yol)
        .put("paket", paket ?: JSONObject.NULL).put("tehdit", tehdit).put("anahtar", anahtar).put("durum", durum)

    companion object {
        fun json(o: JSONObject) = Bulgu(o.getString("tur"), o.getString("ad"), o.getString("yol"),
            if (o.isNull("paket")) null else o.getString("paket"), o.getString("tehdit"),
            o.optString("anahtar"), o.optString("durum", "Bulundu"))
    }
}
