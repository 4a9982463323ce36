package org.draberio.antivirus

// No-argument callback of the main activity; [kind] selects the handler.
class AnaEtkinlikLambda1(@JvmField val etkinlik: AnaEtkinlik, @JvmField val kind: Int) : () -> Any? {

    override fun invoke(): Any? {
        // Kinds outside 0 to 4 fall through to sixthCallback, so a new kind needs its own branch
        // before else.
        return when (kind) {
            0 -> AnaEtkinlik.firstCallback(etkinlik)
            1 -> AnaEtkinlik.secondCallback(etkinlik)
            2 -> AnaEtkinlik.thirdCallback(etkinlik)
            3 -> AnaEtkinlik.fourthCallback(etkinlik)
            4 -> AnaEtkinlik.fifthCallback(etkinlik)
            else -> AnaEtkinlik.sixthCallback(etkinlik)
        }
    }
}
