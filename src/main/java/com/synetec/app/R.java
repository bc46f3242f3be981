package com.synetec.app;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }

    public static final class color {
        private color() {}
        public static int bg           = 2131034145;
        public static int card         = 2131034159;
        public static int line         = 2131034182;
        public static int brand        = 2131034146;
        public static int brand_soft   = 2131034148;
        public static int brand_light  = 2131034147;
        public static int green        = 2131034179;
        public static int red          = 2131034205;
        public static int warn         = 2131034223;
        public static int text         = 2131034218;
        public static int text2        = 2131034219;
        public static int text3        = 2131034220;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_home   = 2131165299;
        public static int ic_orders = 2131165302;
        public static int ic_chat   = 2131165298;
        public static int ic_me     = 2131165300;
        public static int ic_new    = 2131165301;
        public static int ic_wechat = 2131165303;
    }

    public static final class style {
        private style() {}
        public static int Theme_XL = 2131624202;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
    }
}
