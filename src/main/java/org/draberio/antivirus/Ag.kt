package org.draberio.antivirus

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Düz HTTPS GET. */
object Ag {
    private fun ac(adres: String): HttpURLConnection {
        val b = URL(adres).openConnection() as HttpURLConnection
        b.connectTimeout = 15_000
        b.readTimeout = 30_000
        if (b.responseCode !in 200..299) { b.disconnect(); throw IOException("HTTP ${b.responseCode}") }
        return b
    }

    fun metin(adres: String): String {
        val b = ac(adres)
        try { return b.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } } finally { b.disconnect() }
    }

    /** Dosyayı [hedef]e indirir; her okunan parça [parca]'ya da verilir. */
    fun indir(adres: String, hedef: File, parca: (ByteArray, Int) -> Unit) {
        val b = ac(adres)
        try {
            hedef.parentFile?.mkdirs()
            b.inputStream.use { giris ->
                hedef.outputStream().use { cikis ->
                    val tampon = ByteArray(65536)
                    while (true) {
                        val n = giris.read(tampon)
                        if (n < 0) break
                        cikis.write(tampon, 0, n)
                        parca(tampon, n)
                    }
                }
            }
        } finally { b.disconnect() }
    }
}
