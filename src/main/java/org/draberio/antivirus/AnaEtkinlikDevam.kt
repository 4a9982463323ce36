package org.draberio.antivirus

// No-argument callback of the main activity; [kind] selects the handler.
class AnaEtkinlikDevam(@JvmField val etkinlik: AnaEtkinlik, @JvmField val kind: Int) : () -> Any? {

    override fun invoke(): Any? {
        // Kinds outside 0 to 4 fall through to requestNotificationPermission, so a new kind needs its own branch
        // before else.
        return when (kind) {
            0 -> AnaEtkinlik.startSelectedScan(etkinlik)
            1 -> AnaEtkinlik.refreshPage(etkinlik)
            2 -> AnaEtkinlik.goBack(etkinlik)
            3 -> AnaEtkinlik.requestAllFilesAccess(etkinlik)
            4 -> AnaEtkinlik.openUsageAccessSettings(etkinlik)
            else -> AnaEtkinlik.requestNotificationPermission(etkinlik)
        }
    }
}
