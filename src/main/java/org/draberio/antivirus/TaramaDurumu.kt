package org.draberio.antivirus

import java.util.concurrent.atomic.AtomicBoolean

// Yürüyen taramanın paylaşılan anlık durumu: çalışıyor mu, ilerleme,
// sonuç, tarama türü ve iptal bayrağı.
object TaramaDurumu {
    /**
     * Volatile so other threads see the latest value without locking.
     */
    @Volatile var calisiyor = false
    @Volatile var ilerleme: Ilerleme? = null
    @Volatile var sonuc: TaramaSonucu? = null
    var tur = Tarayici.Hizli
    var iptal = AtomicBoolean(false)
}
