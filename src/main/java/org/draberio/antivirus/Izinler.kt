/*
 * Inspects every installed package on the device and rates how risky its actually-held sensitive
 * permissions and special access are, without changing anything. denetle first reads device-wide
 * state once: enabled accessibility services, notification listeners, active device admins and the
 * packages holding default roles. It then walks the packages, builds a Durum per package from
 * granted permissions, app-ops modes and those settings, and either files it as a system app or
 * passes it with its install source and role to puanla. puanla is a first-match rule chain that
 * returns a level and a reason. The results come back in a Rapor, with user apps sorted by level
 * then label, and system apps sorted by label.
 */
package org.draberio.antivirus

import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.provider.Telephony
import android.telecom.TelecomManager

/**
 * Antivirüsün çekirdeği: yüklü uygulamaları, verdikleri tehlikeli izinleri ve
 * riskli birleşimlerini tespit edip puanlar. Sadece İNCELER — programı veya
 * izinleri KALDIRMAZ. Her şey yalnızca cihazda çalışır (internet gerekmez).
 */
object Izinler {

    /** Riskli davranış birleşimleriyle saptanan tehdit seviyesi. */
    enum class Seviye(val ad: String) {
        /**
         * Declaration order is load-bearing: seviyeSirasi sorts by ordinal, so Yuksek (0) lists
         * first, then Orta, Dusuk and Sistem; reordering these entries reorders the report.
         */
        Yuksek(""),
        Orta("Orta"),
        Dusuk(""),
        Sistem("Sistem") // sistem uygulamaları — puanlanmaz
    }

    /**
     * One report row per package, built only in denetle; seviye is Sistem exactly for rows placed
     * in Rapor.sistem.
     */
    data class Sonuc(
        val paket: String,        // paket adı (örn. com.whatsapp)
        val etiket: String,       // uygulamanın görünen adı
        val seviye: Seviye,
        val neden: String,        // nedenini anlatan bir cümle
        val yetkiler: List<String>,// açık yetkilerin listesi
        val kaynak: String,       // yüklendiği kaynak; sistem için ""
        val rol: String?          // telefonun vazgeçilmez görevlisiyse rolü, değilse null
    )

    /**
     * yuksek and orta recount kullanici on every access and never look at the sistem list.
     */
    data class Rapor(val kullanici: List<Sonuc>, val sistem: List<Sonuc>) {
        val yuksek get() = kullanici.count { it.seviye == Seviye.Yuksek }
        val orta get() = kullanici.count { it.seviye == Seviye.Orta }
    }

    /** Kurucu paketi → okunaklı mağaza adı. */
    private val Magazalar = mapOf(
        "com.android.vending" to "Google Play",
        "com.sec.android.app.samsungapps" to "Galaxy Store",
        "" to "AppGallery",
        "" to "",
        "" to "",
        "com.amazon.venezia" to "Amazon Appstore",
        "org.fdroid.fdroid" to "F-Droid",
        "com.oppo.market" to "OPPO App Market",
        "com.heytap.market" to "App Market",
        "com.vivo.appstore" to "vivo App Store",
        // Bu kurucu paketle gerçek kaynak bilinmediği için mağaza sayılmaz.
        "com.google.android.packageinstaller" to null
    )

    /**
     * Checks only that the manifest requests the permission, not that it is granted; used for
     * INTERNET and for special-access permissions whose real state is then read from app-ops.
     */
    private fun izinIceriyor(izinler: Array<String>, ad: String): Boolean =
        izinler.contains(ad)

    /**
     * Ties sort order to Seviye's declaration order.
     */
    private fun seviyeSirasi(sonuc: Sonuc): Int = sonuc.seviye.ordinal

    /**
     * App-ops işlemini denetler. Mod izinliyse ya da varsayılan moddayken
     * [izniver] izni verilmişse true döner. API 29 ve üstünde
     * unsafeCheckOpNoThrow kullanılır.
     */
    private fun islemKontrol(
        appOps: AppOpsManager, bilgi: ApplicationInfo, info: PackageInfo,
        izinler: Array<String>, bayraklar: IntArray, islem: String, izniver: String?
    ): Boolean = try {
        // Both branches query the op by uid and package name; an unknown op or package throws and
        // lands in the catch below.
        val mod = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) appOps.unsafeCheckOpNoThrow(
            islem, bilgi.uid, info.packageName
        ) else appOps.checkOpNoThrow(islem, bilgi.uid, info.packageName)
        // MODE_DEFAULT falls back to the permission grant flag only when izniver is given; denetle
        // passes null for install-packages and all-files access, so for those a default mode
        // counts as not held.
        mod == AppOpsManager.MODE_ALLOWED ||
            (mod == AppOpsManager.MODE_DEFAULT &&
                izniver != null &&
                verildiMi(izinler, bayraklar, izniver))
    } catch (_: Exception) {
        // Any failure means the special access is treated as off, so it never raises a score.
        false
    }

    /**
     * Bir izin uygulamaya gerçekten verildi mi? requestedPermissionsFlags dizisi
     * izinlerle aynı sıradadır; verilenin "verildi" bitini denetler. Böylece
     * yalnızca İSTENEN ama VERİLMEYEN (reddedilen) izin puana girmez.
     */
    private fun verildiMi(
        izinler: Array<String>, bayraklar: IntArray, izin: String
    ): Boolean {
        // indexOf gives -1 for a permission that was not requested, and -1 is outside
        // bayraklar.indices, so the result is false; the range check also covers a flags array
        // shorter than the names, such as the empty fallback in denetle.
        val sira = izinler.indexOf(izin)
        return sira in bayraklar.indices &&
            (bayraklar[sira] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
    }

    /**
     * Telefonun varsayılan rollerini üstlenen uygulamalar (SMS, telefon,
     * ana ekran, asistan). Paket adı → rol açıklaması.
     */
    private fun roller(baglam: Context): Map<String, String> {
        // A package with several roles keeps the first one found: SMS is written first, and the
        // later lookups use putIfAbsent. An app that is both default SMS and default dialer
        // therefore carries the SMS role, which puanla relies on for its SMS exemption.
        val bulunanlar = mutableMapOf<String, String>()
        try {
            // Each lookup has its own try, so one failing service does not drop the roles found by
            // the others.
            Telephony.Sms.getDefaultSmsPackage(baglam)?.let {
                bulunanlar[it] = "varsayılan SMS uygulaması"
            }
        } catch (_: Exception) { }
        try {
            val telecom = baglam.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            telecom.defaultDialerPackage?.let {
                bulunanlar.putIfAbsent(it, "varsayılan telefon uygulaması")
            }
        } catch (_: Exception) { }
        // Varsayılan ana ekran uygulaması.
        try {
            // MATCH_DEFAULT_ONLY resolves the home intent the way the launcher would; the
            // "android" framework package is excluded below so it never receives a role.
            val anaEkranPaketi = baglam.packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY
            )?.activityInfo?.packageName
            if (anaEkranPaketi != null && anaEkranPaketi != "android") {
                bulunanlar.putIfAbsent(anaEkranPaketi, "")
            }
        } catch (_: Exception) { }

        try {
            // The setting holds a component name; substringBefore keeps the package part, e.g.
            // "com.example/.Svc" becomes "com.example", and a blank value becomes null.
            val asistan = Settings.Secure
                .getString(baglam.contentResolver, "assistant")
                ?.substringBefore('/')
                ?.ifBlank { null }
            if (asistan != null) {
                bulunanlar.putIfAbsent(asistan, "varsayılan asistan")
            }
        } catch (_: Exception) { }
        return bulunanlar
    }

    /** Paketi yükleyen uygulamanın paket adı; bulunamazsa null. */
    private fun yukleyici(yonetici: PackageManager, paket: String): String? = try {
        // API 30+ uses the install-source API and older versions use the deprecated call; a
        // missing package or any error gives null, which denetle reports as an unknown source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            yonetici.getInstallSourceInfo(paket).installingPackageName
        else
            @Suppress("DEPRECATION") yonetici.getInstallerPackageName(paket)
    } catch (_: Exception) { null }

    /**
     * Collects device-wide state once, then classifies each package; the reads are the only side
     * effects, and nothing is uninstalled or revoked.
     */
    fun denetle(baglam: Context): Rapor {
        val yonetici = baglam.packageManager
        val appOps = baglam.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

        // Aktif erişebilirlik hizmetleri ve bildirim okuyucular (dizge ayarları).
        val erisilebilirliklari = Settings.Secure.getString(
            baglam.contentResolver, "enabled_accessibility_services"
        ) ?: ""
        // Both settings are colon-separated component lists; null becomes "", whose split yields
        // one empty entry that matches no package.
        val bildirimOkuyucular = Settings.Secure.getString(
            baglam.contentResolver, "enabled_notification_listeners"
        ) ?: ""

        // Etkin cihaz yöneticileri (kaldırılmaları zorlaşabilir).
        val yoneticiler = try {
            // activeAdmins is null when there are no admins, which orEmpty turns into an empty
            // set; a failing service also yields the empty set.
            val dpm = baglam.getSystemService(Context.DEVICE_POLICY_SERVICE)
                as DevicePolicyManager
            dpm.activeAdmins?.map { it.packageName }?.toSet().orEmpty()
        } catch (_: Exception) {
            emptySet<String>()
        }

        // Vazgeçilemeyecek görevliler (varsayılan SMS/telefon/ev uygulaması, asistan).
        val roller = roller(baglam)

        // GET_PERMISSIONS is what fills requestedPermissions and requestedPermissionsFlags;
        // without it every permission check below would be false.
        val paketler = yonetici.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        val kullanici = ArrayList<Sonuc>()
        val sistem = ArrayList<Sonuc>()

        for (info in paketler) {
            // Packages without application info are skipped, and so is this app itself, so it
            // never rates its own permissions.
            val bilgi = info.applicationInfo ?: continue
            if (info.packageName == baglam.packageName) continue

            // Both arrays are null for a package requesting no permissions; the empty fallbacks
            // make every verildiMi call return false.
            val izinler = info.requestedPermissions ?: emptyArray()
            val bayraklar = info.requestedPermissionsFlags ?: IntArray(0)
            // Yalnızca verilmiş izinler sayılır. SMS, iki izinden biri verilmişse açıktır.
            val smsIzni = verildiMi(izinler, bayraklar, "android.permission.READ_SMS") ||
                verildiMi(izinler, bayraklar, "android.permission.RECEIVE_SMS")
            val aramaKaydi = verildiMi(izinler, bayraklar, "android.permission.READ_CALL_LOG")
            val arkaPlanKonum = verildiMi(izinler, bayraklar, "android.permission.ACCESS_BACKGROUND_LOCATION")
            val mikrofon = verildiMi(izinler, bayraklar, "android.permission.RECORD_AUDIO")
            val kamera = verildiMi(izinler, bayraklar, "android.permission.CAMERA")
            val kisiler = verildiMi(izinler, bayraklar, "android.permission.READ_CONTACTS")
            // INTERNET is only checked as requested, not as granted.
            val internet = izinIceriyor(izinler, "android.permission.INTERNET")
            // Üstte gösterme ve bilinmeyen kaynaktan kurma app-ops üzerinden denetlenir.
            val ustteGoster = izinIceriyor(izinler, "android.permission.SYSTEM_ALERT_WINDOW") &&
                islemKontrol(
                    appOps, bilgi, info, izinler, bayraklar,
                    "android:system_alert_window", "android.permission.SYSTEM_ALERT_WINDOW"
                )
            val bilinmeyenKaynak = izinIceriyor(izinler, "android.permission.REQUEST_INSTALL_PACKAGES") &&
                islemKontrol(
                    appOps, bilgi, info, izinler, bayraklar,
                    "android:request_install_packages", null
                )
            // "Tüm dosyalara erişim" — Android 11 ve üzeri.
            val tumDosya = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                izinIceriyor(izinler, "android.permission.MANAGE_EXTERNAL_STORAGE") &&
                islemKontrol(
                    appOps, bilgi, info, izinler, bayraklar,
                    "android:manage_external_storage", null
                )
            // Matching on "package/" avoids prefix collisions: "com.a" does not match the entry
            // "com.ab/.Svc".
            val erisilebilir = erisilebilirliklari.split(":").any {
                it.startsWith(info.packageName + "/")
            }
            val bildirimDinler = bildirimOkuyucular.split(":").any {
                it.startsWith(info.packageName + "/")
            }
            val yoneticiMi = yoneticiler.contains(info.packageName)
            val durum = Durum(
                sms = smsIzni, aramaKaydi = aramaKaydi, konumArka = arkaPlanKonum,
                mikrofon = mikrofon, kamera = kamera, kisiler = kisiler,
                internet = internet, ustte = ustteGoster, bilinmeyenYukle = bilinmeyenKaynak,
                tumDosya = tumDosya, erisilebilirlik = erisilebilir,
                bildirimDinle = bildirimDinler, yonetici = yoneticiMi
            )

            // Display list in a fixed order; INTERNET is never listed, and an empty list decides
            // below whether a system app is reported at all.
            val yetkiler = buildList {
                if (durum.erisilebilirlik) add("Erişilebilirlik hizmeti açık")
                if (durum.ustte) add("Diğer uygulamaların üstünde gösterme")
                if (durum.yonetici) add("Etkin cihaz yöneticisi")
                if (durum.bildirimDinle) add("Bildirimleri okuma açık")
                if (durum.sms) add("SMS okuma/alma")
                if (durum.bilinmeyenYukle) add("")
                if (durum.tumDosya) add("Tüm dosyalara erişim")
                if (durum.aramaKaydi) add("Arama kaydı")
                if (durum.konumArka) add("Arka planda konum")
                if (durum.mikrofon) add("Mikrofon")
                if (durum.kamera) add("Kamera")
                if (durum.kisiler) add("Kişiler")
            }
            // Falls back to the package name, so every row has a non-empty label to sort by.
            val etiket = try {
                yonetici.getApplicationLabel(bilgi).toString()
            } catch (_: Exception) {
                info.packageName
            }

            // A package counts as system if it is flagged system or updated-system, or if it is
            // signed with the same certificate as the "android" platform package; a signature
            // check error counts as not system.
            val sistemdir = bilgi.flags.and(
                ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
            ) != 0 || try {
                yonetici.checkSignatures("android", info.packageName) == PackageManager.SIGNATURE_MATCH
            } catch (_: Exception) {
                false
            }
            val role = roller[info.packageName]

            // System apps never reach puanla; those with no listed permissions are left out of the
            // report.
            if (sistemdir) {
                if (yetkiler.isNotEmpty()) {
                    sistem.add(
                        Sonuc(
                            info.packageName, etiket, Seviye.Sistem,
                            "Telefonla birlikte gelen sistem uygulaması; puanlanmaz.",
                            yetkiler, "", role
                        )
                    )
                }
                continue
            }

            val kurucu = yukleyici(yonetici, info.packageName)
            // Only an installer that maps to a non-null name counts as a store, so the package
            // installer entry mapped to null makes the app count as non-store.
            val magazadan = kurucu != null && Magazalar.containsKey(kurucu)
                && Magazalar[kurucu] != null
            // Store installs show the store name, and a missing installer shows the unknown-source
            // text.
            val kaynakAdi = when {
                magazadan -> Magazalar[kurucu]!!
                kurucu == null -> "kaynak bilinmiyor"
                else -> ""
            }
            // The role is passed so puanla can exempt default-role apps and explain their
            // permissions.
            val (seviye, neden) = puanla(durum, magazadan, role)
            kullanici.add(
                Sonuc(
                    info.packageName, etiket, seviye, neden, yetkiler,
                    kaynakAdi, role
                )
            )
        }

        // User apps sort by level first, then by case-insensitive label; system apps sort by label
        // only.
        return Rapor(
            kullanici = kullanici.sortedWith(
                compareBy<Sonuc> { seviyeSirasi(it) }.thenBy { it.etiket.lowercase() }
            ),
            sistem = sistem.sortedBy { it.etiket.lowercase() }
        )
    }

    /** Bir uygulamanın açık yetkilerinin özeti. */
    class Durum(
        val sms: Boolean, val aramaKaydi: Boolean, val konumArka: Boolean,
        val mikrofon: Boolean, val kamera: Boolean, val kisiler: Boolean,
        val internet: Boolean, val ustte: Boolean, val bilinmeyenYukle: Boolean,
        val tumDosya: Boolean, val erisilebilirlik: Boolean, val bildirimDinle: Boolean,
        val yonetici: Boolean
    )

    /**
     * Rules are checked top to bottom and the first match wins, so order matters. A store app with
     * accessibility and overlay skips the first and fourth rules (store) and the third (not
     * admin), then stops at the fifth as Orta; a sideloaded app with accessibility alone stops at
     * the fourth as Yuksek. The SMS exemption compares rol to the exact text roller stores, so the
     * two strings must stay identical.
     */
    internal fun puanla(durum: Durum, magazadan: Boolean, rol: String?): Pair<Seviye, String> {
        // Varsayılan SMS uygulamasının SMS okuması beklenir.
        val varsayilanSms = rol == "varsayılan SMS uygulaması"

        if (durum.erisilebilirlik && durum.ustte && !magazadan)
            return Seviye.Yuksek to
                "Mağaza dışından yüklenmiş; erişilebilirlik hizmeti açık ve diğer uygulamaların üstünde gösterebiliyor (bankacılık truva atlarının kullandığı birleşim)."
        /**
         * The default SMS app is exempt here, since reading SMS is its job.
         */
        if (durum.sms && durum.internet && !varsayilanSms && !magazadan)
            return Seviye.Yuksek to
                "Mağaza dışından yüklenmiş; SMS okuyabiliyor ve internete erişebiliyor (doğrulama kodlarını dışarı gönderebilir)."
        /**
         * An admin is only Yuksek here when combined with accessibility, overlay or SMS; an admin
         * alone drops to the Orta rule below.
         */
        if (durum.yonetici && !magazadan && (durum.erisilebilirlik || durum.ustte || durum.sms))
            return Seviye.Yuksek to
                "Mağaza dışından yüklenmiş etkin cihaz yöneticisi; kaldırılmasını zorlaştırabilir."

        if (durum.erisilebilirlik && !magazadan)
            return Seviye.Yuksek to
                "Mağaza dışından yüklenmiş ve erişilebilirlik hizmeti açık: ekranı okuyabilir, sizin yerinize dokunabilir."
        if (durum.erisilebilirlik && durum.ustte)
            return Seviye.Orta to
                "Erişilebilirlik hizmeti açık ve üstte gösterebiliyor; bu uygulamayı tanıyorsanız sorun yok."
        /**
         * An app reaching this line with SMS, internet and no default-SMS role must be
         * store-installed, since the earlier SMS rule would otherwise have returned.
         */
        if (durum.sms && durum.internet && !varsayilanSms)
            return Seviye.Orta to "Varsayılan SMS uygulaması olmadığı hâlde SMS okuyabiliyor."
        /**
         * Any remaining device admin is Orta regardless of source.
         */
        if (durum.yonetici)
            return Seviye.Orta to
                "Etkin cihaz yöneticisi; kaldırmadan önce yönetici yetkisinin kapatılması gerekir."
        /**
         * A notification listener with internet access scores Orta only when not from a store.
         */
        if (durum.bildirimDinle && durum.internet && !magazadan)
            return Seviye.Orta to
                ""
        /**
         * Permission to install other packages scores Orta only for non-store apps.
         */
        if (durum.bilinmeyenYukle && !magazadan)
            return Seviye.Orta to
                ""
        /**
         * Catch-all for non-store apps holding any one of overlay, all-files access, call log or
         * background location.
         */
        if (!magazadan && (durum.ustte || durum.tumDosya || durum.aramaKaydi || durum.konumArka))
            return Seviye.Orta to
                "Mağaza dışından yüklenmiş ve hassas bir yetkisi var; tanımıyorsanız gözden geçirin."

        /**
         * A role outranks every other explanation, e.g. rol "varsayılan asistan" gives "Bu
         * yetkiler varsayılan asistan olmasının gereği.".
         */
        val neden = when {
            rol != null -> "Bu yetkiler $rol olmasının gereği."
            durum.erisilebilirlik ->
                "Erişilebilirlik hizmeti açık; mağazadan yüklenmiş ve başka riskli birleşim yok."
            durum.bildirimDinle ->
                ""
            !magazadan ->
                "Mağaza dışından yüklenmiş; dikkat gerektiren bir izin birleşimi yok."
            else -> "Dikkat gerektiren bir izin birleşimi yok."
        }
        /**
         * Every app that matched no rule above ends as Dusuk, with only the reason text differing.
         */
        return Seviye.Dusuk to neden
    }
}
