package org.draberio.antivirus;

import java.util.Locale;

/**
 * Bayt değerlerini kullanıcıya gösterirken kullanılan basit biçimleyici.
 * 1024 tabanı (KiB/MiB) yerine 1000 tabanı kullanılır.
 */
public final class Boyut {
    public static final Boyut INSTANCE = new Boyut();

    private Boyut() {}

    /** 1234567 -> "1,2 MB" gibi */
    public static String yaz(long bayt) {
        if (bayt < 0) return "—";
        if (bayt < 1000) return bayt + " B";
        final String[] br = {"KB", "MB", "GB", "TB"};
        double v = bayt / 1000.0;
        int i = 0;
        // 1234567 gives v=1.23 at MB. Capping i at TB keeps br[i] in range, so larger values read
        // as thousands of TB.
        while (v >= 1000 && i < br.length - 1) { v /= 1000; i++; }
        // Ondalık ayırıcı sabit "tr" yerel ayarıyla biçimlenir.
        return (v >= 100 || i == 0 ? String.format(new Locale("tr"), "%.0f", v)
                                   : String.format(new Locale("tr"), "%.1f", v)) + " " + br[i];
    }
}
