package store.esson.mycarja;

public final class R {
    private R() {}

    public static final class color {
        public static int mcj_accent = 2131034179;
        public static int mcj_amber = 2131034180;
        public static int mcj_bg = 2131034181;
        public static int mcj_brand = 2131034182;
        public static int mcj_brand2 = 2131034183;
        public static int mcj_card = 2131034184;
        public static int mcj_gold = 2131034185;
        public static int mcj_green = 2131034186;
        public static int mcj_line = 2131034187;
        public static int mcj_muted = 2131034188;
        public static int mcj_navoff = 2131034189;
        public static int mcj_red = 2131034190;
        public static int mcj_text = 2131034191;
        public static int mcj_whatsapp = 2131034192;

        private color() {}
    }

    public static final class drawable {
        public static int ic_ask = 2131165271;
        public static int ic_back = 2131165272;
        public static int ic_car = 2131165273;
        public static int ic_home = 2131165274;
        public static int ic_pin = 2131165275;
        public static int ic_search = 2131165276;
        public static int mcj_ask_poster = 2131165277;
        public static int mcj_hero_poster = 2131165278;
        public static int mcj_mark = 2131165279;
        public static int mcj_sent_poster = 2131165280;

        private drawable() {}
    }

    public static final class id {
        public static int nav = 2131230826;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class raw {
        public static int mcj_ask = 2131558400;
        public static int mcj_hero = 2131558401;
        public static int mcj_sent = 2131558402;

        private raw() {}
    }

    public static final class style {
        public static int Theme_Mcj = 2131689738;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131820545;

        private xml() {}
    }
}
