/*
 * Carries one app's fixed identity from the constructor plus stats assigned later. Most numeric
 * stats start at -1, so -1 means nothing has been assigned yet.
 */
package org.draberio.antivirus

class UygBilgi(
    val paket: String,
    val etiket: String,
    val sistem: Boolean,
    val acilabilir: Boolean,
    val kurulum: Long,
    val guncelleme: Long,
    val uid: Int,
) {
    var boyut: Long = -1
    var uygBoyut: Long = -1
    var veriBoyut: Long = -1
    var onbellek: Long = -1
    var ekranSuresi: Long = -1
    var sonKullanim: Long = -1
    var acilistaBasla = false
    var durdurulmus = false
    var acilma = -1
    var bildirim = -1
    var veri = -1L
    var arkaPlan = -1L
    var pilMuaf = false
    /**
     * Nullable, so no recorded change stays distinct from a change of zero.
     */
    var boyutDegisim: Long? = null
    var degisimGun = 0
}
