package org.draberio.antivirus

import android.view.View

// Single-argument callback of the main activity; [kind] selects the handler and the argument type.
class AnaEtkinlikEylem(@JvmField val etkinlik: AnaEtkinlik, @JvmField val kind: Int) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        // The argument type depends on kind: 0 takes an Ilerleme, 4, 7, 8 and 9 a Boolean, all
        // others a View; kinds 13 and above reach onSystemAppsClick.
        return when (kind) {
            0 -> AnaEtkinlik.onProgress(etkinlik, o as Ilerleme)
            1 -> AnaEtkinlik.onQuarantineClick(etkinlik, o as View)
            2 -> AnaEtkinlik.onPermissionAuditClick(etkinlik, o as View)
            3 -> AnaEtkinlik.onHistoryClick(etkinlik, o as View)
            4 -> {
                // Casting to Boolean unboxes, so a null argument throws here instead of reaching
                // the handler.
                AnaEtkinlik.onArchivesToggle(etkinlik, o as Boolean)
            }
            5 -> AnaEtkinlik.onLastResultClick(etkinlik, o as View)
            6 -> AnaEtkinlik.onHistoryRecordClick(etkinlik, o as View)
            7 -> AnaEtkinlik.onSignatureAutoUpdateToggle(etkinlik, o as Boolean)
            8 -> AnaEtkinlik.onAppUpdateCheckToggle(etkinlik, o as Boolean)
            9 -> AnaEtkinlik.onScheduledScanToggle(etkinlik, o as Boolean)
            10 -> AnaEtkinlik.onDailyScanClick(etkinlik, o as View)
            11 -> AnaEtkinlik.onWeeklyScanClick(etkinlik, o as View)
            12 -> AnaEtkinlik.onRefreshAuditClick(etkinlik, o as View)
            else -> AnaEtkinlik.onSystemAppsClick(etkinlik, o as View)
        }
    }
}
