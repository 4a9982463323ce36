package org.draberio.antivirus

import android.view.View

// Runs a captured action from a view or toggle callback; [kind] selects the handler.
class DevamCalistirici(@JvmField val function: () -> Unit, @JvmField val kind: Int) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        // Kinds 0 and 1 expect a View; any other kind expects a Boolean and goes to runOnToggle.
        return when (kind) {
            0 -> AnaEtkinlik.runOnClick(function, o as View)
            1 -> TemizlikSayfalari.runOnClick(function, o as View)
            else -> TemizlikSayfalari.runOnToggle(function, o as Boolean)
        }
    }
}
