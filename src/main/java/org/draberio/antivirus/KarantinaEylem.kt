/*
 * Wraps the main activity and one quarantine record as a view callback that forwards each click to
 * an activity handler.
 */
package org.draberio.antivirus

import android.view.View

// View callback bound to a quarantine record; [kind] selects the handler.
class KarantinaEylem(
    @JvmField val etkinlik: AnaEtkinlik,
    @JvmField val kayit: Karantina.Kayit,
    @JvmField val kind: Int
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        // Kinds 0 and 1 pick the two restore handlers; every other value, negatives included,
        // reaches the delete handler, and a non-View argument throws ClassCastException.
        return when (kind) {
            0 -> AnaEtkinlik.onRestoreClick(etkinlik, kayit, o as View)
            1 -> AnaEtkinlik.onRestoreAndTrustClick(etkinlik, kayit, o as View)
            else -> AnaEtkinlik.onQuarantineDeleteClick(etkinlik, kayit, o as View)
        }
    }
}
