package org.draberio.antivirus

import android.view.View

// View callback bound to a permission check result; [kind] selects the handler.
class AnaEtkinlikLambda70(
    @JvmField val etkinlik: AnaEtkinlik,
    @JvmField val sonuc: Izinler.Sonuc,
    @JvmField val kind: Int
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        val i = kind
        // The cast runs before dispatch, so every kind rejects a non-View argument.
        val view = o as View
        return when (i) {
            0 -> AnaEtkinlik.onFirstPermissionClick(etkinlik, sonuc, view)
            else -> AnaEtkinlik.onSecondPermissionClick(etkinlik, sonuc, view)
        }
    }
}
