package org.draberio.antivirus;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int Tema = 2131820947;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int marka_adi = 2131755079;
        public static int urun_adi = 2131755176;
    }

    public static final class color {
        private color() {}
        public static int lacivert = 2131034215;
        public static int gece = 2131034208;
        public static int kart = 2131034213;
        public static int altin = 2131034140;
        public static int acik_altin = 2131034139;
        public static int fildisi = 2131034205;
        public static int gri = 2131034209;
        public static int kirmizi = 2131034214;
        public static int yesil = 2131034895;
        public static int sari = 2131034882;
        public static int ikon_arka = 2131034212;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_kalkan = 2131165339;
        public static int ic_klasor = 2131165344;
        public static int ic_izgara = 2131165338;
        public static int ic_araclar = 2131165318;
        public static int ic_ayarlar = 2131165320;
        public static int ic_bildirim = 2131165321;
        public static int ic_depolama = 2131165331;
        public static int ic_liste = 2131165345;
        public static int ic_temizlik = 2131165359;
        public static int ic_tik = 2131165360;
        public static int logo_disk = 2131165367;
        public static int ic_ipucu = 2131165337;
        public static int ic_derin = 2131165332;
        public static int ic_oynat = 2131165354;
        public static int ic_cop = 2131165330;
        public static int ic_dosya = 2131165333;
        public static int ic_ev = 2131165334;
        public static int ic_geri_ok = 2131165335;
        public static int ic_ileri_ok = 2131165336;
        public static int ic_kapat = 2131165340;
        public static int ic_kilit = 2131165342;
        public static int ic_kisayol = 2131165343;
        public static int ic_medya = 2131165349;
        public static int ic_saat = 2131165355;
        public static int ic_ses = 2131165357;
        public static int ic_tarayici = 2131165358;
        public static int ic_uygulamalar = 2131165361;
        public static int ic_uyku = 2131165362;
        public static int ic_video = 2131165363;
        public static int ks_tara = 2131165365;
        public static int ks_temizlik = 2131165366;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558404;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        public static int ic_launcher_background = 2131558401;
    }

    public static final class raw {
        private raw() {}
        public static int keep = 2131689472;
    }

    public static final class xml {
        private xml() {}
        public static int veri_cikarma = 2131951616;
    }
}
