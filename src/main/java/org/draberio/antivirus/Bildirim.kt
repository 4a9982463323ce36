/*
 * Creates the notification channels and posts notifications whose tap opens the activity through
 * the intent from OtoTemizlik.kisayolNiyet for the given page. On Android O and later, kanal has
 * to run before goster, because a notification whose channel id was never created is not shown
 * there.
 */
package org.draberio.antivirus

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Bildirim kanalları ve dokununca ana etkinliği [sayfa] ile açan bildirimler. */
object Bildirim {
    fun kanal(ctx: Context) {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("tarama", "Tarama ve güncellemeler", NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(NotificationChannel("temizlik", "Otomatik temizlik", NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * The id is both the notification id and the PendingIntent request code, so a second post with
     * the same id replaces the first and updates its intent through FLAG_UPDATE_CURRENT.
     */
    fun goster(ctx: Context, id: Int, baslik: String, metin: String, sayfa: String, kanal: String = "tarama") {
        val niyet = PendingIntent.getActivity(ctx, id, OtoTemizlik.kisayolNiyet(ctx, sayfa),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = NotificationCompat.Builder(ctx, kanal)
            .setSmallIcon(R.drawable.ic_bildirim)
            .setContentTitle(baslik)
            .setContentText(metin)
            .setStyle(NotificationCompat.BigTextStyle().bigText(metin))
            .setContentIntent(niyet)
            .setAutoCancel(true)
        // Bildirim izni verilmemişse Android bildirimi göstermez.
        try { NotificationManagerCompat.from(ctx).notify(id, b.build()) } catch (e: SecurityException) {}
    }
}
