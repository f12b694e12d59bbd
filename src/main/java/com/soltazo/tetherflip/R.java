package com.soltazo.tetherflip;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int icon_bg = 0x7f030017;
        public static int space = 0x7f03001a;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f05001f;
        public static int ic_launcher_foreground = 0x7f050020;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f090000;
    }

    public static final class raw {
        private raw() {
        }

        public static int ambient_menu = 0x7f0a0000;
        public static int ambient_run = 0x7f0a0001;
        public static int bonk = 0x7f0a0002;
        public static int coin = 0x7f0a0003;
        public static int crash = 0x7f0a0004;
        public static int dock = 0x7f0a0005;
        public static int dust = 0x7f0a0006;
        public static int flip = 0x7f0a0007;
        public static int flip_b = 0x7f0a0008;
        public static int go = 0x7f0a0009;
        public static int land = 0x7f0a000a;
        public static int land_hard = 0x7f0a000b;
        public static int near = 0x7f0a000c;
        public static int shimmer = 0x7f0a000d;
        public static int sling = 0x7f0a000e;
        public static int star = 0x7f0a000f;
        public static int tap = 0x7f0a0010;
        public static int tether = 0x7f0a0011;
        public static int thud = 0x7f0a0012;
        public static int unlock = 0x7f0a0013;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0c0000;
    }
}
