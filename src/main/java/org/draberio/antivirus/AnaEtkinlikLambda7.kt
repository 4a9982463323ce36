package org.draberio.antivirus

import android.view.View

// Single-argument callback of the main activity; [kind] selects the handler and the argument type.
class AnaEtkinlikLambda7(@JvmField val etkinlik: AnaEtkinlik, @JvmField val kind: Int) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        // The argument type depends on kind: 0 takes an Ilerleme, 4, 7, 8 and 9 a Boolean, all
        // others a View; kinds 13 and above reach onNinthViewClick.
        return when (kind) {
            0 -> AnaEtkinlik.onProgress(etkinlik, o as Ilerleme)
            1 -> AnaEtkinlik.onFirstViewClick(etkinlik, o as View)
            2 -> AnaEtkinlik.onSecondViewClick(etkinlik, o as View)
            3 -> AnaEtkinlik.onThirdViewClick(etkinlik, o as View)
            4 -> {
                // Casting to Boolean unboxes, so a null argument throws here instead of reaching
                // the handler.
                val booleanValue = o as Boolean
                AnaEtkinlik.onFirstToggle(etkinlik, booleanValue)
            }
            5 -> AnaEtkinlik.onFourthViewClick(etkinlik, o as View)
            6 -> AnaEtkinlik.onFifthViewClick(etkinlik, o as View)
            7 -> {
                val booleanValue = o as Boolean
                AnaEtkinlik.onSecondToggle(etkinlik, booleanValue)
            }
            8 -> {
                val booleanValue = o as Boolean
                AnaEtkinlik.onThirdToggle(etkinlik, booleanValue)
            }
            9 -> {
                val booleanValue = o as Boolean
                AnaEtkinlik.onFourthToggle(etkinlik, booleanValue)
            }
            10 -> AnaEtkinlik.onSixthViewClick(etkinlik, o as View)
            11 -> AnaEtkinlik.onSeventhViewClick(etkinlik, o as View)
            12 -> AnaEtkinlik.onEighthViewClick(etkinlik, o as View)
            else -> AnaEtkinlik.onNinthViewClick(etkinlik, o as View)
        }
    }
}
