package org.draberio.antivirus

import android.widget.TextView

// Deferred task carrying an int value; [kind] selects the handler and the meaning of [target].
class YuzdeYazici(@JvmField val value: Int, @JvmField val kind: Int, @JvmField val target: Any?) : Runnable {

    override fun run() {
        // The int is forwarded as is; target's type must match kind, or the cast throws.
        when (kind) {
            0 -> AnaEtkinlik.showDownloadProgress(target as TextView, value)
            else -> {}
        }
    }
}
