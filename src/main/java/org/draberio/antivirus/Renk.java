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
    public static final int lacivert = Color.parseColor("#0B1F3A");

    /** Daha siyahımsı lacivert tonu. */
    public static final int gece = Color.parseColor("#081629");

    /** Kart/yüzey: ana zeminin bir tık açığı, kart arkaplanı için. */
    public static final int kartZemin = Color.parseColor("#12294A");

    /** Vurgu kartı zemini. */
    public static final int kartUst = Color.parseColor("#163259");

    /** Ana aksan altın. */
    public static final int altin = Color.parseColor("#D4A537");

    /** Daha açık altın. */
    public static final int acikAltin = Color.parseColor("#E9C46A");

    /** İkincil ton / ayırıcı için silik lacivert. */
    public static final int iz = Color.parseColor("#1F3B63");

    /** Tehlike/uyarı kırmızısı. */
    public static final int kirmizi = Color.parseColor("#FF6B6B");

    /** Derin kızıl. */
    public static final int koyuKirmizi = Color.parseColor("#C8102E");

    /** Kâğıt rengi; lacivert ile aynı. */
    public static final int kagit = Renk.lacivert;

    /** Kenar rengi; gece tonu ile aynı. */
    public static final int kenar = Renk.gece;

    /** Açık krem ton. */
    public static final int murekkep = Color.parseColor("#F4EFE3");

    /** İkincil metin grisi. */
    public static final int gri = Color.parseColor("#A9B4C6");

    /** Yarı saydam ince altın çizgi rengi. */
    public static final int cizgi = Color.argb(90, 212, 165, 55);

    /** Güvenli/başarılı anlatımı. */
    public static final int yesil = Color.parseColor("#4CC38A");

    /** Uyarı orta düzeyde. */
    public static final int sari = Color.parseColor("#F0B429");

    public final int getAcikAltin() {
        return acikAltin;
    }

    public final int getAltin() {
        return altin;
    }

    /**
     * Same RGB as Altin but with alpha 90 of 255, about 35% opaque, so the background shows
     * through.
     */
    public final int getCizgi() {
        return cizgi;
    }

    public final int getGece() {
        return gece;
    }

    public final int getGri() {
        return gri;
    }

    public final int getIz() {
        return iz;
    }

    /**
     * Kagit and Kenar copy Lacivert and Gece at class init, so they must stay declared below them.
     * Placed above, the qualified reference would read 0.
     */
    public final int getKagit() {
        return kagit;
    }

    public final int getKartUst() {
        return kartUst;
    }

    public final int getKartZemin() {
        return kartZemin;
    }

    public final int getKenar() {
        return kenar;
    }

    public final int getKirmizi() {
        return kirmizi;
    }

    public final int getKoyuKirmizi() {
        return koyuKirmizi;
    }

    public final int getLacivert() {
        return lacivert;
    }

    public final int getMurekkep() {
        return murekkep;
    }

    public final int getSari() {
        return sari;
    }

    public final int getYesil() {
        return yesil;
    }
}
