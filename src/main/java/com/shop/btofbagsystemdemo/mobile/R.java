package com.shop.btofbagsystemdemo.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        public static int nuoda_background = 2130968595;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_BtoF = 2131361802;

        private style() {}
    }
}
