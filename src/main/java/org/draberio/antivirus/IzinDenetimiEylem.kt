package org.draberio.antivirus

import android.view.View

// View callback bound to a permission check result; [kind] selects the handler.
class IzinDenetimiEylem(
    @JvmField val etkinlik: AnaEtkinlik,
    @JvmField val sonuc: Izinler.Sonuc,
    @JvmField val kind: Int
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        // The cast runs before dispatch, so every kind rejects a non-View argument.
        val view = o as View
        return when (kind) {
            0 -> AnaEtkinlik.onAppInfoClick(etkinlik, sonuc, view)
            else -> AnaEtkinlik.onUninstallClick(etkinlik, sonuc, view)
        }
    }
}
