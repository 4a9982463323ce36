package org.draberio.antivirus

// Deferred task of the main activity; [kind] selects the handler.
class AnaEtkinlikLambda8(@JvmField val etkinlik: AnaEtkinlik, @JvmField val kind: Int) : Runnable {

    override fun run() {
        // Kinds 4 and above all run fifthPostedTask; each task takes only the activity.
        when (kind) {
            0 -> AnaEtkinlik.firstPostedTask(etkinlik)
            1 -> AnaEtkinlik.secondPostedTask(etkinlik)
            2 -> AnaEtkinlik.thirdPostedTask(etkinlik)
            3 -> AnaEtkinlik.fourthPostedTask(etkinlik)
            else -> AnaEtkinlik.fifthPostedTask(etkinlik)
        }
    }
}
