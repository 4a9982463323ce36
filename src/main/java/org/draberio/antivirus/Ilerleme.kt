/*
 * An immutable snapshot of scan progress: the stage, app counts, file and threat counts, and the
 * current item.
 */
package org.draberio.antivirus

data class Ilerleme(
    val asama: String,
    val uygulama: Int,
    val uygulamaToplam: Int,
    val dosya: Int,
    val tehdit: Int,
    val simdiki: String,
)
