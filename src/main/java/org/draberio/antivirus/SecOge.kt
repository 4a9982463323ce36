package org.draberio.antivirus

import android.net.Uri

/**
 * Seçim ekranları için ortak öğe; seçili durumu al/ver işlevleriyle kaynak öğeye bağlanır.
 */
class SecOge(
    val ad: String,
    val boyut: Long,
    val tarih: Long,
    val uri: Uri?,
    val yol: String?,
    val mime: String,
    @Volatile var sure: Long,
    val gen: Int,
    val yuk: Int,
    val bilgi: String,
    val klasor: Boolean,
    private val al: () -> Boolean,
    private val ver: (Boolean) -> Unit,
    /** Eşleyen tarayıcının özgün öğesi. */
    val kaynak: Any,
) {
    /**
     * Nothing is stored here. Reads and writes go through al and ver, so the source item's
     * selection always matches.
     */
    var secili: Boolean
        get() = al()
        set(v) = ver(v)
    /**
     * The key falls back from uri to path to name. Two items with the same name and no uri or path
     * share a key.
     */
    val anahtar: String get() = uri?.toString() ?: yol ?: ad
    /**
     * A folder is always KLASOR whatever its mime. An unmatched mime gives DIGER.
     */
    val tur: Int get() = if (klasor) KLASOR else when {
        mime.startsWith("image/") -> GORSEL
        mime.startsWith("video/") -> VIDEO
        mime.startsWith("audio/") -> SES
        else -> DIGER
    }
    /** Klasör değilse addan alınan, büyük harfli, en çok 5 karakterlik uzantı. */
    val uzanti: String get() {
        if (klasor) return ""
        val u = ad.substringAfterLast("").uppercase()
        return u.substring(0, 5.coerceAtMost(u.length))
    }
    companion object {
        const val GORSEL = 0; const val VIDEO = 1; const val SES = 2; const val DIGER = 3; const val KLASOR = 4
    }
}
