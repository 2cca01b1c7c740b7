package com.pelberix.app;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
    }
    public static final class drawable {
        private drawable() {}
        public static int sci_logo  = 0x7f050057;
        public static int radio_basica    = 0x7f0500b1;
        public static int radio_plus      = 0x7f0500b2;
        public static int sci_tv_card     = 0x7f0500b3;
    }
    public static final class style {
        private style() {}
        public static int Theme_SCI       = 0x7f0c002f;
    }
}
