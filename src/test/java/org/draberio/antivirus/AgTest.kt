/*
 * Exercises the signature database and the app update against the servers that Ortam.sunucu
 * starts, after Ortam.hazirla resets app state before each test. The first test installs the
 * embedded database on first use, updates it from the server and then scans with it. Other tests
 * check that a damaged local file is replaced by the embedded copy and that an unsigned update
 * feed is refused. They also check downloads against hash, size and host, canonical JSON against
 * Ed25519 verification, and the messages given when the servers can't be reached.
 */
package org.draberio.antivirus

import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPrivateKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec
import org.draberio.antivirus.Ortam.ac
import org.draberio.antivirus.Ortam.app
import org.draberio.antivirus.Ortam.bekle
import org.draberio.antivirus.Ortam.tikla
import org.draberio.antivirus.Ortam.yazilar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.File

/** Jobs 7 (signature database) and 8 (app update) against the stand-in servers of stubs/. */
@RunWith(RobolectricTestRunner::class)
class AgTest {
    @Before fun kur() { Ortam.hazirla(); Ortam.sunucu() }

    @Test fun gomuluImzalarIlkKullanimdaKurulurSunucudanGuncellenir() {
        // The local file doesn't exist after hazirla. Opening the settings page creates it, and
        // the page then shows version 1.
        val yerel = File(app.filesDir, "android-imza.bin")
        assertFalse(yerel.exists())
        val a = ac("ayarlar")
        assertTrue(yerel.exists())
        assertTrue(yazilar(a).contains("Sürüm 1 (ana 1)"))
        // The sample the server adds is unknown to the embedded copy.
        Ortam.dosya("Download/ornek.bin", Ortam.ornek)
        val md5 = java.security.MessageDigest.getInstance("MD5").digest(Ortam.ornek)
        // md5Ara looks up by digest and byte size together. Null here shows that the sample is
        // unknown before the update, and the scan after the update finds it.
        assertNull(ImzaVt.md5Ara(md5, Ortam.ornek.size.toLong()))

        tikla(a, "İmzaları güncelle")
        // The update finishes in the background, so the test polls for the status text before it
        // checks version 2 and its 2 signatures.
        bekle { yazilar(a).contains("İmzalar güncellendi.") }
        assertTrue(yazilar(a).contains("Sürüm 2 (ana 1) · 2 imza"))
        a.goster("tarama")
        tikla(a, "Taramayı başlat")
        // Ayarlar saves the scan result, so a non-null sonSonuc is how the test knows that the
        // scan has ended.
        bekle { Ayarlar.sonSonuc(app) != null }
        val s = Ayarlar.sonSonuc(app)!!
        assertEquals("Yeni.Ornek.Tehdit", s.bulgular.single().tehdit)
        assertEquals(2, s.imzaSurumu)
        // A second guncelle call against the same server version gives the already-up-to-date text
        // as the pair's second element.
        assertEquals("İmzalar zaten güncel.", ImzaVt.guncelle(app).second)
    }

    @Test fun bozukYerelVeritabaniGomuluKopyaylaDegisir() {
        // The file gets a header that isn't recognised, and hazirla must fall back to the embedded
        // copy at daily version 1.
        File(app.filesDir, "android-imza.bin").writeBytes("BOZUK!!!".toByteArray() + ByteArray(40))
        assertEquals(1, ImzaVt.hazirla(app)!!.daily)
        // Maske.ac must reject an unknown header with an IllegalStateException carrying exactly
        // this message. Reaching the throw on the same line fails the test.
        try { Maske.ac(ByteArrayInputStream("TAVX2\u0000\u0000\u0000".toByteArray())); throw AssertionError() }
        catch (e: IllegalStateException) { assertEquals("imza varlığı tanınmadı", e.message) }
    }

    @Test fun guncellemeDenetimiImzasiDogrulanamayinciReddedilir() {
        val a = ac("ayarlar")
        tikla(a, "Güncellemeyi denetle")
        // The served feed's signature doesn't verify, so the check ends with that message, and the
        // time of the check is still recorded.
        bekle { yazilar(a).contains("imzası doğrulanamadı") }
        assertTrue(Ayarlar.sonUygulamaDenetimi(app) > 0)
    }

    private fun sunulanSurum(): Guncelleme.Surum {
        // Builds the offered version from the same feed JSON, taking the product entry named by
        // Guncelleme.Urun.
        val u = JSONObject(Ag.metin(Guncelleme.Adres)).getJSONObject("products").getJSONObject(Guncelleme.Urun)
        return Guncelleme.Surum(u.getString("version"), u.getInt("versionCode"), u.getString("url"),
            u.getString("sha256"), u.getLong("size"), u.getString("notes"))
    }

    @Test fun indirmeOzetVeBoyutlaDogrulanir() {
        val yuzdeler = mutableListOf<Int>()
        // indir returns a (file, error) pair and reports percentages through the callback. A good
        // download has no error and ends at 100.
        val (dosya, hata) = Guncelleme.indir(app, sunulanSurum()) { yuzdeler.add(it) }
        assertNull(hata)
        assertEquals("antivirus-android 1.1 (stand-in file)\n", dosya!!.readText())
        assertEquals(100, yuzdeler.last())
        // A tampered file (other hash) is deleted and refused.
        val sahte = sunulanSurum().copy(sha256 = "0".repeat(64))
        val (yok, ileti) = Guncelleme.indir(app, sahte) {}
        assertNull(yok)
        assertEquals("İndirilen dosyanın doğrulama kodu tutmadı. Güncelleme kurulmadı.", ileti)
        assertFalse(File(File(app.cacheDir, "guncelleme"), "Kalkan-Antivirus-1.1.apk").exists())
        // The same version with a URL on another host is refused before any download.
        assertEquals("Güncelleme adresi güvenilir değil.", Guncelleme.indir(app, sahte.copy(url = "https://baska.example/a.apk")) {}.second)
    }

    @Test fun kuralsalBicimVeEd25519Dogrulama() {
        // A fixed seed of the bytes 0 to 31 gives a repeatable key pair.
        val anahtar = EdDSAPrivateKey(EdDSAPrivateKeySpec(ByteArray(32) { it.toByte() }, EdDSANamedCurveTable.getByName("Ed25519")))
        val kok = JSONObject("""{"sig_ed25519":"x","updated":3.0,"products":{"b":{"z":"a\"\n","a":[1,true,null]},"a":{}}}""")
        val baytlar = Guncelleme.kuralsal(kok)
        // The canonical form drops sig_ed25519, sorts keys at every level, writes 3.0 as 3 and
        // keeps the string escapes. The signature therefore covers the same bytes however the
        // fields arrive.
        assertEquals("""{"products":{"a":{},"b":{"a":[1,true,null],"z":"a\"\n"}},"updated":3}""", String(baytlar))
        val imza = EdDSAEngine().run { initSign(anahtar); update(baytlar); sign() }
        assertTrue(Guncelleme.dogrula(anahtar.abyte, baytlar, imza))
        // Changing one nested value after signing must make the same signature fail, and a 5-byte
        // public key must be rejected.
        kok.getJSONObject("products").getJSONObject("b").put("z", "b")
        assertFalse(Guncelleme.dogrula(anahtar.abyte, Guncelleme.kuralsal(kok), imza))
        assertFalse(Guncelleme.dogrula(ByteArray(5), baytlar, imza))
    }

    @Test fun sunucuYoksaBaglantiIletisi() {
        val eski = System.getProperty("https.proxyPort")
        // With the HTTPS proxy port set to 1, both requests must end in the connection messages.
        // The previous value is put back in finally.
        System.setProperty("https.proxyPort", "1")
        try {
            assertEquals("İmza bilgisi alınamadı: internet bağlantısını denetleyin.", ImzaVt.guncelle(app).second)
            assertEquals("Güncelleme denetlenemedi: internet bağlantısını denetleyin.", Guncelleme.denetle(app).second)
        } finally { System.setProperty("https.proxyPort", eski) }
        // A failed update keeps the database info that was already loaded.
        assertNotNull(ImzaVt.bilgi)
    }
}
