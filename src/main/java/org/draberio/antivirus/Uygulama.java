/*
 * At process start, calls Bildirim.kanal, then Zamanlama and OtoTemizlik uygula, then
 * OtoTemizlik.dinamikKisayollar.
 */
package org.draberio.antivirus;

import android.app.Application;

/** Süreç yaşam döngüsü için Application sınıfı. */
public final class Uygulama extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Bildirim.INSTANCE.kanal(this);
        // Exceptions are swallowed so a failure here never stops the later steps from running.
        try { Zamanlama.INSTANCE.uygula(this); } catch (Exception e) { /* yoksay */ }
        try { OtoTemizlik.INSTANCE.uygula(this); } catch (Exception e) { /* yoksay */ }
        OtoTemizlik.INSTANCE.dinamikKisayollar(this);
    }
}
