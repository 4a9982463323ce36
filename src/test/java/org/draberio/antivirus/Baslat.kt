package org.draberio.antivirus

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (not a test): Robolectric opens AnaEtkinlik through the launcher intent, on the page given
 * with -Dsayfa=..., with the stand-in servers of stubs/ up; prints the texts on screen and saves a screenshot
 * to target/ekran.png. Run: mvn -q test -Dtest=Baslat -Dsayfa=ayarlar -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Baslat {
    @Test fun baslat() {
        Ortam.hazirla()
        Ortam.sunucu()
        Ortam.workManager()
        val a = Ortam.ac(System.getProperty("sayfa")?.ifEmpty { null })
        // Let background loading (lists, analyses) post back.
        repeat(40) { Ortam.bosalt(); Thread.sleep(50) }
        println("sayfa: ${a.sayfa}")
        println(Ortam.yazilar(a).replace(" | ", "\n"))
        val v = a.window.decorView
        val bm = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bm))
        File("target/ekran.png").outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("ekran görüntüsü: target/ekran.png")
    }
}
