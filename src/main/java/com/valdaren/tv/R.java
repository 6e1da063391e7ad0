package com.valdaren.tv;

public final class R {
    private R() {}
    
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }
    
    public static final class style {
        private style() {}
        public static int Theme_YzhTv = 0x7f0e010a;
    }
    
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050035;
    }
    
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f07005d;
    }
    
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }
    
    public static final class xml {
        private xml() {}
        public static int device_filter = 0x7f100000;
        public static int network_security_config = 0x7f100001;
    }
}
