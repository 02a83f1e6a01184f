package com.solbeza;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int notification_channel_desc = 0x7f09004b;
        public static int notification_channel_name = 0x7f09004c;
        public static int notification_text = 0x7f09004d;
        public static int notification_title = 0x7f09004e;
        public static int server_running = 0x7f090052;
        public static int server_stopped = 0x7f090053;
        public static int tab_models = 0x7f09005a;
        public static int tab_server = 0x7f09005b;
    }
    public static final class style {
        private style() {}
        public static int Theme_SolbeZa = 0x7f0a000a;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
    }
}
