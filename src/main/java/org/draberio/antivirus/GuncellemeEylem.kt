package org.draberio.antivirus

import android.view.View
import android.widget.TextView

// Callback bound to a text view of the main activity; [kind] selects the handler.
class GuncellemeEylem(
    @JvmField val etkinlik: AnaEtkinlik,
    @JvmField val textView: TextView,
    @JvmField val kind: Int
) : (Any?) -> Any? {

    /**
     * Defaults kind to 2, the else branch, so the callback must then receive an Int.
     */
    constructor(etkinlik: AnaEtkinlik, textView: TextView) : this(etkinlik, textView, 2)

    override fun invoke(o: Any?): Any? {
        // Kinds 0 and 1 require a View; a null or mismatched argument throws before any handler
        // runs.
        return when (kind) {
            0 -> AnaEtkinlik.onSignatureUpdateClick(textView, etkinlik, o as View)
            1 -> AnaEtkinlik.onAppUpdateClick(textView, etkinlik, o as View)
            else -> AnaEtkinlik.onDownloadProgress(etkinlik, textView, o as Int)
        }
    }
}
