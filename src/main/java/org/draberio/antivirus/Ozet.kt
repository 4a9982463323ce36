/*
 * Computes a file's MD5 as lowercase hex, or null if any exception occurs.
 */
package org.draberio.antivirus

import java.io.File
import java.security.MessageDigest

object Ozet {
    fun md5(f: File): String? = try {
        val md = MessageDigest.getInstance("MD5")
        f.inputStream().use { ins -> val b = ByteArray(65536); while (true) { val n = ins.read(b); if (n < 0) break; md.update(b, 0, n) } }
        // Two hex digits per byte give a 32-character string.
        md.digest().joinToString("") { "%02x".format(it) }
    } catch (_: Exception) { null }
}
