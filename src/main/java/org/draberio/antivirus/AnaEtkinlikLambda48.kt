package org.draberio.antivirus

import android.view.View

// Click listener of the main activity; [kind] selects the handler.
class AnaEtkinlikLambda48(@JvmField val etkinlik: AnaEtkinlik, @JvmField val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        // Kinds above 2 all reach onFourthButtonClick; the clicked view is passed on unchanged.
        when (kind) {
            0 -> AnaEtkinlik.onFirstButtonClick(etkinlik, view)
            1 -> AnaEtkinlik.onSecondButtonClick(etkinlik, view)
            2 -> AnaEtkinlik.onThirdButtonClick(etkinlik, view)
            else -> AnaEtkinlik.onFourthButtonClick(etkinlik, view)
        }
    }
}
