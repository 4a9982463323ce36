package org.draberio.antivirus

import android.view.View

// View callback bound to a quarantine record; [kind] selects the handler.
class AnaEtkinlikLambda56(
    @JvmField val etkinlik: AnaEtkinlik,
    @JvmField val kayit: Karantina.Kayit,
    @JvmField val kind: Int
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        // Every kind casts the argument to View, so a non-View input throws; kinds other than 0
        // and 1 use the third handler.
        return when (kind) {
            0 -> {
                val view = o as View
                AnaEtkinlik.onFirstQuarantineRecordClick(etkinlik, kayit, view)
            }
            1 -> {
                val view = o as View
                AnaEtkinlik.onSecondQuarantineRecordClick(etkinlik, kayit, view)
            }
            else -> {
                val view = o as View
                AnaEtkinlik.onThirdQuarantineRecordClick(etkinlik, kayit, view)
            }
        }
    }
}
