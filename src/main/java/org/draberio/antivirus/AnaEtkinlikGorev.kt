package org.draberio.antivirus

// Deferred task of the main activity; [kind] selects the handler.
class AnaEtkinlikGorev(@JvmField val etkinlik: AnaEtkinlik, @JvmField val kind: Int) : Runnable {

    override fun run() {
        // Kinds 4 and above all run onAppUpdateFinished; each task takes only the activity.
        when (kind) {
            0 -> AnaEtkinlik.showScanProgress(etkinlik)
            1 -> AnaEtkinlik.onScanFinished(etkinlik)
            2 -> AnaEtkinlik.onAuditReady(etkinlik)
            3 -> AnaEtkinlik.onSignatureUpdateFinished(etkinlik)
            else -> AnaEtkinlik.onAppUpdateFinished(etkinlik)
        }
    }
}
