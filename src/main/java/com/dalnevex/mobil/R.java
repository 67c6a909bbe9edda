package com.dalnevex.mobil;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int baslatici_bg = 0x7f040000;
        public static int baslatici_bg_ruya = 0x7f040001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_on = 0x7f080001;
    }

    public static final class color {
        private color() {}
        public static int simge_zemin = 0x7f020006;
    }

    public static final class xml {
        private xml() {}
        public static int dosya_yollari = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int uygulama_adi = 0x7f090009;
        public static int sunucu_adresi = 0x7f09000a;
    }
}
