package org.draberio.antivirus

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Process

/** Standart olmayan kritik izinlerin durumunu denetler. */
object Izin {
    /** Kullanım erişimi izni verilmiş mi. */
    fun kullanim(context: Context): Boolean {
        val app = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // API 29 added unsafeCheckOpNoThrow. Older releases only have the deprecated
        // checkOpNoThrow, which takes the same arguments.
        val durum = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            app.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            app.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        // Any other mode, including MODE_DEFAULT, counts as not granted.
        return durum == AppOpsManager.MODE_ALLOWED
    }

    /** Tüm dosyalar erişimi izni var mı. */
    fun tumDosyalar(context: Context): Boolean = Tarayici.depolamaIzniVar(context)
}
