package org.draberio.antivirus

import android.view.View

// View callback bound to a scan finding; [kind] selects the handler.
class BulguEylem(
    @JvmField val etkinlik: AnaEtkinlik,
    @JvmField val bulgu: Bulgu,
    @JvmField val sonucu: TaramaSonucu,
    @JvmField val kind: Int
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        // Kinds other than 0 call onFindingIgnoreClick; both require a View and pass the same
        // finding and scan result.
        return when (kind) {
            0 -> AnaEtkinlik.onFindingActionClick(etkinlik, bulgu, sonucu, o as View)
            else -> AnaEtkinlik.onFindingIgnoreClick(etkinlik, bulgu, sonucu, o as View)
        }
    }
}
