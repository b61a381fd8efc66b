package com.talnedor.metin2;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_on = 0x7f030001;
    }
    public static final class color {
        private color() {}
        public static int m2_ikon_zemin = 0x7f010000;
    }
    public static final class drawable {
        private drawable() {}
        public static int m2_guncelleme_arkaplan = 0x7f020000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
        public static int m2_arka_bildirim = 0x7f040001;
        public static int m2_arka_kanal = 0x7f040002;
        public static int m2_gun_alt_denetleniyor = 0x7f040003;
        public static int m2_gun_alt_hata = 0x7f040004;
        public static int m2_gun_alt_indiriliyor = 0x7f040005;
        public static int m2_gun_alt_kuruluyor = 0x7f040006;
        public static int m2_gun_alt_magaza = 0x7f040007;
        public static int m2_gun_ayrinti_indir = 0x7f040008;
        public static int m2_gun_ayrinti_kur = 0x7f040009;
        public static int m2_gun_bekle = 0x7f04000a;
        public static int m2_gun_denetleniyor = 0x7f04000b;
        public static int m2_gun_dugme_magaza = 0x7f04000c;
        public static int m2_gun_hata = 0x7f04000d;
        public static int m2_gun_indiriliyor = 0x7f04000e;
        public static int m2_gun_kuruluyor = 0x7f04000f;
        public static int m2_gun_magaza = 0x7f040010;
        public static int m2_gun_yuzde = 0x7f040011;
    }
    public static final class style {
        private style() {}
        public static int M2Tema = 0x7f050000;
    }
    public static final class xml {
        private xml() {}
        public static int ag_guvenligi = 0x7f060000;
    }
}
