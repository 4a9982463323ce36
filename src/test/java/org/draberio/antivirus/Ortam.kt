/*
 * Sets up the Robolectric device that the package's tests run against, and drives the app's UI
 * from outside. hazirla must run before each test: it grants storage and notification access,
 * registers external storage with fixed StatFs figures, resets the shared TaramaDurumu and
 * TemizlikDurumu state and clears ImzaVt's cached field. ac launches AnaEtkinlik. tikla, anahtar,
 * uzunBas and the dialog helpers find views by their visible text through bul, then drain the main
 * looper with bosalt so that posted work has run before the test asserts. SahteMedya answers
 * MediaStore calls from an in-memory row list backed by files in the cache directory, and sunucu
 * starts a separate Java process once per JVM.
 */
package org.draberio.antivirus

import android.app.AppOpsManager
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Test helpers: the host's part of the device (storage, app ops, media store, WorkManager, stub server). */
object Ortam {
    const val Eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"
    /**
     * A getter rather than a stored value, so each access returns the application of the test that
     * is running now.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The external storage root once hazirla has added its directory; dosya resolves every
     * relative path against it.
     */
    val kok: File get() = Environment.getExternalStorageDirectory()

    /** Host state every test starts from: the device's storage and this app's uid, and fresh shared objects. */
    fun hazirla() {
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
        ShadowEnvironment.addExternalDir("depolama")
        // Reports the storage root as 1,000,000 blocks with 400,000 free and 400,000 available, so
        // the storage figures the app shows have fixed inputs.
        ShadowStatFs.registerStats(kok, 1_000_000, 400_000, 400_000)
        // Both state objects live for the whole JVM, so every flag and result is reset here, and
        // each cancel token is a new AtomicBoolean so no earlier test's cancellation carries over.
        TaramaDurumu.calisiyor = false; TaramaDurumu.sonuc = null; TaramaDurumu.ilerleme = null
        TaramaDurumu.iptal = AtomicBoolean(false); TaramaDurumu.tur = Tarayici.Hizli
        TemizlikDurumu.calisiyor = false; TemizlikDurumu.sonuc = null; TemizlikDurumu.bitti = null
        TemizlikDurumu.onbellekOnce = -1; TemizlikDurumu.iptal = AtomicBoolean(false)
        // ImzaVt caches the mapped database per process; each test has fresh files.
        ImzaVt::class.java.getDeclaredField("tampon").apply { isAccessible = true }.set(ImzaVt, null)
        // All-files access starts granted; a test that needs it refused calls izin again with
        // false.
        izin(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, true)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Sets the app-op mode for this app's uid and package: MODE_ALLOWED when acik is true,
     * MODE_ERRORED otherwise.
     */
    fun izin(op: String, acik: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(op, app.applicationInfo.uid, app.packageName, if (acik) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)

    /** WorkManager as manifest merging and the system would start it. */
    fun workManager() {
        // The JVM outlives each test's application: forget the previous test's WorkManager first.
        for ((sinif, alanlar) in listOf(androidx.work.impl.WorkManagerImpl::class.java to listOf("sDelegatedInstance", "sDefaultInstance"),
                androidx.startup.AppInitializer::class.java to listOf("sInstance")))
            for (alan in alanlar) sinif.getDeclaredField(alan).apply { isAccessible = true }.set(null, null)
        // Starting androidx.startup's InitializationProvider under the authority that manifest
        // merging gives it (package name plus ".androidx-startup") runs the app's declared
        // initializers, WorkManager's among them, as the system would at process start.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "org.draberio.antivirus.androidx-startup")
    }

    /** Opens the app as the launcher does; [sayfa] as a shortcut or notification would give it. */
    fun ac(sayfa: String? = null): AnaEtkinlik {
        // The launch intent comes from the manifest's launcher activity; the !! fails the test if
        // none is declared.
        val niyet = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        if (sayfa != null) niyet.putExtra("sayfa", sayfa)
        // setup() runs create, start, resume and makes the activity visible; bosalt then lets work
        // posted during those callbacks finish before the activity is returned.
        return Robolectric.buildActivity(AnaEtkinlik::class.java, niyet).setup().get().also { bosalt() }
    }

    fun bosalt() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [kosul] holds (background work posts back to it). */
    fun bekle(sn: Int = 30, kosul: () -> Boolean) {
        // The deadline is wall-clock time, so sn = 30 gives 30,000 ms. The condition is checked
        // after each drain and before the timeout assertion, so a condition that turns true on the
        // last pass still passes.
        val son = System.currentTimeMillis() + sn * 1000L
        while (true) {
            bosalt()
            if (kosul()) return
            assertTrue("zaman aşımı", System.currentTimeMillis() < son)
            // The short sleep gives background threads time to progress between drains of the main
            // looper.
            Thread.sleep(20)
        }
    }

    /**
     * Collects the text of every visible TextView in depth-first order, joined with " | ", so
     * tests can match neighbouring labels such as "Gereksiz dosyalar | 5 KB". A view that is not
     * VISIBLE hides its whole subtree.
     */
    fun yazilar(v: View): String {
        val l = mutableListOf<String>()
        fun gez(x: View) {
            if (x.visibility != View.VISIBLE) return
            if (x is TextView && x.text.isNotEmpty()) l.add(x.text.toString())
            if (x is ViewGroup) for (i in 0 until x.childCount) gez(x.getChildAt(i))
        }
        gez(v)
        return l.joinToString(" | ")
    }

    fun yazilar(a: AnaEtkinlik) = yazilar(a.window.decorView)

    /** The view labelled [yazi] (content description first, so a switch wins over its label). */
    fun bul(kok: View, yazi: String): View? {
        fun ara(v: View, uyar: (View) -> Boolean): View? {
            if (v.visibility != View.VISIBLE) return null
            if (uyar(v)) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) ara(v.getChildAt(i), uyar)?.let { return it }
            return null
        }
        // Makes two full passes rather than one, so a content-description match anywhere in the
        // tree beats a text match met earlier in traversal order. Both matches must be exact.
        return ara(kok) { it.contentDescription?.toString() == yazi } ?: ara(kok) { it is TextView && it.text.toString() == yazi }
    }

    /** The last activity the app started (those before it are dropped). */
    fun sonNiyet(): Intent {
        var son: Intent? = null
        // Drains Robolectric's queue of started activities and keeps the last one. The queue is
        // empty afterwards, so a second call with no new start throws.
        while (true) son = shadowOf(app).nextStartedActivity ?: break
        return son ?: throw AssertionError("başlatılan etkinlik yok")
    }

    /** Taps the view labelled [yazi], or the nearest clickable parent of it. */
    fun tikla(a: AnaEtkinlik, yazi: String) {
        var v: View? = bul(a.window.decorView, yazi) ?: throw AssertionError("yok: $yazi\n${yazilar(a)}")
        // Climbs from the labelled view to the first clickable ancestor; if there is none, v
        // becomes null and the !! fails the test.
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        bosalt()
    }

    /** Taps the switch or check box beside the label [yazi]. */
    fun anahtar(a: AnaEtkinlik, yazi: String) {
        // Expects the label and its CompoundButton to share a parent; first() throws when that row
        // holds no such button.
        val satir = bul(a.window.decorView, yazi)!!.parent as ViewGroup
        (0 until satir.childCount).map { satir.getChildAt(it) }.first { it is android.widget.CompoundButton }.performClick()
        bosalt()
    }

    /** Long-presses the list item showing [yazi] (selects it). */
    fun uzunBas(a: AnaEtkinlik, yazi: String) {
        var v: View? = bul(a.window.decorView, yazi)
        // Climbs the same way as tikla, but looks for a long-clickable ancestor.
        while (v != null && !v.isLongClickable) v = v.parent as? View
        v!!.performLongClick()
        bosalt()
    }

    /**
     * Throws ClassCastException if the most recent dialog is not an androidx AlertDialog.
     */
    fun sonDiyalog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * dugme is one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
     */
    fun diyalogDugmesi(dugme: Int) { sonDiyalog().getButton(dugme).performClick(); bosalt() }

    /**
     * yas is an age in milliseconds: the modification time is set that far before now, and 0 keeps
     * the time of writing. Missing parent directories are created, and an existing file is
     * overwritten.
     */
    fun dosya(yol: String, icerik: ByteArray, yas: Long = 0): File = File(kok, yol).apply {
        parentFile!!.mkdirs(); writeBytes(icerik)
        if (yas > 0) setLastModified(System.currentTimeMillis() - yas)
    }

    /** An installed package whose APK is [apk]. */
    fun paket(ad: String, apk: File? = null, sistem: Boolean = false, izinler: Array<String> = emptyArray(),
              verilen: Boolean = true): PackageInfo {
        val pi = PackageInfo().apply {
            packageName = ad
            applicationInfo = ApplicationInfo().apply {
                packageName = ad; name = ad; sourceDir = apk?.absolutePath
                flags = if (sistem) ApplicationInfo.FLAG_SYSTEM else 0
            }
            requestedPermissions = izinler
            // If verilen is true every requested permission is marked granted; otherwise none is.
            requestedPermissionsFlags = IntArray(izinler.size) { if (verilen) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0 }
        }
        shadowOf(app.packageManager).installPackage(pi)
        return pi
    }

    /**
     * Limits the server to one process per JVM; once it has started, sunucu returns at once.
     */
    private var sunucuAcik = false
    /** The stand-in servers of stubs/, serving [ornek] as the new signature database (daily 2). */
    val ornek = "Yeni örnek tehdit dosyası, yalnızca imza sunucusunda.\n".toByteArray()
    fun sunucu() {
        if (sunucuAcik) return
        val klasor = java.nio.file.Files.createTempDirectory("ornekler").toFile()
        File(klasor, "Yeni.Ornek.Tehdit.bin").writeBytes(ornek)
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The JDK running the tests launches the .java file directly as a single-file source
        // program. The path is relative to the working directory, so the tests must run from the
        // directory that holds stubs/.
        val p = ProcessBuilder(java, "stubs/ImzaSunucusu.java", "sun", klasor.path, "18443", "2", "1")
            .redirectErrorStream(true).start()
        // The shutdown hook stops the server when the JVM exits; nothing else stops it.
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        // Blocks until the server's first line of output, with stderr merged in. That line must
        // start with "hazir", so an error message or a closed stream (null) fails the test.
        val satir = p.inputStream.bufferedReader().readLine()
        assertTrue("sunucu açılmadı: $satir", satir?.startsWith("hazir") == true)
        sunucuAcik = true
    }

    /** The device's media store, reduced to the columns and calls the app uses. */
    class SahteMedya : ContentProvider() {
        /**
         * Each row maps column names to values, plus two keys of its own: "tablo", the second path
         * segment of its URI, and "dosya", the path of its backing file.
         */
        val satirlar = mutableListOf<MutableMap<String, Any?>>()
        var silinecek: List<Uri> = emptyList()
        /** Holds a query of the files table until opened: a long walk of storage, for cancelling. */
        var kapi: java.util.concurrent.CountDownLatch? = null
        /** Thrown when a file is opened, as a device that runs out of memory would. */
        var hata: Error? = null
        /**
         * One counter shared by insert and ekle, so ids are unique across all tables of one
         * provider.
         */
        private var sonId = 0L
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        private fun tablo(uri: Uri) = uri.pathSegments.getOrNull(1) ?: ""
        private fun id(uri: Uri) = uri.lastPathSegment?.toLongOrNull()
        /**
         * Selection strings and their arguments are ignored; only the table and the optional id
         * pick rows.
         */
        private fun sec(uri: Uri) = satirlar.filter { it["tablo"] == tablo(uri) && (id(uri) == null || it["_id"] == id(uri)) }

        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, sira: String?): Cursor {
            // While kapi is set, a query on the "file" table blocks its calling thread until the
            // test counts the latch down.
            if (tablo(uri) == "file") kapi?.await()
            // A null projection returns only the _ID column.
            val sutunlar = p ?: arrayOf(MediaStore.MediaColumns._ID)
            val c = MatrixCursor(sutunlar)
            var l = sec(uri)
            // Any sort order containing DESC is taken as size descending, and other orders keep
            // insertion order. SIZE must be stored as a Long for this cast.
            if (sira?.contains("DESC") == true) l = l.sortedByDescending { it[MediaStore.MediaColumns.SIZE] as Long }
            for (r in l) c.addRow(sutunlar.map { r[it] })
            return c
        }

        override fun insert(uri: Uri, v: ContentValues?): Uri {
            // Inserted rows start with size 0 and a backing path under the cache directory; the
            // file itself is created only when opened for writing.
            val r = mutableMapOf<String, Any?>("tablo" to tablo(uri), "_id" to ++sonId, MediaStore.MediaColumns.SIZE to 0L)
            v?.keySet()?.forEach { r[it] = v.get(it) }
            r["dosya"] = File(RuntimeEnvironment.getApplication().cacheDir, "medya-$sonId").path
            satirlar.add(r)
            return Uri.withAppendedPath(uri, "$sonId")
        }

        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?): Int {
            // Writes the values into the selected maps in place and returns the number of rows
            // matched.
            val l = sec(uri); l.forEach { r -> v?.keySet()?.forEach { r[it] = v.get(it) } }; return l.size
        }

        override fun delete(uri: Uri, s: String?, a: Array<String>?): Int {
            val l = sec(uri); satirlar.removeAll(l); return l.size
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // When hata is set it is thrown before any lookup, so every open fails the same way.
            hata?.let { throw it }
            // single() throws unless the URI selects exactly one row.
            val r = sec(uri).single()
            val f = File(r["dosya"] as String)
            if (mode.contains("w")) f.createNewFile()
            val pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
            // Opening for writing resets the recorded size to 0; bytes written later through the
            // descriptor do not change SIZE.
            if (mode.contains("w")) r[MediaStore.MediaColumns.SIZE] = 0L
            return pfd
        }

        /** MediaStore.createDeleteRequest: the system's confirmation screen, as a PendingIntent. */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            @Suppress("DEPRECATION")
            val klip = extras?.getParcelable<android.content.ClipData>("clip_data")
            // The list is empty when the clip_data extra is missing. The method name and arg are
            // not read.
            silinecek = (0 until (klip?.itemCount ?: 0)).map { klip!!.getItemAt(it).uri }
            val ctx = RuntimeEnvironment.getApplication()
            return Bundle().apply {
                putParcelable("result", android.app.PendingIntent.getActivity(ctx, 0, Intent("sahte.medya.silme"),
                    android.app.PendingIntent.FLAG_IMMUTABLE))
            }
        }

        /** Adds a media row backed by a real file with [icerik]. */
        fun ekle(tablo: String, ad: String, icerik: ByteArray, mime: String, yol: String = "DCIM/Camera/",
                 tarih: Long = System.currentTimeMillis()): Uri {
            // SIZE comes from the content, DATE_MODIFIED is in seconds and DATE_TAKEN in
            // milliseconds, the units MediaStore uses. Every row gets width 4000 and height 3000.
            val r = mutableMapOf<String, Any?>("tablo" to tablo, "_id" to ++sonId,
                MediaStore.MediaColumns.DISPLAY_NAME to ad, MediaStore.MediaColumns.SIZE to icerik.size.toLong(),
                MediaStore.MediaColumns.DATE_MODIFIED to tarih / 1000, MediaStore.MediaColumns.WIDTH to 4000,
                MediaStore.MediaColumns.HEIGHT to 3000, MediaStore.MediaColumns.MIME_TYPE to mime,
                MediaStore.MediaColumns.RELATIVE_PATH to yol, MediaStore.MediaColumns.DURATION to 0L,
                MediaStore.Images.Media.DATE_TAKEN to tarih)
            val f = File(RuntimeEnvironment.getApplication().cacheDir, "medya-${r["_id"]}").apply { writeBytes(icerik) }
            r["dosya"] = f.path
            satirlar.add(r)
            return Uri.parse("content://media/external/$tablo/media/${r["_id"]}")
        }

        companion object {
            /**
             * Registers the provider under MediaStore.AUTHORITY, so the app's resolver calls on
             * media URIs reach this instance for the rest of the test.
             */
            fun kur(): SahteMedya = Robolectric.buildContentProvider(SahteMedya::class.java)
                .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY }).get()
        }
    }
}
