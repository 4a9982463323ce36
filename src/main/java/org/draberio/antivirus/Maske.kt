/*
 * Decodes a masked signature database stream. ac checks an 8-byte header and then wraps the rest
 * of the stream in Akis, which XORs each byte with a keystream. The keystream is split into
 * 32-byte blocks: block i is the SHA-256 of the fixed key bytes followed by i as four big-endian
 * bytes. Akis counts byte positions from just after the header to pick the block and offset, and
 * caches only the current block.
 */
package org.draberio.antivirus

import java.io.FilterInputStream
import java.io.InputStream
import java.security.MessageDigest

/** İmza veritabanı maskesi: SHA-256 ile üretilen anahtar blokları ile özel-veya. */
object Maske {
    private val Anahtar = "MASKE_ANAHTARI_YER_TUTUCU".toByteArray(Charsets.US_ASCII)
    private val Bas = byteArrayOf('T'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte(), 'X'.code.toByte(), '1'.code.toByte(), 0, 0, 0)

    /**
     * Each call creates a new digest. For example, i = 1 hashes the key followed by the bytes 00
     * 00 00 01.
     */
    fun blok(i: Int): ByteArray {
        val d = MessageDigest.getInstance("SHA-256")
        d.update(Anahtar)
        d.update(byteArrayOf((i ushr 24).toByte(), (i ushr 16).toByte(), (i ushr 8).toByte(), i.toByte()))
        return d.digest()
    }

    class Akis(inp: InputStream) : FilterInputStream(inp) {
        private var konum = 0L
        private var blokNo = -1
        private var keyBlock = ByteArray(32)
        /**
         * Position 70 falls in block 2 at offset 6. A block is hashed again only when the block
         * index changes.
         */
        private fun anahtar(position: Long): Int {
            val blockSize = 32L
            val i = (position / blockSize).toInt()
            if (i != blokNo) { keyBlock = blok(i); blokNo = i }
            return keyBlock[(position % blockSize).toInt()].toInt()
        }
        override fun markSupported() = false
        override fun read(): Int {
            val v = super.read(); if (v < 0) return v
            val r = v xor anahtar(konum); konum++; return r and 0xFF
        }
        override fun read(buffer: ByteArray, off: Int, len: Int): Int {
            val n = super.read(buffer, off, len)
            if (n <= 0) return n
            for (i in 0 until n) { buffer[off + i] = (buffer[off + i].toInt() xor anahtar(konum)).toByte(); konum++ }
            return n
        }
        /**
         * Skipping reads one byte at a time so the position stays in step with the keystream.
         */
        override fun skip(n: Long): Long { var s = 0L; while (s < n && read() >= 0) s++; return s }
    }

    /** Şifreli akışı çözerek InputStream döndürür; başlık uyumsuzsa hata fırlatır. */
    fun ac(inp: InputStream): InputStream {
        val bas = ByteArray(8)
        var got = 0
        // This loops because read may return fewer bytes than asked. A stream shorter than the
        // header leaves got below 8.
        while (got < 8) {
            val n = inp.read(bas, got, 8 - got)
            if (n < 0) break
            got += n
        }
        if (got != 8 || !bas.contentEquals(Bas)) throw IllegalStateException("imza varlığı tanınmadı")
        return Akis(inp)
    }
}
