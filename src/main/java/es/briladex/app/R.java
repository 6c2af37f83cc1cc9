package es.briladex.app;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher            = 0x7f050056;
        public static int ic_whatsapp            = 0x7f050057;
        public static int logo                   = 0x7f050058;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f0a0000;
        public static int ic_launcher_round      = 0x7f0a0002;
        public static int ic_launcher_foreground = 0x7f0a0001;

        private mipmap() {}
    }

    public static final class layout {
        public static int player_view            = 0x7f09001c;

        private layout() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f03000c;

        private color() {}
    }

    public static final class style {
        public static int Theme_BrilaDex           = 0x7f0d002d;

        private style() {}
    }

    public static final class xml {
        public static int update_paths           = 0x7f0f0001;
        public static int network_security_config = 0x7f0f0000;

        private xml() {}
    }
}
