package com.ixrovia.app;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_alarm = 0x7f050019;
        public static int ic_book = 0x7f05001a;
        public static int ic_calendar = 0x7f05001b;
        public static int ic_download = 0x7f050022;
        public static int ic_home = 0x7f050023;
        public static int ic_info = 0x7f050024;
        public static int ic_launcher = 0x7f050025;
        public static int ic_lock = 0x7f050026;
        public static int ic_menu = 0x7f050027;
        public static int ic_notification = 0x7f050028;
        public static int ic_open_external = 0x7f050029;
        public static int ic_print = 0x7f05002a;
        public static int ic_refresh = 0x7f05002b;
        public static int ic_share = 0x7f05002c;
        public static int ic_shield = 0x7f05002d;
        public static int ic_user = 0x7f05002e;

        private drawable() { }
    }

    public static final class color {
        public static int ixrovia_bg = 0x7f030019;
        public static int ixrovia_indigo = 0x7f03001a;
        public static int ixrovia_ink = 0x7f03001b;
        public static int ixrovia_mint = 0x7f03001c;
        public static int ixrovia_surface = 0x7f03001d;

        private color() { }
    }

    public static final class style {
        public static int Theme_Yevmiye = 0x7f0a0007;

        private style() { }
    }
}
