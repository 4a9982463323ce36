package org.draberio.antivirus

import android.view.View
import android.widget.TextView
import androidx.core.content.res.CamUtils
import com.google.android.material.sidesheet.SideSheetBehavior

// Deferred task carrying an int value; [kind] selects the handler and the meaning of [target].
class AnaEtkinlikLambda6(@JvmField val value: Int, @JvmField val kind: Int, @JvmField val target: Any?) : Runnable {

    override fun run() {
        // The int is forwarded as is; target's type must match kind, or the cast throws.
        when (kind) {
            0 -> AnaEtkinlik.applyTextViewValue(target as TextView, value)
            1 -> (target as CamUtils).onFontRetrievalFailed(value)
            else -> {
                val behavior = target as SideSheetBehavior<*>
                // viewRef can yield null, and then no settling starts instead of failing.
                val view = behavior.viewRef.get() as View?
                if (view != null) {
                    behavior.`startSettling$1`(view, value, false)
                }
            }
        }
    }
}
