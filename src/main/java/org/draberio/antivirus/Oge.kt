package org.draberio.antivirus

/** Silinebilir tek bir öğe — dosya veya klasör. */
class Oge(
    val yol: String,
    val boyut: Long,
    val aciklama: String = "",
    varsayilanSecili: Boolean = true,
    val tarih: Long = 0,
    val klasor: Boolean = false,
) {
    var secili: Boolean = varsayilanSecili
}
