package org.draberio.antivirus

/** Tarama sonuçlarının bir kategorisi ve içindeki öğeler. */
class Kategori(
    val anahtar: String,
    val ad: String,
    val aciklama: String,
    val ogeler: MutableList<Oge> = mutableListOf(),
) {
    /**
     * This is recomputed from the current items on every read, so nothing is cached.
     */
    val seciliToplam: Long get() = ogeler.filter { it.secili }.sumOf { it.boyut }
    val toplam: Long get() = ogeler.sumOf { it.boyut }
}
