package com.lorroto.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_freecam_logo = 2130968582;
        public static int ic_piratecam_logo = 2130968583;
        public static int ic_stat_piratecam = 2130968584;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
        public static int ic_launcher_round = 2131230723;
    }
}
