/*
 * Starts AnaEtkinlik as the launcher would, through Ortam.ac, and checks the home page's texts. It
 * also checks that hand-numbered resource ids resolve to the expected names and how the bottom bar
 * and the back button move between pages. Notification and media permissions are requested at the
 * points the tests expect. Ortam.hazirla resets state before each test. Permission results are fed
 * back by calling onRequestPermissionsResult directly, after which Ortam.bosalt lets the page
 * redraw.
 */
package org.draberio.antivirus

import android.Manifest
import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import com.google.android.material.button.MaterialButton
import org.draberio.antivirus.Ortam.ac
import org.draberio.antivirus.Ortam.app
import org.draberio.antivirus.Ortam.tikla
import org.draberio.antivirus.Ortam.yazilar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start through the launcher, the resources' fixed numbers, the frame and the runtime permissions. */
@RunWith(RobolectricTestRunner::class)
class BaslangicTest {
    @Before fun kur() = Ortam.hazirla()

    @Test fun baslaticiAnaSayfayiAcar() {
        val a = ac()
        assertEquals("ana", a.sayfa)
        // yazilar joins the visible texts with " | ", so this checks the home page's first texts
        // in order.
        assertTrue(yazilar(a).startsWith("Security | Draberio | Hızlı tarama | Tam tarama | Henüz tarama yapılmadı"))
        // The hand-written R.java numbers name the resources the build made.
        val r = app.resources
        assertEquals("Tema", r.getResourceEntryName(R.style.Tema))
        assertEquals("yesil", r.getResourceEntryName(R.color.yesil))
        assertEquals("ks_temizlik", r.getResourceEntryName(R.drawable.ks_temizlik))
        assertEquals("Security Antivirüs", app.getString(R.string.urun_adi))
        // The raw number must be the materialButtonOutlinedStyle attribute, which the outlined
        // plain buttons on the next line rely on.
        assertEquals("materialButtonOutlinedStyle", r.getResourceEntryName(2130903729))
        // Plain buttons are outlined through that attribute; gold ones are filled.
        assertTrue(a.dugme("düz") {}.strokeWidth > 0)
        // The embedded signature asset must be present and longer than 8 bytes.
        assertTrue(app.assets.open("android-imza.tavdbx").use { it.readBytes().size } > 8)
    }

    @Test fun altCubukGeriVeYenidenSecim() {
        val a = ac()
        tikla(a, "Koruma")
        assertEquals("tarama", a.sayfa)
        tikla(a, "Karantina")
        assertEquals("karantina", a.sayfa)
        // Geri returns to the tab that was shown before Karantina, not to the home page.
        tikla(a, "Geri")
        assertEquals("tarama", a.sayfa)
        tikla(a, "Karantina")
        // Tapping the current tab again goes back to its first page.
        tikla(a, "Koruma")
        assertEquals("tarama", a.sayfa)
        tikla(a, "Ayarlar")
        a.goster("karantina")
        // The system back first returns from karantina to ayarlar, the page it was opened from.
        // Only a second press finishes the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("ayarlar", a.sayfa)
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun bildirimIzniIlkAcilistaSorulur() {
        // With the notification permission denied, opening the settings page both requests it and
        // shows the card asking for it.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = ac("ayarlar")
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        assertTrue(yazilar(a).contains("Bildirimlere izin ver"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        a.onRequestPermissionsResult(shadowOf(a).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // After the grant result, and once pending work has run, the card must be gone.
        Ortam.bosalt()
        assertFalse(yazilar(a).contains("Bildirimlere izin ver"))
        // Asked once only.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A new activity with the permission denied again must make no request, so the first
        // request is remembered.
        assertEquals(null, shadowOf(ac()).lastRequestedPermission)
    }

    @Test fun medyaIzniSorulurVerilinceSayfaAcilir() {
        // All-files access and the media permissions are both denied, so tapping the large-videos
        // tool first shows an explanation dialog.
        Ortam.izin(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, false)
        shadowOf(app).denyPermissions(*Medya.izinler())
        val a = ac("araclar")
        tikla(a, "Büyük videolar")
        // Declining must request nothing. Accepting requests READ_MEDIA_VIDEO alone, the
        // permission for this video tool, and granting it opens the media page.
        Ortam.diyalogDugmesi(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(null, shadowOf(a).lastRequestedPermission)
        tikla(a, "Büyük videolar")
        Ortam.diyalogDugmesi(DialogInterface.BUTTON_POSITIVE)
        val istek = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_VIDEO), istek.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        a.onRequestPermissionsResult(istek.requestCode, istek.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        Ortam.bosalt()
        assertEquals("medya", a.sayfa)
        assertTrue(yazilar(a).contains("Büyük videolar"))
        // Without a type, all three media permissions are asked for at once.
        a.goster("depolama")
        Ortam.bekle { yazilar(a).contains("Medya izni yok") }
        tikla(a, "İzin ver")
        assertEquals(3, shadowOf(a).lastRequestedPermission.requestedPermissions.size)
    }
}
