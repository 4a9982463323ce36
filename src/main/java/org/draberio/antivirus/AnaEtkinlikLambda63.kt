package org.draberio.antivirus

import android.view.View

// View callback bound to a scan finding; [kind] selects the handler.
class AnaEtkinlikLambda63(
    @JvmField val etkinlik: AnaEtkinlik,
    @JvmField val bulgu: Bulgu,
    @JvmField val sonucu: TaramaSonucu,
    @JvmField val kind: Int
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        // Kinds other than 0 call onSecondFindingClick; both require a View and pass the same
        // finding and scan result.
        return when (kind) {
            0 -> {
                val view = o as View
                AnaEtkinlik.onFirstFindingClick(etkinlik, bulgu, sonucu, view)
            }
            else -> {
                val view = o as View
                AnaEtkinlik.onSecondFindingClick(etkinlik, bulgu, sonucu, view)
            }
        }
    }
}
