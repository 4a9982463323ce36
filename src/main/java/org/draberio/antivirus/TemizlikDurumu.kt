/*
 * Cleaning-job state shared across threads. Volatile fields give every thread the latest write,
 * and iptal carries the cancel request.
 */
package org.draberio.antivirus

import java.util.concurrent.atomic.AtomicBoolean

/** Temizlik işinin paylaşılan durumu. */
object TemizlikDurumu {
    @Volatile var calisiyor = false
    @Volatile var derin = false
    @Volatile var ilerleme: TemizlikIlerleme? = null
    @Volatile var sonuc: TemizlikSonucu? = null
    @Volatile var bitti: Pair<Long, Long>? = null
    /** Temizlik başlamadan ölçülen önbellek. */
    @Volatile var onbellekOnce: Long = -1
    var iptal = AtomicBoolean(false)
}
