package org.draberio.antivirus

import android.view.View

// Click listener of the main activity; [kind] selects the handler.
class TaramaDugmeleri(@JvmField val etkinlik: AnaEtkinlik, @JvmField val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        // Kinds above 2 all reach onFullScanClick; the clicked view is passed on unchanged.
        when (kind) {
            0 -> AnaEtkinlik.onScanButtonClick(etkinlik, view)
            1 -> AnaEtkinlik.onCancelScanClick(etkinlik, view)
            2 -> AnaEtkinlik.onQuickScanClick(etkinlik, view)
            else -> AnaEtkinlik.onFullScanClick(etkinlik, view)
        }
    }
}
