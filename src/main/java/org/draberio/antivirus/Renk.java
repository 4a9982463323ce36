package org.draberio.antivirus;

import android.graphics.Color;

/**
 * Marka renkleri; lacivert zemin ve altın vurgu.
 */
public final class Renk {
    /**
     * Single shared instance. All colors are fixed static ARGB ints, so getters never change
     * value. Six-digit hex strings parse as fully opaque.
     */
    public static final Renk INSTANCE = new Renk();

    private Renk() {}

    /** Koyu lacivert ana zemin rengi. */
    private static final int Lacivert = Color.parseColor("#0B1F3A");

    /** Daha siyahımsı lacivert tonu. */
    private static final int Gece = Color.parseColor("#081629");

    /** Kart/yüzey: ana zeminin bir tık açığı, kart arkaplanı için. */
    private static final int KartZemin = Color.parseColor("#12294A");

    /** Vurgu kartı zemini. */
    private static final int KartUst = Color.parseColor("#163259");

    /** Ana aksan altın. */
    private static final int Altin = Color.parseColor("#D4A537");

    /** Daha açık altın. */
    private static final int AcikAltin = Color.parseColor("#E9C46A");

    /** İkincil ton / ayırıcı için silik lacivert. */
    private static final int Iz = Color.parseColor("#1F3B63");

    /** Tehlike/uyarı kırmızısı. */
    private static final int Kirmizi = Color.parseColor("#FF6B6B");

    /** Derin kızıl. */
    private static final int KoyuKirmizi = Color.parseColor("#C8102E");

    /** Kâğıt rengi; lacivert ile aynı. */
    private static final int Kagit = Renk.Lacivert;

    /** Kenar rengi; gece tonu ile aynı. */
    private static final int Kenar = Renk.Gece;

    /** Açık krem ton. */
    private static final int Murekkep = Color.parseColor("#F4EFE3");

    /** İkincil metin grisi. */
    private static final int Gri = Color.parseColor("#A9B4C6");

    /** Yarı saydam ince altın çizgi rengi. */
    private static final int Cizgi = Color.argb(90, 212, 165, 55);

    /** Güvenli/başarılı anlatımı. */
    private static final int Yesil = Color.parseColor("#4CC38A");

    /** Uyarı orta düzeyde. */
    private static final int Sari = Color.parseColor("#F0B429");

    public final int getAcikAltin() {
        return AcikAltin;
    }

    public final int getAltin() {
        return Altin;
    }

    /**
     * Same RGB as Altin but with alpha 90 of 255, about 35% opaque, so the background shows
     * through.
     */
    public final int getCizgi() {
        return Cizgi;
    }

    public final int getGece() {
        return Gece;
    }

    public final int getGri() {
        return Gri;
    }

    public final int getIz() {
        return Iz;
    }

    /**
     * Kagit and Kenar copy Lacivert and Gece at class init, so they must stay declared below them.
     * Placed above, the qualified reference would read 0.
     */
    public final int getKagit() {
        return Kagit;
    }

    public final int getKartUst() {
        return KartUst;
    }

    public final int getKartZemin() {
        return KartZemin;
    }

    public final int getKenar() {
        return Kenar;
    }

    public final int getKirmizi() {
        return Kirmizi;
    }

    public final int getKoyuKirmizi() {
        return KoyuKirmizi;
    }

    public final int getLacivert() {
        return Lacivert;
    }

    public final int getMurekkep() {
        return Murekkep;
    }

    public final int getSari() {
        return Sari;
    }

    public final int getYesil() {
        return Yesil;
    }
}
